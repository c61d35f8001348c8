/*
 * Returns a view's top-left screen position as a Point built from getLocationOnScreen's two-int
 * array.
 */
package mobi.valdalia.view;

import android.graphics.Point;
import android.view.View;

public class ViewUtils {

    public static Point getLocationOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }
}
