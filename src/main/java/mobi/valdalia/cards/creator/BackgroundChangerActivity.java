/*
 * Hosts a BackgroundChangerListFragment in a modal screen and hands it the card template and
 * edit-mode flag that prepareIntent stored as extras. Opening and closing both use the no_change
 * animation for enter and exit.
 */
package mobi.valdalia.cards.creator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mobi.valdalia.ModalActivity;
import mobi.valdalia.R;
import mobi.valdalia.model.CardTemplateWrapper;

public class BackgroundChangerActivity extends ModalActivity {

    public static Intent prepareIntent(Context context, CardTemplateWrapper item, boolean editMode) {
        Intent intent = new Intent(context, BackgroundChangerActivity.class);
        intent.putExtra("item", item);
        intent.putExtra("mode", editMode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so it is only added
        // on first creation.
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
        // Edit mode defaults to true here when the extra is absent, while
        // BackgroundSelectorActivity defaults to false.
        boolean editMode = getIntent().getBooleanExtra("mode", true);
        replaceFragment(R.id.frameList, BackgroundChangerListFragment.newInstance(item, editMode));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void overrideEnterTransition() {
        overridePendingTransition(R.anim.no_change, R.anim.no_change);
    }

    @Override
    protected void overrideFinishTransition() {
        overridePendingTransition(R.anim.no_change, R.anim.no_change);
    }

}
