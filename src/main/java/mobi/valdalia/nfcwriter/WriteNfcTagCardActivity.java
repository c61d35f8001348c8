package mobi.valdalia.nfcwriter;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;

import com.evririo.android.library.app.BaseFragmentActivity;
import com.evririo.internal.nfc.core.NdefFactory;

import mobi.valdalia.BcbDAO;
import mobi.valdalia.R;
import mobi.valdalia.SQLiteCheckedException;
import mobi.valdalia.model.ContactWrapper;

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
        // The card's cloud link and the app's record, as card details writes a card to a tag. A card
        // that can't be read or has no link leaves the message null, and the screen closes.
        NdefMessage ndefMessage=null;
        try {
            ContactWrapper contact=BcbDAO.getInstance(this).getContactById(getIntent().getLongExtra(CARD_ID,-1));
            String bcUrl=contact!=null?contact.getBcUrl(this):null;
            if(bcUrl!=null){
                ndefMessage=new NdefMessage(new NdefRecord[]{NdefFactory.recordFromUri(bcUrl),NdefFactory.createApplicationRecord(getPackageName())});
            }
        } catch (SQLiteCheckedException e) {
            e.printStackTrace();
        }
        fragment=WriteNfcTagNdefMessageFragment.newInstance(ndefMessage);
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
