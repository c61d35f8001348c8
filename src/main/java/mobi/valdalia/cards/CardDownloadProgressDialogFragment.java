/*
 * Shows a non-cancelable dialog whose progress bar and percent label are updated through
 * setProgressPercent.
 */
package mobi.valdalia.cards;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;

import mobi.valdalia.R;

/** Progress of a card download in percent; the downloading task dismisses it. */
public class CardDownloadProgressDialogFragment extends BaseDialogFragment {
	private ProgressBar progress;
	private TextView text;

	@Override
	public AlertDialog onCreateDialog(Bundle savedInstanceState) {
		// The inflated views are kept in fields so later progress updates can reach them.
		View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_card_send_progress_dialog, null);
		text = (TextView) v.findViewById(R.id.text);
		progress = (ProgressBar) v.findViewById(R.id.progress);

		// 16dp converted to pixels for the current screen, e.g. 32 px at density 2.0, used as
		// padding on all four sides.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.downloading_card);
		builder.setView(v, padding, padding, padding, padding);
		// Back presses and outside taps cannot close it, so it stays up until dismissed in code.
		setCancelable(false);
		return builder.create();
	}

	public void setProgressPercent(int percent) {
		// Updates before onCreateDialog has built the views are ignored; the first applied update
		// also switches the bar out of indeterminate mode.
		if (text != null && progress != null) {
			progress.setIndeterminate(false);
			progress.setProgress(percent);
			text.setText(percent + "%");
		}
	}
}
