package mobi.valdalia.redesign.widget.fab;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

/**
 * FloatingActionButton with the calls of the app's menus. Its label is its content description.
 */
public class GradientFloatingActionButton extends FloatingActionButton {

    public GradientFloatingActionButton(Context context) {
        super(context);
    }

    public GradientFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 0 for the normal size, 1 for the mini one (FloatingActionButton.SIZE_NORMAL / SIZE_MINI).
     */
    public void setButtonSize(int size) {
        setSize(size);
    }

    public void setLabelText(String text) {
        setContentDescription(text);
    }

    public void show(boolean animate) {
        if (animate) {
            show();
        } else {
            setVisibility(VISIBLE);
        }
    }

    public void hide(boolean animate) {
        if (animate) {
            hide();
        } else {
            setVisibility(GONE);
        }
    }
}
