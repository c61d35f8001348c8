package mobi.valdalia.cards.cover;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    /**
     * This field is static, so the most recently constructed transformer sets the scale for every
     * instance.
     */
    private static float MIN_SCALE = 1.0f;
    private static final float MIN_ALPHA = 0.7f;

    public ZoomOutPageTransformer(boolean isZoomEnable) {
        if (isZoomEnable){
            MIN_SCALE = 0.85f;
        }else {
            MIN_SCALE = 1.0f;
        }
    }

    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();
        // Example: with scale 0.85 on a 1000x600 page, hMargin = 75 and vMargin = 45.
        float vMargin = pageHeight * (1 - MIN_SCALE) / 2;
        float hMargin = pageWidth * (1 - MIN_SCALE) / 2;

        view.setScaleX(MIN_SCALE);
        view.setScaleY(MIN_SCALE);

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(MIN_ALPHA);
            view.setTranslationX(hMargin - vMargin / 2);
        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // Example with MIN_SCALE 0.85: position 0.1 gives scaleFactor 0.9 and alpha 0.7 +
            // (0.05 / 0.15) * 0.3 = 0.8. At |position| >= 0.15 the scale stays at 0.85.
            vMargin = pageHeight * (1 - scaleFactor) / 2;
            hMargin = pageWidth * (1 - scaleFactor) / 2;
            // Pages left of centre shift right and pages right of centre shift left, which pulls
            // shrunk pages toward the middle.
            if (position < 0) {
                view.setTranslationX(hMargin - vMargin / 2);
            } else {
                view.setTranslationX(-hMargin + vMargin / 2);
            }

            // Scale the page down (between MIN_SCALE and 1)
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Fade the page relative to its size.
            view.setAlpha(MIN_SCALE >= 1 ? 1f : MIN_ALPHA +
                    (scaleFactor - MIN_SCALE) /
                    (1 - MIN_SCALE) * (1 - MIN_ALPHA));

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(MIN_ALPHA);
            view.setTranslationX(-hMargin + vMargin / 2);
        }
    }
}
