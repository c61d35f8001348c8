/*
 * Writes a tag that holds only an application record, using the free package name or the paid one
 * as chosen by the LinkType extra. The record goes to a WriteNfcTagNdefMessageFragment placed in
 * the frame layout. This activity forwards its NFC intents to that fragment and finishes if no
 * type is given.
 */
package mobi.valdalia.nfcwriter;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;

import com.evririo.android.library.app.BaseFragmentActivity;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.bcb.flurry.params.NfcWriteModeParam;
import com.evririo.internal.nfc.core.NdefFactory;

import mobi.valdalia.R;

public class WriteNfcTagGooglePlayActivity extends BaseFragmentActivity {
    private WriteNfcTagNdefMessageFragment fragment;
    private static final String LINK_TYPE="LinkType";
    public enum LinkType{
        FREE,PAID
    }
    /**
     * The enum is stored as a Serializable extra and read back with getSerializableExtra.
     */
    public static Intent prepareIntent(Context context, LinkType type){
        Intent intent=new Intent(context,WriteNfcTagGooglePlayActivity.class);
        intent.putExtra(LINK_TYPE,type);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame);
        // The fragment is built only on first creation. After recreation the fragment manager
        // restores it, and the field is pointed at that instance so onNewIntent can still forward
        // to it.
        if(savedInstanceState == null){
            displayFragment();
        }else{
            fragment=(WriteNfcTagNdefMessageFragment)getSupportFragmentManager().findFragmentById(R.id.frame);
        }
    }

    @Override
    protected void displayFragment() {
        String packageName=null;
        // A missing extra gives a null type, so packageName stays null and the activity finishes.
        LinkType type=(LinkType)getIntent().getSerializableExtra(LINK_TYPE);
        if(type == LinkType.FREE){
            packageName="mobi.valdalia";
        }else if(type == LinkType.PAID){
            packageName="mobi.valdalia.pro";
        }
        if(packageName!=null) {
            NdefMessage ndefMessage = new NdefMessage(new NdefRecord[]{NdefFactory.createApplicationRecord(packageName)});
            fragment=WriteNfcTagNdefMessageFragment.newInstance(ndefMessage);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame,fragment).commit();
            // Here type is non-null, so only FREE or PAID can reach this line, and the event
            // follows the same choice.
            FlurrySendEventHelper.sendCardNfcWriteScreen(type == LinkType.FREE?
                    NfcWriteModeParam.Value.GOOGLE_PLAY_FREE : NfcWriteModeParam.Value.GOOGLE_PLAY_PRO);
        }else {
            finish();
        }
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(fragment!=null){
            fragment.onNewIntent(intent);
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
