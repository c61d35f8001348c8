/*
 * Writes a ready-made NdefMessage from its arguments to tags, with no user input. It finishes the
 * host activity when the message is null. In onCreate it builds the Nfc helper, registers itself
 * for results and arms write mode with the message, so the first tag touched receives it. The
 * helper then follows the fragment's onResume and onPause, and tag intents arrive through
 * onNewIntent, which the host activity calls. Discovery and write results are posted to a status
 * text.
 */
package mobi.valdalia.nfcwriter;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evririo.android.library.app.BaseFragment;
import com.evririo.android.library.log.Logger;
import com.evririo.internal.nfc.core.Nfc;

import mobi.valdalia.R;

public class WriteNfcTagNdefMessageFragment extends BaseFragment implements Nfc.NfcCallback,Nfc.OnTagWriteListener {
    private NdefMessage ndefMessage;
    private static final String NDEF_MESSAGE="ndefMessage";
    private Nfc nfc;
    private TextView nfcStatus;
    public static WriteNfcTagNdefMessageFragment newInstance(NdefMessage ndefMessage){
        Bundle args=new Bundle();
        // A null message is stored too, so that onCreate can detect it and close the screen.
        args.putParcelable(NDEF_MESSAGE, ndefMessage);
        WriteNfcTagNdefMessageFragment fragment=new WriteNfcTagNdefMessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a top-level fragment is retained, since Android rejects retaining nested fragments.
        // A retained fragment skips onCreate on rotation, which keeps one armed helper.
        setRetainInstance(getParentFragment() == null);
        ndefMessage=(NdefMessage)getArguments().getParcelable(NDEF_MESSAGE);
        // The activities that host this fragment pass null when they have nothing to write, for
        // example a card with no link. In that case the screen closes and no helper is created.
        if(ndefMessage==null){
            getActivity().finish();
        }else {
            nfc = new Nfc(getActivity(), this);
            nfc.setOnTagWriteListener(this);
            // Write mode is armed before nfc.onCreate, at creation time, because no button or
            // input gates it on this screen.
            nfc.enableTagWriteMode(ndefMessage);
            nfc.onCreate(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_write_nfc_tag_ndef_message,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Until this runs, nfcStatus is null and onTagWrite drops its results.
        nfcStatus=(TextView)findViewById(R.id.nfc_status);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Each resume and pause is passed to the helper in step with the fragment's own lifecycle.
        nfc.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        nfc.onPause(getActivity());
    }

    /**
     * Called by the host activity from its own onNewIntent; the fragment does not receive intents
     * directly.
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
    public void onTagWrite(final int status) {
        if(nfcStatus!=null){
            // Posting runs the text update on the view's UI thread, whatever thread the helper
            // calls back on.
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
