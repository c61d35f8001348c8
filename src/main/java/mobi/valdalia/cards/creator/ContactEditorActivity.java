/*
 * Hosts ContactEditorFragment in a modal screen. Each of the three prepareIntent overloads puts
 * the template, background and MODE flag, plus either an account id, a contact, or neither.
 * displayFragment reads those extras back to choose the matching fragment factory. Closing the
 * modal either just finishes in edit mode or returns to PagerActivity.
 */
package mobi.valdalia.cards.creator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import mobi.valdalia.ModalActivity;
import mobi.valdalia.PagerActivity;
import mobi.valdalia.R;
import mobi.valdalia.model.CardBackgroundWrapper;
import mobi.valdalia.model.CardTemplateWrapper;
import mobi.valdalia.model.ContactWrapper;

public class ContactEditorActivity extends ModalActivity {

    /**
     * The extra keys written here must match those read in displayFragment, and MODE is shared
     * with BackgroundSelectorListFragment.
     */
    public static Intent prepareIntent(CardTemplateWrapper item, CardBackgroundWrapper background, long accountId, Context context, boolean editMode) {
        Intent intent = new Intent(context, ContactEditorActivity.class);
        intent.putExtra("cardTemplate", item);
        intent.putExtra("cardBackground", background);
        intent.putExtra("accountId", accountId);
        intent.putExtra(BackgroundSelectorListFragment.MODE, editMode);
        return intent;
    }

    public static Intent prepareIntent(CardTemplateWrapper item, CardBackgroundWrapper background, Context context, boolean editMode) {
        Intent intent = new Intent(context, ContactEditorActivity.class);
        intent.putExtra("cardTemplate", item);
        intent.putExtra("cardBackground", background);
        intent.putExtra(BackgroundSelectorListFragment.MODE, editMode);
        return intent;
    }

    /**
     * No account id is written here, and when a contact is present displayFragment ignores an
     * account id anyway.
     */
    public static Intent prepareIntent(CardTemplateWrapper item, CardBackgroundWrapper background, ContactWrapper contact, Context context, boolean editMode) {
        Intent intent = new Intent(context, ContactEditorActivity.class);
        intent.putExtra("cardTemplate", item);
        intent.putExtra("cardBackground", background);
        intent.putExtra("contact", contact);
        intent.putExtra(BackgroundSelectorListFragment.MODE, editMode);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the existing fragment, so the fragment
        // is only added on first creation.
        if (savedInstanceState == null) {
            displayFragmentOrShowSqlError();
        }
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.frame;
    }

    @Override
    protected int getToolbarTitle() {
        return R.string.activity_title_contact_editor;
    }

    @Override
    protected void displayFragment() {
        CardTemplateWrapper cardTemplate = (CardTemplateWrapper) getIntent().getSerializableExtra("cardTemplate");
        CardBackgroundWrapper cardBackground = (CardBackgroundWrapper) getIntent().getSerializableExtra("cardBackground");

        ContactWrapper contact = (ContactWrapper) getIntent().getSerializableExtra("contact");

        boolean editMode = getIntent().getBooleanExtra(BackgroundSelectorListFragment.MODE, false);

        Fragment f;

        // A contact takes priority, so its overload is used whatever other extras are present.
        if (contact == null) {

            // The boxed Long lets null mark a missing extra. The -1 default is never used, because
            // hasExtra is checked first.
            Long accountId = null;

            if (getIntent().hasExtra("accountId")) {
                accountId = getIntent().getLongExtra("accountId", -1);
            }

            if (accountId != null) {
                f = ContactEditorFragment.newInstance(cardTemplate, cardBackground, accountId, editMode);
            } else {
                f = ContactEditorFragment.newInstance(cardTemplate, cardBackground, editMode);
            }
        } else {
            f = ContactEditorFragment.newInstance(cardTemplate, cardBackground, contact, editMode);
        }

        // replace removes anything already in R.id.frame before the editor fragment is added.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, f).commit();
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
    protected void modalCloseAction() {
        // The flag falls back to false, so an intent without it is treated as a new card.
        boolean editMode = getIntent().getBooleanExtra(BackgroundSelectorListFragment.MODE, false);

        if (editMode) {
            finish();
        } else {
            // Outside edit mode, CLEAR_TOP finishes any activities above an existing PagerActivity
            // in the task, so the screens stacked on it are dropped before this one finishes.
            Intent intent = PagerActivity.prepareIntent(this);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void overrideEnterTransition() {
        // The no_change animation is used for both enter and exit, here and in
        // overrideFinishTransition.
        overridePendingTransition(R.anim.no_change, R.anim.no_change);
    }

    @Override
    protected void overrideFinishTransition() {
        overridePendingTransition(R.anim.no_change, R.anim.no_change);
    }
}
