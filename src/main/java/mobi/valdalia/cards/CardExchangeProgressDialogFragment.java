/*
 * Shows a download dialog whose progress bar and percentage label advance as chunks of a card
 * transfer are reported. The caller sets the total size first, then passes each chunk's byte count
 * to updateProgress, which adds it to a running total and turns that into a whole percentage.
 * Until a non-zero total is set, reports are dropped and the views are left untouched. The dialog
 * can only be closed with its Cancel button, which also sends a back press to the hosting
 * activity.
 */
package mobi.valdalia.cards;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evririo.android.library.app.ActivityHelper;
import com.evririo.android.library.app.AlertDialog;
import com.evririo.android.library.app.BaseDialogFragment;

import mobi.valdalia.R;

/**
 * Alert dialog with a progress bar concerning exchanging card process. The progress bar gets
 * determinate as soon as the total size of transferred file is known.
 */
public class CardExchangeProgressDialogFragment extends BaseDialogFragment
{
	private ProgressBar progress;
	private TextView text;

	/**
	 * Running sum of every count accepted by updateProgress since this instance was created;
	 * nothing here resets it.
	 */
	private int totalReadCount;
	private int totalSize;

	public static CardExchangeProgressDialogFragment newInstance()
	{
		CardExchangeProgressDialogFragment f = new CardExchangeProgressDialogFragment();

		return f;
	}

	@Override
	public AlertDialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_card_send_progress_dialog, null);

		text = (TextView) v.findViewById(R.id.text);
		progress = (ProgressBar) v.findViewById(R.id.progress);

		// 16dp converted to pixels for the current screen density, used as padding on all four
		// sides of the content view.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		builder.setTitle(R.string.downloading_card);
		builder.setView(v, padding, padding, padding, padding);
		builder.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// If the activity is still attached, the cancel is forwarded to it as a back press
				// before the dialog itself is dismissed.
				if (getActivity() != null)
				{
					getActivity().onBackPressed();
				}
				ActivityHelper.dismissFragmentDialog(CardExchangeProgressDialogFragment.this);
			}
		});
		// Neither the back key nor an outside tap closes the dialog, so Cancel is the only way
		// out.
		builder.setCancelable(false);

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	public void updateProgress(int readCount)
	{
		// Chunks reported while the total is still 0 are not added, so they never count toward the
		// percentage; this also keeps the division below from running with a zero total.
		if (totalSize != 0)
		{
			totalReadCount += readCount;

			int percentProgress = getPercentValue(totalReadCount, totalSize);
			// The views exist only after onCreateDialog; before that the total still grows but
			// nothing is shown.
			if (text != null && progress != null)
			{
				progress.setIndeterminate(false);
				progress.setProgress(percentProgress);
				String textValue = percentProgress + "%";
				text.setText(textValue);
			}
		}
	}

	private int getPercentValue(int progress, int total)
	{
		// Float math keeps 100 × progress from overflowing int, and the cast truncates: 512 of
		// 2048 gives 25, and 2047 of 2048 gives 99.
		return (int) (100f * progress / total);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only a top-level fragment asks to be retained, so its running total survives
		// configuration changes.
		setRetainInstance(getParentFragment() == null);
	}

	@Override
	public void onDestroyView()
	{
		if (getDialog() != null && getRetainInstance())
		{
			// Clearing the dismiss message keeps a retained instance's dialog from being dismissed
			// when its view is torn down during a configuration change.
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
}
