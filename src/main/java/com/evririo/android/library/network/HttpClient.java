/*
 * Sends GET and form-POST requests and multipart uploads to one fixed protocol, host and port
 * through a single Apache DefaultHttpClient. The constructor sets up that client with timeouts,
 * credentials for the host, gzip interceptors and a retry handler. Each request builds its URI as
 * applicationContext plus the service path and attaches the header set from getRequestHeaders. A
 * 200 response returns its body as a string. Any other status, a transport failure or an empty
 * body becomes an ApplicationException with a status or A-prefixed code. A JSESSIONID cookie from
 * a successful response is stored in sessionId, which, like applicationContext and apiKey, is
 * mutable state shared across calls.
 */
package com.evririo.android.library.network;

import android.content.Context;

import com.evririo.android.library.exceptions.ApplicationException;
import com.evririo.android.library.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Simple Http Client for publishing POST and GET request to specified host and port.
 */
public class HttpClient {

	/**
	 * Used as both the connect timeout and the socket read timeout, in milliseconds (20000 ms = 20
	 * s); exceeding either surfaces from request as code A-0003.
	 */
	private static final int TIMEOUT = 20000;
	/**
	 * The session id is taken from Set-Cookie response headers, from the header element whose name
	 * is exactly JSESSIONID.
	 */
	private static final String SESSION_ID_ELEMENT = "JSESSIONID";
	private static final String SESSION_ID_HEADER = "Set-Cookie";

	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	/**
	 * Values of the User-Agent, Accept, Accept-Charset and Accept-Language headers that
	 * getRequestHeaders adds to every request.
	 */
	public static final String HEADER_USER_AGENT = "ALTC_NATIVE_ANDROID_APP";
	public static final String HEADER_ACCEPT = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
	public static final String HEADER_ACCEPT_CHARSET = "ISO-8859-2,utf-8;q=0.7,*;q=0.7";
	public static final String HEADER_ACCEPT_LANGUAGE = "pl,en-us;q=0.7,en;q=0.3";

	private final String protocol;
	private final String host;
	private final int port;
	private final DefaultHttpClient client;

	/**
	 * Path prefix put in front of every service URL; setApplicationContext can change it, and only
	 * URIs built afterwards see the new value.
	 */
	private String applicationContext;
	/**
	 * Last non-empty JSESSIONID seen on a 200 response; null until then, and not reset by this
	 * class.
	 */
	private String sessionId;
	private Context context;

	/**
	 * Sent as the API-Key header on every request; null until setApiKey is called.
	 */
	private String apiKey;

	/**
	 * The credentials are scoped to exactly this host and port, so Apache offers them only to that
	 * origin. The scheme registry gives http and https their default ports, while the explicit
	 * port is still written into every URI.
	 */
	public HttpClient(String protocol, String host, int port,
			String authenticationUser, String authenticationPassword,
			String applicationContext, Context context) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.applicationContext = applicationContext;
		this.context = context;

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);

		HttpProtocolParams.setContentCharset(params, "utf-8");
		HttpProtocolParams.setHttpElementCharset(params, "utf-8");

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// The thread-safe connection manager lets this one client instance serve concurrent
		// request calls from a connection pool.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		client = new DefaultHttpClient(cm, params);
		Credentials credentials = new UsernamePasswordCredentials(authenticationUser, authenticationPassword);
		AuthScope authScope = new AuthScope(host, port);
		client.getCredentialsProvider().setCredentials(authScope, credentials);

		// gzip compression
		client.addRequestInterceptor(new GzipRequestInterceptor());
		// The request interceptor asks for gzip and the response interceptor unwraps gzip bodies,
		// so EntityUtils.toString in request reads decompressed text.
		client.addResponseInterceptor(new GzipResponseInterceptor());

		// Retry handler
		client.setHttpRequestRetryHandler(new RequestRetryHandler());
	}

	/**
	 * Dispatches to getRequest or postRequest, then turns the response into a string or an
	 * ApplicationException. On 200 the body is decoded with the Content-Type charset when one is
	 * given, and a JSESSIONID cookie updates sessionId. For a non-200 status the numeric status is
	 * the code and the status line is the message; for example a 500 response throws code "500".
	 */
	public String request(String url, Map<String, String> params,
			String requestMethod) throws ApplicationException {

		String response = null;
		try {
			HttpResponse httpResponse;
			// Only a case-insensitive "get" selects GET; null or any other string, not just
			// "POST", falls through to a form POST.
			if (requestMethod != null && requestMethod.equalsIgnoreCase(METHOD_GET))
				httpResponse = getRequest(url, params);
			else
				httpResponse = postRequest(url, params);

			int statusCode = httpResponse.getStatusLine().getStatusCode();

			// Set session Id
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				// When Content-Type carries no charset, the one-argument toString below decodes
				// with the library's default charset instead.
				String contentCharset = EntityUtils.getContentCharSet(entity);

				if (entity != null) {
					if (contentCharset != null && !"".equals(contentCharset))
						response = EntityUtils.toString(entity, contentCharset);
					else
						response = EntityUtils.toString(entity);
				}

				// The session id changes only on successful responses, and a missing or empty
				// cookie keeps the previous id rather than clearing it.
				String tmpJSessionId = getJSessionIdFormRequestHeaders(httpResponse);
				if (tmpJSessionId != null && !"".equals(tmpJSessionId))
					this.sessionId = tmpJSessionId;
			}
			else {
				HttpEntity errorEntity = httpResponse.getEntity();
				// Consuming the error body releases the pooled connection back to the manager
				// before the exception is thrown.
				if (errorEntity != null)
					errorEntity.consumeContent();
				throw new ApplicationException( String.valueOf(statusCode), httpResponse.getStatusLine().toString());
			}
		}
		catch (ConnectTimeoutException e) {
			// Both timeout catches must come before the IOException catch, since both exceptions
			// are IOException subclasses; otherwise they would be reported as A-0002 and the code
			// would not compile.
			throw new ApplicationException("A-0003", e.getMessage());
		}
		catch (java.net.SocketTimeoutException e) {
			throw new ApplicationException("A-0003", e.getMessage());
		}
		catch (ClientProtocolException e) {
			throw new ApplicationException("A-0002", e.getMessage());
		}
		catch (URISyntaxException e) {
			throw new ApplicationException("A-0002", e.getMessage());
		}
		catch (ParseException e) {
			throw new ApplicationException("A-0002", e.getMessage());
		}
		catch (IOException e) {
			throw new ApplicationException("A-0002", e.getMessage());
		}

		// Reached only after a 200; an empty body, or a 200 with no entity, becomes A-0004 instead
		// of returning null or an empty string.
		if (response == null || "".equals(response))
			throw new ApplicationException("A-0004", "JSON Response is empty!");

		return response;
	}

	/**
	 * Multipart POST that sends params as UTF-8 text parts plus an optional file and reports
	 * upload progress through callback. The file part is added only when file, fileName and
	 * requestParamName are all non-null, under requestParamName with content type application/bc.
	 * Response decoding, session-id capture and error-code mapping match the three-argument
	 * request, except that each caught exception's stack trace is also printed.
	 */
	public String request(String serviceUrl, Map<String, String> params, File file, String fileName,
			String requestParamName, RequestProgressCallback callback) throws ApplicationException {
		String response = null;
		try {
			// Unlike getRequest, params never go into the query string here; the URI carries only
			// the path.
			URI uri = URIUtils.createURI(protocol, host, port, applicationContext + serviceUrl, null, null);
			HttpPost httpPost = new HttpPost(uri);
			httpPost.setHeaders(getRequestHeaders());

			// Because the entity is a MultipartEntityCallback, writing the body during execute
			// routes through the progress stream that is given the callback.
			MultipartEntity requestEntity = getMultipartEntityWithBasicParams(params, callback);

			if (file != null && fileName != null && requestParamName != null)
				requestEntity.addPart(requestParamName, new FileBody(file, fileName, "application/bc", null));

			httpPost.setEntity(requestEntity);

			Logger.d(uri.toString());

			// A multipart POST encloses an entity, so after an I/O failure the retry handler
			// retries it only for NoHttpResponseException.
			HttpResponse httpResponse = client.execute(httpPost);

			int statusCode = httpResponse.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				String contentCharset = EntityUtils.getContentCharSet(entity);
				if (entity != null) {
					if (contentCharset != null && !"".equals(contentCharset))
						response = EntityUtils.toString(entity, contentCharset);
					else
						response = EntityUtils.toString(entity);
				}

				String tmpJSessionId = getJSessionIdFormRequestHeaders(httpResponse);
				if (tmpJSessionId != null && !"".equals(tmpJSessionId))
					this.sessionId = tmpJSessionId;
			}
			else {
				HttpEntity errorEntity = httpResponse.getEntity();
				if (errorEntity != null)
					errorEntity.consumeContent();
				throw new ApplicationException( String.valueOf(statusCode), httpResponse.getStatusLine().toString());
			}
		}
		catch (ConnectTimeoutException e) {
			e.printStackTrace();
			throw new ApplicationException("A-0003", e.getMessage());
		}
		catch (java.net.SocketTimeoutException e) {
			e.printStackTrace();
			throw new ApplicationException("A-0003", e.getMessage());
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new ApplicationException("A-0002", e.getMessage());
		}
		catch (URISyntaxException e) {
			e.printStackTrace();
			throw new ApplicationException("A-0002", e.getMessage());
		}
		catch (ParseException e) {
			e.printStackTrace();
			throw new ApplicationException("A-0002", e.getMessage());
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new ApplicationException("A-0002", e.getMessage());
		}

		if (response == null || "".equals(response))
			throw new ApplicationException("A-0004", "JSON Response is empty!");

		return response;
	}

	/**
	 * Sends params as an application/x-www-form-urlencoded UTF-8 body in the map's iteration
	 * order. params must be non-null here, whereas getRequest accepts null.
	 */
	protected HttpResponse postRequest(String url, Map<String, String> params)
			throws URISyntaxException, IOException, ClientProtocolException {
		URI uri = URIUtils.createURI(protocol, host, port, applicationContext + url, null, null);
		HttpPost httpPost = new HttpPost(uri);
		httpPost.setHeaders(getRequestHeaders());

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

		Logger.d(uri.toString());

		HttpResponse httpResponse = client.execute(httpPost);
		return httpResponse;
	}
	
	/**
	 * Builds a browser-compatible multipart entity with UTF-8 text and a boundary left to the
	 * library (null boundary). Entries whose value is null or empty are skipped; for example
	 * {a="1", b=""} yields only part a.
	 */
	protected MultipartEntityCallback getMultipartEntityWithBasicParams(Map<String, String> params, RequestProgressCallback callback) throws UnsupportedEncodingException {
		MultipartEntityCallback entity = new MultipartEntityCallback(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"), callback);
		for (Entry<String, String> vp : params.entrySet()) {
			if(vp != null && vp.getValue() != null && !vp.getValue().equals("")) {
				String n = vp.getKey();
				StringBody v = new StringBody(vp.getValue(), Charset.forName("UTF-8"));
				entity.addPart(n, v);
			}
		}
		return entity;
	}

	/**
	 * Params are encoded as a UTF-8 query string, for example {q="a b"} becomes q=a+b. Null or
	 * empty params produce a URI with the path only and no query.
	 */
	protected HttpResponse getRequest(String url, Map<String, String> params)
			throws URISyntaxException, IOException, ClientProtocolException {
		List<BasicNameValuePair> qparams = new LinkedList<BasicNameValuePair>();
		if (params != null && params.size() > 0) {
			for (String key : params.keySet()) {
				qparams.add(new BasicNameValuePair(key, params.get(key)));
			}
		}

		URI uri;
		if (qparams.size() > 0)
			uri = URIUtils.createURI(protocol, host, port, applicationContext + url, URLEncodedUtils.format(qparams, "UTF-8"), null);
		else
			uri = URIUtils.createURI(protocol, host, port, applicationContext + url, null, null);

		HttpGet httpGet = new HttpGet(uri);
		httpGet.setHeaders(getRequestHeaders());

		Logger.d(uri.toString());

		HttpResponse httpResponse = client.execute(httpGet);
		return httpResponse;
	}

	/**
	 * Declare HTTP headers to be used within every HTTP request. 
	 */
	private Header[] getRequestHeaders() {
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("User-Agent", HEADER_USER_AGENT));
		headers.add(new BasicHeader("Accept", HEADER_ACCEPT));
		headers.add(new BasicHeader("Accept-Charset", HEADER_ACCEPT_CHARSET));
		headers.add(new BasicHeader("Accept-Language", HEADER_ACCEPT_LANGUAGE));

		headers.add(new BasicHeader("API-Key", apiKey));

		headers.add(new BasicHeader("Pragma", "no-cache"));
		headers.add(new BasicHeader("Cache-Control", "no-cache"));

		// The list is copied into an array of the same size because setHeaders takes an array and
		// replaces any headers already on the request.
		Header[] primitiveHeaders = new Header[headers.size()];
		Iterator<Header> iterator = headers.iterator();
		for (int i = 0; i < primitiveHeaders.length; i++) {
			primitiveHeaders[i] = iterator.next();
		}
		return primitiveHeaders;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Walks every element of every Set-Cookie header and keeps the value of the last one named
	 * JSESSIONID, matched case-sensitively; returns null when none has a value. For example
	 * "JSESSIONID=abc; Path=/" gives "abc", with Path parsed as a parameter, not an element.
	 */
	private String getJSessionIdFormRequestHeaders(HttpResponse httpResponse) {
		String JSessionId = null;

		HeaderElementIterator it = new BasicHeaderElementIterator(httpResponse.headerIterator(SESSION_ID_HEADER));
		while (it.hasNext()) {
			HeaderElement elem = it.nextElement();
			if (elem != null && elem.getName() != null && elem.getValue() != null && SESSION_ID_ELEMENT.equals(elem.getName()))
				JSessionId =  elem.getValue(); 
		}
		return JSessionId;
	}

	public void setApplicationContext(String applicationContext) {
		this.applicationContext = applicationContext;
	}

	public String getApplicationContext() {
		return applicationContext;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * Presents a gzip-encoded body as decompressed bytes. getContent wraps the underlying stream
	 * in a new GZIPInputStream on each call. getContentLength reports -1 (unknown) because the
	 * decompressed size differs from the compressed Content-Length.
	 */
	class GzipDecompressingEntity extends HttpEntityWrapper {

		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			InputStream wrappedin = wrappedEntity.getContent();
			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			return -1;
		}
	}

	private final class GzipRequestInterceptor implements HttpRequestInterceptor {

		/**
		 * Adds Accept-Encoding: gzip only when the request has no such header, so a value set
		 * earlier is left as it is.
		 */
		public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
			if (!request.containsHeader("Accept-Encoding")) {
				request.addHeader("Accept-Encoding", "gzip");
			}
		}
	}

	private final class GzipResponseInterceptor implements HttpResponseInterceptor {

		/**
		 * Replaces the entity only when one Content-Encoding element is named gzip in any letter
		 * case, then stops. Other encodings, a missing header and responses without an entity pass
		 * through unchanged.
		 */
		public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
			HttpEntity entity = response.getEntity();
			if (entity == null)
				return;
			Header ceheader = entity.getContentEncoding();
			if (ceheader != null) {
				HeaderElement[] codecs = ceheader.getElements();
				for (HeaderElement codec : codecs) {
					if ("gzip".equalsIgnoreCase(codec.getName())) {
						response.setEntity(new GzipDecompressingEntity(response.getEntity()));
						return;
					}
				}
			}

		}
	}

	private final class RequestRetryHandler implements HttpRequestRetryHandler {

		/**
		 * executionCount counts attempts already made, so a retry is possible only at counts 1 and
		 * 2, giving at most three executions. Within that limit NoHttpResponseException always
		 * retries and an SSL handshake failure never does. Any other IOException retries only
		 * requests without a body: a GET whose connection resets on its first try (count 1) is
		 * sent again, but a form POST is not.
		 */
		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {
			boolean retry = false;

			if (executionCount < 3) {
				if (exception instanceof NoHttpResponseException) {
					retry = true;
					Logger.w("EXCEPTION: NoHttpResponseException");
				}
				else if (exception instanceof SSLHandshakeException) {
					retry = false;
				}
				else {
					HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
					// Requests that enclose an entity, such as the form and multipart POSTs built
					// here, count as non-idempotent and are not resent.
					boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
					retry = idempotent;
				}
			}

			return retry;
		}
	}
	
	/**
	 * Multipart entity whose writeTo sends the encoded body through a ProgressOutputStream,
	 * passing it the entity's content length and the callback given at construction.
	 */
	private final class MultipartEntityCallback extends MultipartEntity {

		private final RequestProgressCallback callback;

		private MultipartEntityCallback(HttpMultipartMode mode, final String boundary, final Charset charset, RequestProgressCallback callback) {
			super(mode, boundary, charset);
			this.callback = callback;
		}

		@Override
		public void writeTo(OutputStream outstream) throws IOException {
			super.writeTo(new ProgressOutputStream(outstream, getContentLength(), callback));
		}
	}
}
