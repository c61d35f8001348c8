/*
 * Same shadowed card-preview frame as CardScannerFrameLayout, differing only in the side inset,
 * which comes from its own dimension resource read when the frame is added after inflation.
 */
package mobi.valdalia.view;

import android.content.Context;
import android.util.AttributeSet;

import mobi.valdalia.R;

public class ScannedCardPreviewFrameLayout extends CardScannerFrameLayout {

	public ScannedCardPreviewFrameLayout(Context context) {
		super(context);
	}

	public ScannedCardPreviewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScannedCardPreviewFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getPreviewFrameHorizontalMargins() {

		return getContext().getResources().getDimensionPixelSize(R.dimen.scanned_card_preview_frame_horizontal_margins);
	}

}
