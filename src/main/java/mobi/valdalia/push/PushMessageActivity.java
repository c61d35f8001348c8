/*
 * Launched by prepareIntent with the card id and message as extras, which it hands unchanged to
 * PushMessageFragment. The fragment is added only on a first start, because after recreation the
 * fragment manager restores it.
 */
package mobi.valdalia.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evririo.android.library.app.BaseFragmentActivity;

import mobi.valdalia.R;

/** Shows a push message with the preview of the card it names. */
public class PushMessageActivity extends BaseFragmentActivity {

    public static Intent prepareIntent(String cardId, String message, Context context) {
        return new Intent(context, PushMessageActivity.class).putExtras(PushMessageFragment.createArguments(cardId, message));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame);
        if (savedInstanceState == null) {
            displayFragment();
        }
    }

    @Override
    protected void displayFragment() {
        replaceFragment(R.id.frame, PushMessageFragment.newInstance(getIntent().getExtras()));
    }

    @Override
    public boolean onNavigateUp() {
        // Up finishes this screen instead of starting a parent activity.
        finish();
        return true;
    }
}
