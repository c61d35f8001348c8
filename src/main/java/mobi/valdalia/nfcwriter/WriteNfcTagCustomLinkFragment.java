/*
 * Builds a tag-writing screen for a web link, which comes either from the LINK argument or from
 * the user's input. The link becomes a two-record NDEF message: a URI record followed by an
 * application record for this app's package. That message is handed to the Nfc helper's write
 * mode, and tag discovery and write results are then shown in a status text. The helper is created
 * once in onCreate and follows the fragment's onResume and onPause. The host activity must forward
 * its new intents through onNewIntent. With a LINK argument the field is locked and write mode
 * starts at once; otherwise the save button starts it.
 */
package mobi.valdalia.nfcwriter;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.bcb.flurry.FlurrySendEventHelper;
import com.evririo.android.library.bcb.flurry.params.NfcWriteModeParam;
import com.evririo.android.library.log.Logger;
import com.evririo.internal.nfc.core.NdefFactory;
import com.evririo.internal.nfc.core.Nfc;

import mobi.valdalia.R;

public class WriteNfcTagCustomLinkFragment extends BaseFragment implements Nfc.NfcCallback,Nfc.OnTagWriteListener,View.OnClickListener{
    /**
     * Only the key's presence picks link mode, so newInstance(null) still locks the field; the
     * empty text then makes enableTagWriteMode show the error dialog.
     */
    public static final String LINK="link";
    private EditText text;
    private Button save;
    private Nfc nfc;
    private View nfcInfo;
    private TextView nfcStatus;
    public static WriteNfcTagCustomLinkFragment newInstance(){
        return new WriteNfcTagCustomLinkFragment();
    }
    public static WriteNfcTagCustomLinkFragment newInstance(String link){
        WriteNfcTagCustomLinkFragment fragment=new WriteNfcTagCustomLinkFragment();
        Bundle args=prepareArguments(link);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Public so a caller can build the same Bundle itself, for example when it creates the
     * fragment by another route.
     */
    public static Bundle prepareArguments(String link){
        Bundle bundle=new Bundle();
        bundle.putString(LINK,link);
        return bundle;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a top-level fragment is retained, since Android rejects retaining nested fragments.
        // When retained, onCreate does not run again on a configuration change, so the Nfc helper
        // below survives rotation.
        setRetainInstance(getParentFragment() == null);
        // The helper calls back into this fragment for tag discovery (NfcCallback) and for write
        // results (OnTagWriteListener).
        nfc = new Nfc(getActivity(), this);
        nfc.setOnTagWriteListener(this);
        nfc.onCreate(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_write_nfc_tag_custom_link,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are looked up here because onActivityCreated runs after onCreateView has
        // inflated the layout.
        text=(EditText)findViewById(R.id.text);
        save=(Button)findViewById(R.id.save);
        nfcInfo=findViewById(R.id.nfcInfo);
        nfcStatus=(TextView)findViewById(R.id.nfc_status);
        if(getArguments()!=null && getArguments().containsKey(LINK)){
            FlurrySendEventHelper.sendCardNfcWriteScreen(NfcWriteModeParam.Value.BCB_CLOUD_LINK);
            text.setText(getArguments().getString(LINK));
            text.setEnabled(false);
            // Link mode arms write mode now. The save button keeps no listener, so it cannot arm
            // it a second time.
            enableTagWriteMode();
        }else {
            FlurrySendEventHelper.sendCardNfcWriteScreen(NfcWriteModeParam.Value.CUSTOM_LINK);
            save.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        nfc.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        nfc.onPause(getActivity());
    }

    /**
     * Not a lifecycle override. The host activity has to call this from its own onNewIntent, or
     * tag intents never reach the helper.
     */
    public void onNewIntent(Intent intent) {
        nfc.onNewIntent(getActivity(), intent);
    }

    @Override
    public void onNdefPushComplete(NfcEvent event) {
        Logger.e("NDEF PUSH COMPLETE");
    }

    /**
     * Messages read from tags are ignored, because this screen only writes.
     */
    @Override
    public void handleNdefMessages(NdefMessage[] messages) {

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.save){
            enableTagWriteMode();
        }
    }

    /**
     * If the field's Editable is null, nothing happens, not even the dialog. When write mode is
     * armed, the field is disabled and save is hidden, so one screen arms it at most once through
     * the UI.
     */
    private void enableTagWriteMode() {
        Editable editable=text.getText();
        if(editable!=null) {
            String url=editable.toString();
            if(url!=null && !url.isEmpty()) {
                if(url.startsWith("www")) {
                    url = "http://" + url;
                }
                Logger.i("ndef url = " + url);
                String packageName = getApplicationContext().getPackageName();
                NdefRecord urlNdefRecord = NdefFactory.recordFromUri(url);
                NdefRecord applicationNdefRecord = NdefFactory.createApplicationRecord(packageName);
                // NdefFactory may return null for a record; either null shows the invalid-link
                // dialog instead of writing a partial message.
                if(urlNdefRecord!=null && applicationNdefRecord!=null) {
                    NdefRecord[] ndefRecords = {urlNdefRecord, applicationNdefRecord};
                    NdefMessage ndefMessage = new NdefMessage(ndefRecords);
                    nfc.enableTagWriteMode(ndefMessage);
                    text.setEnabled(false);
                    save.setVisibility(View.GONE);
                    nfcInfo.setVisibility(View.VISIBLE);
                    nfcStatus.setVisibility(View.VISIBLE);
                }else{
                    showErrorMessage();
                }
            } else{
                showErrorMessage();
            }
        }
    }

    private void showErrorMessage() {
        ActivityHelper.showSimpleDialog(getActivity(),R.string.alert_title_warning,R.string.entered_link_invalid);
    }

    @Override
    public void onTagWrite(final int status) {
        if(nfcStatus!=null){
            // Posting to the view runs the update on its UI thread, whatever thread the helper
            // calls back on. Results that arrive before onActivityCreated sets nfcStatus are
            // dropped.
            nfcStatus.post(new Runnable() {
                @Override
                public void run() {
                    Logger.i("WRITE TAG : " + status);
                    // status codes reported by Nfc when writing a tag
                    switch (status) {
                        case 0:
                            nfcStatus.setText(R.string.nfc_write_status_ok);
                            break;
                        case 1:
                            nfcStatus.setText(R.string.nfc_write_status_error_read_only);
                            break;
                        case 2:
                            nfcStatus.setText(R.string.nfc_write_status_error_too_big);
                            break;
                        case 3:
                            nfcStatus.setText(R.string.nfc_write_status_error_bad_format);
                            break;
                        case 4:
                            nfcStatus.setText(R.string.nfc_write_status_error_io_ex);
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        nfcStatus.post(new Runnable() {
            @Override
            public void run() {
                Logger.i("tag discovered");
                nfcStatus.setText(R.string.nfc_write_status_tag_discovered);
            }
        });
    }
}
