/*
 * A vertical LinearLayout that wraps each XML child in a row (an optional label plus the button)
 * and stacks the rows above a menu button it creates itself. Clicking that button flips the rows
 * between GONE and VISIBLE through open and close. toggle is the only place the opened flag
 * changes, and it also starts the icon animation and notifies the toggle listener. The rows list
 * lets toggling reach buttons added later through addMenuButton too.
 */
package mobi.valdalia.redesign.widget.fab;

import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.valdalia.R;

/** A menu button (menu_icon) under the buttons it opens (its XML children), each beside its label. */
public class GradientFloatingActionMenu extends LinearLayout {

    public interface OnMenuToggleListener {
        void onMenuToggle(boolean opened);
    }

    /**
     * Built in the constructor, so it exists before onFinishInflate adds it as the last, bottom
     * child.
     */
    private final GradientFloatingActionButton menuButton;
    /**
     * Holds the row wrappers, not the buttons; toggle changes only these.
     */
    private final List<View> rows = new ArrayList<>();
    private boolean opened;
    private boolean iconAnimated;
    private boolean closedOnTouchOutside;
    private AnimatorSet iconToggleAnimatorSet;
    private OnMenuToggleListener onMenuToggleListener;

    public GradientFloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        menuButton = new GradientFloatingActionButton(context);
        // An absent menu_icon gives a null drawable, so the button shows no icon.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GradientFloatingActionMenu);
        menuButton.setImageDrawable(a.getDrawable(R.styleable.GradientFloatingActionMenu_menu_icon));
        a.recycle();
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opened) {
                    close(true);
                } else {
                    open(true);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are copied out first because removeAllViews empties the list being read; addRow
        // then re-adds each one inside a row.
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            buttons.add(getChildAt(i));
        }
        removeAllViews();
        for (View button : buttons) {
            addRow(button);
        }
        // Added last so the vertical layout puts it below every row; addRow relies on finding it
        // here to insert later rows above it.
        addView(menuButton);
    }

    public void addMenuButton(GradientFloatingActionButton button) {
        addRow(button);
    }

    /**
     * The label comes from the button's content description; a null or empty one gives a row with
     * only the button.
     */
    private void addRow(final View button) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        CharSequence label = button.getContentDescription();
        if (label != null && label.length() > 0) {
            TextView text = new TextView(getContext());
            text.setText(label);
            text.setTextColor(Color.WHITE);
            text.setBackgroundColor(0xCC333333);
            // 6dp in pixels: at density 2.0 that is 12 px on each side and 6 px at top and bottom.
            int padding = Math.round(6 * getResources().getDisplayMetrics().density);
            text.setPadding(padding, padding / 2, padding, padding / 2);
            text.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the label acts as a tap on its button.
                    button.performClick();
                }
            });
            row.addView(text);
        }
        row.addView(button);
        // Follows the current state, so a row added while the menu is open shows at once.
        row.setVisibility(opened ? VISIBLE : GONE);
        rows.add(row);
        int index = indexOfChild(menuButton);
        // Before onFinishInflate adds the menu button the index is -1 and the row goes at the end;
        // afterwards it goes just above the menu button.
        addView(row, index < 0 ? getChildCount() : index);
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animate) {
        toggle(true, animate);
    }

    public void close(boolean animate) {
        toggle(false, animate);
    }

    private void toggle(boolean open, boolean animate) {
        // Repeated calls return here, so the listener and the icon animation fire only on a real
        // change.
        if (opened == open) {
            return;
        }
        opened = open;
        for (View row : rows) {
            row.setVisibility(open ? VISIBLE : GONE);
            // Only opening fades rows in; closing hides them at once.
            if (open && animate) {
                row.setAlpha(0f);
                row.animate().alpha(1f);
            }
        }
        if (iconAnimated && iconToggleAnimatorSet != null) {
            // The same animator set plays on both open and close.
            iconToggleAnimatorSet.start();
        }
        if (onMenuToggleListener != null) {
            onMenuToggleListener.onMenuToggle(open);
        }
    }

    public void hideMenuButton(boolean animate) {
        // Closes the rows first so they do not stay visible without their button.
        close(animate);
        menuButton.hide(animate);
    }

    /**
     * Does not reopen the rows.
     */
    public void showMenuButton(boolean animate) {
        menuButton.show(animate);
    }

    /**
     * Hides or shows the whole menu, its button included.
     */
    public void hideMenu(boolean animate) {
        close(animate);
        // INVISIBLE keeps the menu's space in the layout.
        setVisibility(INVISIBLE);
    }

    public void showMenu(boolean animate) {
        setVisibility(VISIBLE);
    }

    public ImageView getMenuIconView() {
        return menuButton;
    }

    public void setOnMenuButtonClickListener(OnClickListener listener) {
        // Replaces the toggle listener set in the constructor, so the button then opens or closes
        // the menu only if the new listener calls open or close.
        menuButton.setOnClickListener(listener);
    }

    public void setOnMenuToggleListener(OnMenuToggleListener listener) {
        onMenuToggleListener = listener;
    }

    public void setIconAnimated(boolean iconAnimated) {
        this.iconAnimated = iconAnimated;
    }

    public void setIconToggleAnimatorSet(AnimatorSet set) {
        iconToggleAnimatorSet = set;
    }

    public void setClosedOnTouchOutside(boolean closedOnTouchOutside) {
        this.closedOnTouchOutside = closedOnTouchOutside;
    }

    /**
     * Reached by touches that no button took.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for the down event claims the rest of that gesture for this view.
        if (closedOnTouchOutside && opened && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            close(true);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
