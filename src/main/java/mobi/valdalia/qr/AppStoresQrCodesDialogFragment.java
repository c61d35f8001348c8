/*
 * Shows a dialog built from the app-store QR code layout, and the dialog closes when its content
 * is tapped anywhere. A top-level instance is retained across configuration changes. onDestroyView
 * clears the dismiss message so the dialog is not closed when its view is torn down during such a
 * change.
 */
package mobi.valdalia.qr;

import android.os.Bundle;
import android.view.View;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;

import mobi.valdalia.R;

public class AppStoresQrCodesDialogFragment extends BaseDialogFragment{

    /**
     * Create a new instance of the dialog
     */
    public static AppStoresQrCodesDialogFragment newInstance() {
        return new AppStoresQrCodesDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining is turned on only when there is no parent fragment, because Android does not
        // allow nested fragments to be retained.
        setRetainInstance(getParentFragment() == null);
    }

    /**
     * Set dismiss message of a retained dialog to null before the view is destroyed,
     * so that the dialog is not dismissed along with it.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }


    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 1);
        // Inflated with no parent, since the builder attaches the view through setView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_app_stores_qr_codes_dialog, null);
        
        v.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                ActivityHelper.dismissFragmentDialog(AppStoresQrCodesDialogFragment.this);                
            }
        });

        builder.setView(v);
        builder.setCancelable(true);
        
        return builder.create();
    }
    
}
