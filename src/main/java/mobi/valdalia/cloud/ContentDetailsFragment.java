/*
 * Shows one cloud content item, chosen by id, in a WebView. newInstance stores the id in the
 * arguments. onActivityCreated reads it, then either starts a background fetch or redraws an item
 * the retained instance already holds. The item is merged into a raw HTML template with
 * String.format and loaded against the server base URL. Links the page tries to open are handed to
 * an external ACTION_VIEW intent instead.
 */
package mobi.valdalia.cloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.network.NetworkHelper;

import java.util.HashMap;

import mobi.valdalia.R;
import mobi.valdalia.cloud.model.ContentWrapper;
import mobi.valdalia.cloud.model.GetContentByIdResponse;

public class ContentDetailsFragment extends BaseFragment {

	public static final String ITEM_ID = "contentId";
	public static final String NAME = "name";
	protected static final String ENCODING = "utf-8";
	protected static final String MIME_TYPE = "text/html";
	
	private View progress;
	private View empty;
	private WebView webView;	
	
	private long itemId;
	private String name;
	private ContentWrapper item;

	/**
	 * Only the id goes into the arguments, so NAME stays null unless a caller adds it, and the
	 * title then comes from the loaded item.
	 */
	public static ContentDetailsFragment newInstance(long itemId) {
		Bundle b = new Bundle();
		b.putLong(ITEM_ID, itemId);
		ContentDetailsFragment f = new ContentDetailsFragment();
		f.setArguments(b);
		Logger.d("newInstance() call from " + ContentDetailsFragment.class.getSimpleName());
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform cannot retain nested fragments, so retention is requested only for a
		// top-level fragment; retention keeps item across configuration changes.
		setRetainInstance(this.getParentFragment() == null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_content_details, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		findViews();
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		getExtras();
		if (name != null) {
			getActivity().setTitle(name);
		}
		
		// A retained instance that already loaded its item skips the network call and just draws
		// it into the new views.
		if (item == null) {
			getContent();
		} else {
			showContent(item);
		}
	}
	
	protected void findViews() {
		progress = findViewById(R.id.progress);
		empty = findViewById(R.id.empty);
		webView = (WebView)findViewById(R.id.webView);
	}
	
	protected void getExtras() {
		// Falls back to -1 when no id was passed, and that value is then sent as the string "-1".
		itemId = getArguments().getLong(ITEM_ID, -1L);
		name = getArguments().getString(NAME);
	}
	
	private void getContent() {
		progress.setVisibility(View.VISIBLE);
		new GetContentByIdTaskLegacy(getActivity(), getFragmentManager()).execute(getParams());
	}
	
	private HashMap<String, String> getParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		// The id is sent as its decimal text under the contentId key; for example, 42 becomes
		// "42".
		params.put(ITEM_ID, Long.toString(itemId));
		return params;
	}

	private class GetContentByIdTaskLegacy extends GetContentByIdTaskLegacyAbstract {
		public GetContentByIdTaskLegacy(FragmentActivity activity, FragmentManager fm) {
			super(activity);
		}	        
		
		@Override
		public void onSuccess(GetContentByIdResponse result) {
			// Stored so a retained fragment can redraw without fetching again; it may be null,
			// which showContent turns into the empty view.
			item = result.getContent();
			showContent(item);
		}

		@Override 
		public void onTaskFinished(GetContentByIdResponse result) {
			progress.setVisibility(View.GONE);
		}
	}
	
	private void showContent(ContentWrapper item) {
		// A title passed in the arguments wins; otherwise the item's title is used once and kept
		// in name.
		if (name == null && item != null) {
			name = item.getTitle();
			getActivity().setTitle(name);
		}
		progress.setVisibility(View.GONE);
		if (item == null) {
			empty.setVisibility(View.VISIBLE);
		} else {
			String baseUrl = NetworkHelper.getBaseServerUrl(getApplicationContext().getResources());
			
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);			
			webView.setWebViewClient(new WebViewClientImpl());
			webView.loadDataWithBaseURL(baseUrl, getData(item), MIME_TYPE, ENCODING, null );
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.setBackgroundColor(0x01000000);
			} else {
				webView.setBackgroundColor(0x00000000);
			}
		}
	}
	
	protected String getData(ContentWrapper item) {
		// A null title becomes an empty string, since String.format would print it as the text
		// null; title and content fill the template's format specifiers in that order.
		return formatTemplate((item.getTitle() != null ? item.getTitle() : "") , item.getContent());
	}
	
	protected String formatTemplate(Object ... values) {
		// The template is read again on each call, and any literal percent sign in it must be
		// written as %% or String.format will throw.
		String template = ActivityHelper.getRawFileContent(R.raw.content_details_template, getApplicationContext());
		return String.format(template, values);
	}
	
	private class WebViewClientImpl extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			Intent i = getIntentForLinks(url);
			if (i != null) {
				startActivity(i);
			}
			// Returning true stops the WebView from navigating itself for every URL, including
			// empty ones that produce no intent.
			return true;
		}
	}
	
	public Intent getIntentForLinks(String url) {
		if (url != null && !url.equals("")) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse(url));	
		}
		return null;
	}
}
