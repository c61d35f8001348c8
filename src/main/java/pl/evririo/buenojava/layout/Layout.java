package pl.evririo.buenojava.layout;

import android.widget.ImageView;

import java.util.List;

/**
 * Places Bueno's views in their parent.
 */
public interface Layout {

    void set(List<ImageView> views);

    /** Views evenly on an ellipse of radii h (vertical) and w; view i is in front when rotated by -i. */
    class Circle implements Layout {

        private final int h;
        private final int w;

        public Circle(int h, int w) {
            this.h = h;
            this.w = w;
        }

        @Override
        public void set(List<ImageView> views) {
            rotate(views, 0);
        }

        /**
         * rotation is counted in places: 1 moves each view to where the next one was.
         */
        public void rotate(List<ImageView> views, float rotation) {
            for (int i = 0; i < views.size(); i++) {
                double angle = 2 * Math.PI * (i + rotation) / views.size();
                views.get(i).setTranslationX((float) (w * Math.sin(angle)));
                views.get(i).setTranslationY((float) (h * Math.cos(angle)));
            }
        }
    }
}
