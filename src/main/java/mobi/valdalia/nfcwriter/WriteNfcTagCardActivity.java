package mobi.valdalia.nfcwriter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evririo.android.library.app.BaseFragmentActivity;

import mobi.valdalia.R;

public class WriteNfcTagCardActivity extends BaseFragmentActivity {
    private static final String CARD_ID="cardId";
    private WriteNfcTagNdefMessageFragment fragment;
    /**
     * Builds the launch intent, storing the contact id under the card id extra.
     */
    public static Intent prepareIntent(Context context, long contactId){
        Intent intent=new Intent(context,WriteNfcTagCardActivity.class);
        intent.putExtra(CARD_ID,contactId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame);
        // Only on first creation; after a configuration change the fragment manager restores the
        // existing fragment, and adding one here would replace it.
        if(savedInstanceState == null){
            displayFragment();
        } else {
            fragment=(WriteNfcTagNdefMessageFragment)getSupportFragmentManager().findFragmentById(R.id.frame);
        }
    }

    @Override
    protected void displayFragment() {
        fragment=WriteNfcTagNdefMessageFragment.newInstance(null);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame,fragment).commit();
    }

    /**
     * Activities receive the NFC tag intents, so they are forwarded. After a restore the field is
     * set to the fragment restored by the fragment manager.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(fragment!=null){
            fragment.onNewIntent(intent);
        }
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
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
