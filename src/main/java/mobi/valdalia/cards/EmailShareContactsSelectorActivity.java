package mobi.valdalia.cards;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.evririo.android.library.app.BaseFragmentActivity;

import mobi.valdalia.R;

/**
 * This activity displays list of contacts, which have e-mails. Contact may have arbitrary
 * number of e-mails. On the item list there are situated icons to select all or to deselect
 * all contacts.
 * After pressing on item, the corresponding contact will be
 * added to selected contacts and its text colors will change.
 */
public class EmailShareContactsSelectorActivity extends BaseFragmentActivity {

    /**
     * Callers must pass both the attachment URI and the subject, or displayFragment adds nothing.
     * The URL may be null; the mail body then omits the link.
     */
    public static Intent prepareIntent(Context context, Uri attachmentUri, String subject, String url) {
        Intent intent = new Intent(context, EmailShareContactsSelectorActivity.class);
        intent.putExtra(EmailShareContactsSelectorListFragment.ATTACHMENT_URI, attachmentUri);
        intent.putExtra(EmailShareContactsSelectorListFragment.EMAIL_SUBJECT, subject);
        intent.putExtra(EmailShareContactsSelectorListFragment.BC_URL, url);
        return intent;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_list);
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Runs only on first creation. After recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            displayFragment();
        }
    }
	
    @Override
    protected void displayFragment() {
        final boolean hasUriExtra = getIntent().hasExtra(EmailShareContactsSelectorListFragment.ATTACHMENT_URI);
        final boolean hasSubjectExtra = getIntent().hasExtra(EmailShareContactsSelectorListFragment.EMAIL_SUBJECT);
        // If either key is missing, the frame stays empty.
        if (hasUriExtra && hasSubjectExtra) {

            final Uri attachmentUri = getIntent().getParcelableExtra(EmailShareContactsSelectorListFragment.ATTACHMENT_URI);
            final String emailSubject = getIntent().getStringExtra(EmailShareContactsSelectorListFragment.EMAIL_SUBJECT);
            final String bcUrl = getIntent().getStringExtra(EmailShareContactsSelectorListFragment.BC_URL);

            replaceFragment(R.id.frameList, EmailShareContactsSelectorListFragment.newInstance(attachmentUri, emailSubject,
                    bcUrl));
        }
    }
	
	@Override
    public boolean onNavigateUp() {
        // Copies this activity's extras onto the parent intent so the parent screen gets them back
        // when navigating up.
        Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
        upIntent.putExtras(getIntent());
        NavUtils.navigateUpTo(getActivity(), upIntent);
        return true;
    }
	
	@Override
    protected void onStart() {
        super.onStart();
    }

	@Override
    protected void onStop() {
        super.onStop();
    }
	
}
