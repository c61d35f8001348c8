/*
 * Hosts a BackgroundSelectorListFragment in a modal screen. The two prepareIntent overloads differ
 * only in whether an account id extra is stored. displayFragment checks for that extra to pick the
 * matching newInstance overload.
 */
package mobi.valdalia.cards.creator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mobi.valdalia.ModalActivity;
import mobi.valdalia.R;
import mobi.valdalia.model.CardTemplateWrapper;

public class BackgroundSelectorActivity extends ModalActivity {

    public static Intent prepareIntent(Context context, CardTemplateWrapper item, boolean editMode) {
        Intent intent = new Intent(context, BackgroundSelectorActivity.class);
        intent.putExtra("item", item);
        intent.putExtra("mode", editMode);
        return intent;
    }

    /**
     * Stores accountId as a long, which getLongExtra reads back in displayFragment.
     */
    public static Intent prepareIntent(Context context, CardTemplateWrapper item, long accountId, boolean editMode) {
        Intent intent = new Intent(context, BackgroundSelectorActivity.class);
        intent.putExtra("item", item);
        intent.putExtra("accountId", accountId);
        intent.putExtra("mode", editMode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is only added on first creation, because on recreation the fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            displayFragmentOrShowSqlError();
        }
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.frame_list;
    }

    @Override
    protected int getToolbarTitle() {
        return R.string.activity_title_background_selector;
    }

    @Override
    protected void displayFragment() {
        CardTemplateWrapper item = (CardTemplateWrapper) getIntent().getSerializableExtra("item");
        // Edit mode defaults to false when the extra is absent.
        boolean editMode = getIntent().getBooleanExtra("mode", false);
        // Checking hasExtra rather than comparing with -1 means any stored account id, -1
        // included, selects the overload that takes an account.
        if (getIntent().hasExtra("accountId")) {
            long accountId = getIntent().getLongExtra("accountId", -1);
            replaceFragment(R.id.frameList, BackgroundSelectorListFragment.newInstance(item, accountId, editMode));
        } else {
            replaceFragment(R.id.frameList, BackgroundSelectorListFragment.newInstance(item, editMode));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
