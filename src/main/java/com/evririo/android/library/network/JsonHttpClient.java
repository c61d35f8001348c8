/*
 * Wraps HttpClient in one shared client that sends JSON API requests and turns each reply into a
 * typed Response. get, post and uploadFile all add a langCode parameter taken from the device
 * language. They skip the network when no connection is up and parse the body with JsonUtil. On
 * error code 1002 they log in again with stored credentials and resend once. Errors raised while
 * requesting or parsing come back as Response objects: A-0002 when offline, 1000 for unexpected
 * exceptions, or the ApplicationException's own code. Host, port, protocol, credentials, API key
 * and language lists are read from app resources when the instance is built.
 */
package com.evririo.android.library.network;

import android.content.Context;
import android.content.res.Resources;

import com.evririo.android.library.content.CorePropertiesManager;
import com.evririo.android.library.content.PropertiesManager;
import com.evririo.android.library.exceptions.ApplicationException;
import com.evririo.android.library.json.JsonUtil;
import com.evririo.android.library.log.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.cloud.CloudDAO;
import mobi.valdalia.cloud.model.AccountWrapper;
import mobi.valdalia.cloud.model.CloudUserResponse;
import mobi.valdalia.model.SocialAppUser;

public class JsonHttpClient {
    private final HttpClient httpClient;
    /**
     * Set only from the first sharedInstance call's Context, and contexts passed on later calls
     * are ignored. It feeds the connectivity check and the stored login data.
     */
    private Context context;
    private static JsonHttpClient sharedInstance;
    private static String loginUrl = "/cloud/users/login.json";
    private static String logoutUrl = "/users/logout.do";
    /**
     * Last language code sent as langCode. It is null until the first request, then either a
     * supported device language or the default.
     */
    private static String locale = null;
    /**
     * Comma-separated and matched exactly against Locale language codes, so an entry with a space
     * after the comma never matches.
     */
    private static String supportedLanguages = null;
    private static String defaultLanguage = null;

    private JsonHttpClient(Context context) {
        Resources resources = context.getResources();
        String defaultHost = resources.getString(R.string.host);
        int defaultPort = resources.getInteger(R.integer.port);
        String defaultAppContext = resources.getString(R.string.appContext);
        String defaultProtocol = resources.getString(R.string.protocol);
        supportedLanguages = resources.getString(R.string.supportedLanguages);
        defaultLanguage = resources
                .getString(R.string.defaultLanguage);
        String authUser = resources.getString(R.string.authUser);
        String authPass = resources.getString(R.string.authPass);

        this.httpClient = new HttpClient(defaultProtocol, defaultHost,
                defaultPort, authUser, authPass, defaultAppContext, context);

        this.httpClient.setApiKey(resources.getString(R.string.apiKey));
    }


    /**
     * Synchronized so two threads calling it first still build a single instance. The constructor
     * only reads resources, and the context field is assigned after it.
     */
    public static synchronized JsonHttpClient sharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new JsonHttpClient(context);
            sharedInstance.context = context;
        }

        return sharedInstance;
    }

    /**
     * With supportedLanguages "en,de" and device language "fr", locale becomes defaultLanguage;
     * with "de" it becomes "de". If either list is still null, the previous locale, possibly null,
     * is kept.
     */
    private void setLocale(String telephoneLocale) {

        if (supportedLanguages == null || defaultLanguage == null) {
            return;
        }

        if (Arrays.asList(supportedLanguages.split(","))
                .contains(telephoneLocale)) {
            locale = telephoneLocale;
        } else {
            locale = defaultLanguage;
        }

    }

    /**
     * The response class needs a public no-arg constructor, because error responses are built by
     * reflection.
     */
    public <T extends Response> T get(String requestURL,
                                      Map<String, String> params, Class<T> responseClass) {

        return makeRequest(requestURL, params, "GET", responseClass);
    }

    public <T extends Response> T post(String requestURL,
                                       Map<String, String> params, Class<T> responseClass) {

        return makeRequest(requestURL, params, "POST", responseClass);
    }

    public <T extends Response> T uploadFile(String requestURL,
                                             Map<String, String> params, File file, String fileName, String requestParamName, RequestProgressCallback callback, Class<T> responseClass) {

        return makeFileRequest(requestURL, params, file, fileName, requestParamName, callback, responseClass);
    }

    private <T extends Response> T makeFileRequest(String requestURL, Map<String, String> params, File file, String fileName, String requestParamName, RequestProgressCallback callback, Class<T> responseClass) {
        String telephoneLocale = Locale.getDefault().getLanguage();

        // When the device language is unsupported, locale holds the default, so this test stays
        // true and setLocale runs again on every request with the same result.
        if (!telephoneLocale.equals(locale)) {
            setLocale(telephoneLocale);
        }

        // Writes into the caller's map, so params must be non-null and mutable. The langCode entry
        // stays in it after the call and is sent again on any retry.
        params.put("langCode", locale);

        T response;

        try {
            // Checked first so no request is tried while offline. Reflection exceptions from
            // getNetworkNotAvailableResponse fall to the generic catch below.
            if (!NetworkHelper.isAnyNetworkConnectionAvailable(context)) {
                response = getNetworkNotAvailableResponse(responseClass);
            } else {
                String json = httpClient.request(requestURL, params, file, fileName, requestParamName, callback);
                Logger.logJson(json);
                Logger.i("requestURL = " + requestURL);
                Logger.i("params = " + params);
                response = JsonUtil.fromJsonToPojo(json, responseClass);

                // Error code 1002 triggers one login attempt. Only if that succeeds is the same
                // request resent, and its parsed reply replaces the first; a second 1002 is
                // returned as it is.
                if (shoudPerformAutologin(response)) {
                    boolean loginSuccessfull = performAutologin();
                    if (loginSuccessfull) {
                        // The retry sends the same file, file name and progress callback again.
                        json = httpClient.request(requestURL, params, file, fileName, requestParamName, callback);
                        response = JsonUtil.fromJsonToPojo(json, responseClass);
                    }
                }
            }
        } catch (ApplicationException e) {
            // Also catches an ApplicationException thrown by performAutologin, so a failed login
            // comes back as this request's error response.
            response = getApplicationExceptionResponse(responseClass, e);
        } catch (Exception e) {
            response = getExceptionResponse(responseClass, e);
        }

        return response;
    }

    /**
     * Same flow as makeFileRequest, but it sends params with the given method string, GET or POST
     * from the public methods.
     */
    private <T extends Response> T makeRequest(String requestURL, Map<String, String> params, String method, Class<T> responseClass) {
        String telephoneLocale = Locale.getDefault().getLanguage();

        if (!telephoneLocale.equals(locale)) {
            setLocale(telephoneLocale);
        }

        params.put("langCode", locale);

        T response;

        try {
            if (!NetworkHelper.isAnyNetworkConnectionAvailable(context)) {
                response = getNetworkNotAvailableResponse(responseClass);
            } else {
                String json = httpClient.request(requestURL, params, method);
                Logger.logJson(json);
                Logger.i("requestURL = " + requestURL);
                Logger.i("params = " + params);
                response = JsonUtil.fromJsonToPojo(json, responseClass);

                if (shoudPerformAutologin(response)) {
                    boolean loginSuccessfull = performAutologin();
                    if (loginSuccessfull) {
                        json = httpClient.request(requestURL, params, method);
                        response = JsonUtil.fromJsonToPojo(json, responseClass);
                    }
                }
            }
        } catch (ApplicationException e) {
            response = getApplicationExceptionResponse(responseClass, e);
        } catch (Exception e) {
            response = getExceptionResponse(responseClass, e);
        }

        return response;
    }

    /**
     * True only for a non-null response whose error code equals "1002", so a failed parse or a
     * missing code never starts a login.
     */
    private <T extends Response> boolean shoudPerformAutologin(T response) {
        return response != null && response.getErrorCode() != null && response.getErrorCode().equals("1002");
    }

    /**
     * Uses the social id, token and type when a social user is marked logged in, and the saved
     * login and password otherwise. It returns false without any network call if a needed value is
     * null or empty. It returns true only when the server answers error code "0".
     */
    protected boolean performAutologin() throws ApplicationException {
        boolean result = false;
        Map<String, String> map = new HashMap<String, String>();

        boolean socialLoggedIn = PropertiesManager.isSocialUserLoggedIn(context);
        if (socialLoggedIn) {
            SocialAppUser user = PropertiesManager.getSocialAppUser(context);
            String socialToken = PropertiesManager.getSocialToken(context);
            String socialId = user.getId();
            String socialType = user.getAccountType().getParamName();

            if(socialToken == null || "".equals(socialToken)
                    || socialId == null || "".equals(socialId)
                    || socialType == null || "".equals(socialType)
                    ){
                return result;
            }

            map.put("socialId",
                    socialId);
            map.put("token", socialToken);
            map.put("socialType", socialType);
            Logger.d("devuser Autologin social");
        } else {
            String login = CorePropertiesManager.getStringValue(context,
                    "userLogin");

            String password = CorePropertiesManager.getStringValue(context,
                    "userPassword");

            // Stored already encoded (see PropertiesManager.setPassword).
            String encodedPasswordValue = password;

            if(login == null || "".equals(login)
                    || password == null || "".equals(password)
                    ){
                return result;
            }

            map.put("j_username", login);
            map.put("j_password", encodedPasswordValue);
            Logger.d("devuser Autologin email password");
        }

        // Runs on the same thread and HttpClient as the request that got 1002, before that request
        // is resent.
        String json = httpClient.request(loginUrl, map, "POST");

        CloudUserResponse response = JsonUtil.fromJsonToPojo(json, CloudUserResponse.class);

        if (response != null && response.getErrorCode() != null && response.getErrorCode().equals("0")) {
            //SUCCESS
            result = true;

            CorePropertiesManager.setBooleanValue(context,
                    "isLoggedIn", true);

            // Cleared first, then set true only if at least one account is valid, so a login with
            // no valid account leaves the subscription inactive. The had-subscription flag is only
            // ever set to true here.
            PropertiesManager.setSubscriptionActive(context, false);
            for (AccountWrapper account: response.getAllAccounts()){
                if(account.isValid()){
                    PropertiesManager.setSubscriptionActive(context, true);
                    PropertiesManager.setUserHadSubscription(context, true);
                    break;
                }
            }

            // A database failure is printed and ignored, and the method still returns true because
            // the login itself succeeded.
            try {
                CloudDAO.getInstance(context).clearAndInsertAccounts(response.getAllAccounts());
            } catch (SQLiteCheckedException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Builds a blank response of the requested type carrying code 1000 and the exception message.
     * It returns null if that class cannot be instantiated.
     */
    protected <T extends Response> T getExceptionResponse(Class<T> responseClass, Exception e) {
        Logger.e("ApplicationException", e);
        T response = null;

        try {
            response = responseClass.newInstance();
            response.setErrorCode("1000");
            response.setErrorDesc(e.getMessage());
        } catch (IllegalAccessException e1) {
            Logger.e(e1.getMessage());
        } catch (InstantiationException e1) {
            Logger.e(e1.getMessage());
        }

        return response;
    }

    /**
     * Copies the ApplicationException's own code and description into a new response, or returns
     * null if instantiation fails.
     */
    private <T extends Response> T getApplicationExceptionResponse(Class<T> responseClass, ApplicationException e) {

        Logger.e("ApplicationException", e);
        T response = null;

        try {
            response = responseClass.newInstance();
            response.setErrorCode(e.getErrorCode());
            response.setErrorDesc(e.getErrorDesc());
        } catch (IllegalAccessException e1) {
            Logger.e(e1.getMessage());
        } catch (InstantiationException e1) {
            Logger.e(e1.getMessage());
        }

        return response;
    }

    /**
     * Sets code A-0002 with no description. Unlike the two helpers above, it lets reflection
     * failures escape to the caller's catch.
     */
    private <T extends Response> T getNetworkNotAvailableResponse(Class<T> responseClass) throws InstantiationException, IllegalAccessException {
        Logger.e("httpClient is offline!");
        T response = responseClass.newInstance();
        response.setErrorCode("A-0002");

        return response;
    }
}
