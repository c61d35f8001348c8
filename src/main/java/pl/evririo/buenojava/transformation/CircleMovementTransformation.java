/*
 * Drives Layout.Circle from pager scrolling: init places the views at rotation 0, and transform
 * turns the ring by direction times the fractional page.
 */
package pl.evririo.buenojava.transformation;

import android.widget.ImageView;

import java.util.List;

import pl.evririo.buenojava.layout.Layout;

/** Turns Layout.Circle one place per page in direction 1 or -1 (-1: current page's view in front). */
public class CircleMovementTransformation implements Transformation {

    private final Layout.Circle circle;
    private final int direction;

    public CircleMovementTransformation(int h, int w, int direction) {
        this.circle = new Layout.Circle(h, w);
        this.direction = direction;
    }

    @Override
    public void init(List<ImageView> views) {
        circle.set(views);
    }

    @Override
    public void transform(List<ImageView> views, int position, float positionOffset) {
        // For example, direction -1 at page 2 with offset 0.5 rotates by -2.5, so the front falls
        // halfway between views 2 and 3.
        circle.rotate(views, direction * (position + positionOffset));
    }
}
