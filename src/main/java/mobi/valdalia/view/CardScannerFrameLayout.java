/*
 * Darkens everything outside a centred card-preview frame. After inflation it adds that frame as a
 * child, inset by horizontal margins, and after the children draw, dispatchDraw paints four filled
 * rectangles around it. The rectangles are mirrored from the frame's left and top offsets, so they
 * match its bounds only while it sits centred. Subclasses change the inset by overriding
 * getPreviewFrameHorizontalMargins. Callers read the frame's screen position and measured size to
 * locate the preview area.
 */
package mobi.valdalia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import mobi.valdalia.R;

public class CardScannerFrameLayout extends FrameLayout {

	/**
	 * Built once in init and reused by all four shadow draws on every frame.
	 */
	private Paint shadowPaint;
	/**
	 * Only created in onFinishInflate, so drawing and the preview getters depend on inflation
	 * having finished.
	 */
	private LightCardFrameLayout lightCardFrameLayout;
	private Point previewFrameLocationOnScreen;

	public CardScannerFrameLayout(Context context) {
		super(context);

		init();
	}

	public CardScannerFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public CardScannerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	/**
	 * Every constructor calls this. FILL style makes drawRect paint solid blocks rather than
	 * outlines.
	 */
	private void init() {
		shadowPaint = new Paint();
		int previewShadowColor = getContext().getResources().getColor(R.color.card_scanner_preview_shadow_color);
		shadowPaint.setColor(previewShadowColor);
		shadowPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onFinishInflate() {
		// The frame is added after the XML children, so it is the last child and draws above them.
		super.onFinishInflate();

		int previewFrameHorizontalMargins = getPreviewFrameHorizontalMargins();

		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// With MATCH_PARENT width, the margins set the frame width: a 1080px parent with 60px
		// margins gives a 960px frame starting at x=60.
		layoutParams.setMargins(previewFrameHorizontalMargins, 0, previewFrameHorizontalMargins, 0);
		layoutParams.gravity = Gravity.CENTER;

		lightCardFrameLayout = new LightCardFrameLayout(getContext());
		lightCardFrameLayout.setLayoutParams(layoutParams);
		lightCardFrameLayout.setBackgroundResource(R.drawable.card_scanner_red_frame);

		addView(lightCardFrameLayout);
	}

	/**
	 * Read once, when the frame is added after inflation, so a later resource change does not move
	 * an existing frame.
	 */
	protected int getPreviewFrameHorizontalMargins() {
		return getContext().getResources().getDimensionPixelSize(R.dimen.card_scanner_frame_horizontal_margins);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children draw first, so the shadows land on top of anything they cover outside the
		// frame.
		super.dispatchDraw(canvas);

		drawLeftShadowRect(canvas);
		drawTopShadowRect(canvas);
		drawRightShadowRect(canvas);
		drawBottomShadowRect(canvas);
	}

	private void drawLeftShadowRect(Canvas canvas) {
		int previewFrameX = lightCardFrameLayout.getLeft();
		// Full-height strip from x=0 to the frame's left edge.
		canvas.drawRect(0, 0, previewFrameX, canvas.getHeight(), shadowPaint);
	}

	private void drawTopShadowRect(Canvas canvas) {
		int previewFrameX = lightCardFrameLayout.getLeft();
		int previewFrameY = lightCardFrameLayout.getTop();
		// Spans only between the side strips. With a 1080px canvas and left=60, it runs from x=60
		// to 1020 and down to the frame's top.
		canvas.drawRect(previewFrameX, 0, canvas.getWidth() - previewFrameX, previewFrameY,
				shadowPaint);
	}

	private void drawRightShadowRect(Canvas canvas) {
		int previewFrameX = lightCardFrameLayout.getLeft();
		// Starts at width minus the left offset rather than the frame's own right edge, which
		// coincide only when the frame is centred.
		canvas.drawRect(canvas.getWidth() - previewFrameX, 0, canvas.getWidth(), canvas.getHeight(), shadowPaint);
	}

	private void drawBottomShadowRect(Canvas canvas) {
		int previewFrameX = lightCardFrameLayout.getLeft();
		int previewFrameY = lightCardFrameLayout.getTop();
		// Mirrors the top band, running from height minus the frame's top down to the canvas
		// bottom.
		canvas.drawRect(previewFrameX, canvas.getHeight() - previewFrameY, canvas.getWidth() - previewFrameX,
				canvas.getHeight(), shadowPaint);
	}

	public Point getPreviewFrameLocationOnScreen() {
		// Computed on the first call and then reused, so a call made before layout keeps that
		// early value even after the frame moves.
		if (previewFrameLocationOnScreen == null) {
			previewFrameLocationOnScreen = ViewUtils.getLocationOnScreen(lightCardFrameLayout);
		}

		return previewFrameLocationOnScreen;
	}

	public int getPreviewFrameWidth() {
		// Measured size, which reads 0 until the first measure pass has run.
		return lightCardFrameLayout.getMeasuredWidth();
	}

	public int getPreviewFrameHeight() {
		return lightCardFrameLayout.getMeasuredHeight();
	}

}
