/*
 * Hosts the contact editor fragment for a scanned card, started with an intent from prepareIntent
 * carrying a contact id and card layout. On a fresh start it checks those extras and places the
 * fragment in the frame layout; when the activity is recreated, the fragment manager's restored
 * fragment is reused instead.
 */
package mobi.valdalia.cardscanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evririo.internal.wysiwyg.model.CardLayout;

import mobi.valdalia.ModalActivity;
import mobi.valdalia.R;

public class CardScanContactEditorActivity extends ModalActivity {

    /**
     * The extras come from the fragment's own argument bundle, so the activity and fragment share
     * one set of keys.
     */
    public static Intent prepareIntent(final long id, final CardLayout layout, final Context context) {
        Intent i = new Intent(context, CardScanContactEditorActivity.class);
        Bundle b = CardScanContactEditorFragment.createArguments(id, layout);
        i.putExtras(b);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when state is restored, so a recreated activity does not add a second fragment
        // on top of the restored one.
        if(savedInstanceState == null){
            displayFragmentOrShowSqlError();
        }
    }

    @Override
    protected int getContentViewLayoutId() { return R.layout.frame; }

    @Override
    protected int getToolbarTitle() {
        return R.string.activity_title_contact_editor;
    }

    @Override
    protected void displayFragment() {
        // Missing extras and invalid values both throw; for example, a contactId of 0 passes the
        // presence check but fails the one below.
        if(!getIntent().hasExtra("contactId") || !getIntent().hasExtra("cardLayout")){
            throw new IllegalArgumentException("Required arguments not found in " + getClass().getSimpleName());
        }

        // Defaults to 0, which the range check then rejects.
        long contactId = getIntent().getLongExtra("contactId", 0);
        CardLayout layout = (CardLayout)getIntent().getSerializableExtra("cardLayout");
        if(contactId > 0 && layout != null) {
            Fragment f = CardScanContactEditorFragment.newInstance(contactId, layout);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, f).commit();
        }
        else{
            throw new IllegalArgumentException("Required arguments not valid " + getClass().getSimpleName());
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
