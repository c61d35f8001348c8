/*
 * Hosts the contact-import list in a modal screen. On a fresh start it asks the base class to show
 * the list fragment or an SQL error. On navigating up it forwards its own intent extras to the
 * parent activity.
 */
package mobi.valdalia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

public class ContactsSyncSelectorActivity extends ModalActivity {

    public static Intent prepareIntent(Context context) {
        return new Intent(context, ContactsSyncSelectorActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when state is restored, because the fragment manager re-attaches the existing
        // fragment and a second list would be stacked on top.
        if (savedInstanceState == null) {
            displayFragmentOrShowSqlError();
        }
    }

    @Override
    protected void displayFragment() {
        replaceFragment(R.id.frameList, ContactsSyncSelectorListFragment.newInstance());
    }

    @Override
    protected int getToolbarTitle() {
        return R.string.import_contacts;
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.frame_list;
    }

    @Override
    public boolean onNavigateUp() {
        Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
        // Copies this activity's extras onto the parent intent, so the parent receives the same
        // data this screen was launched with.
        upIntent.putExtras(getIntent());
        NavUtils.navigateUpTo(getActivity(), upIntent);
        return true;
    }

}
