/*
 * Keeps a handle in step with a RecyclerView and lets dragging it scroll the list. setViewsToUse
 * must run before any touch or scroll event arrives, because both paths move the handle and bubble
 * it looks up. setRecyclerView installs a scroll listener that places the handle from the list's
 * scroll offset whenever the handle is not being dragged. Touch events mark the handle selected,
 * show the bubble and jump the list to the item at the same fraction of the view's height. Both
 * paths share the height recorded in onSizeChanged.
 */
package mobi.valdalia.cards;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A draggable handle that follows and scrolls a RecyclerView; its bubble shows the section letter. */
public class RecyclerViewFastScroller extends LinearLayout {

	private View bubble;
	private View handle;
	private RecyclerView recyclerView;
	/**
	 * Last measured height of this view in pixels; it stays 0 until the first onSizeChanged.
	 */
	private int height;

	public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setClipChildren(false);
	}

	public void setViewsToUse(@LayoutRes int layoutResId, @IdRes int bubbleResId, @IdRes int handleResId) {
		LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
		bubble = findViewById(bubbleResId);
		// The bubble starts hidden and is shown only while a touch is in progress.
		bubble.setVisibility(INVISIBLE);
		handle = findViewById(handleResId);
	}

	public void setRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView rv, int dx, int dy) {
				// While the handle is selected the touch path places it, so scroll callbacks leave
				// it alone.
				if (!handle.isSelected()) {
					// Range is how far the list can scroll. For example, range 3000, extent 1000
					// and offset 1000 on a 500-pixel view put the handle at 500*1000/2000 = 250. A
					// list that fits on screen gives range 0, and the handle goes to the top.
					int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
					setHandlePosition(range > 0 ? height * (float) rv.computeVerticalScrollOffset() / range : 0);
				}
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		height = h;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			// DOWN and MOVE both scroll to the touched point, so a tap jumps and a drag follows.
			// Returning true consumes the gesture so later MOVE and UP events still arrive here.
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				handle.setSelected(true);
				bubble.setVisibility(VISIBLE);
				setRecyclerViewPosition(event.getY());
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handle.setSelected(false);
				bubble.setVisibility(INVISIBLE);
				return true;
		}
		// Any other action gets LinearLayout's default handling.
		return super.onTouchEvent(event);
	}

	private void setRecyclerViewPosition(float y) {
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		int count = adapter.getItemCount();
		// Maps the touch fraction to an item index clamped to [0, count-1]. For example, y=250 on
		// height 500 with 40 items gives 20. With no items, min gives -1 and max lifts it to 0.
		int position = Math.max(0, Math.min(count - 1, (int) (y / height * count)));
		((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
		setHandlePosition(y);
		// Header text is set only when there are items, the bubble is a TextView and the adapter
		// is a SectionCardListRecyclerAdapter; otherwise the bubble keeps its old text.
		if (count > 0 && bubble instanceof TextView && adapter instanceof SectionCardListRecyclerAdapter) {
			((TextView) bubble).setText(((SectionCardListRecyclerAdapter) adapter).getHeaderText(position));
		}
	}

	private void setHandlePosition(float y) {
		// Centres the handle on y, clamped so it stays inside the view. For example, height 500,
		// handle 40 and y=490 give min(460, 470) = 460.
		handle.setY(Math.max(0, Math.min(height - handle.getHeight(), y - handle.getHeight() / 2)));
		// The bubble's bottom edge sits at y, clamped likewise between 0 and height minus the
		// bubble's own height.
		bubble.setY(Math.max(0, Math.min(height - bubble.getHeight(), y - bubble.getHeight())));
	}
}
