/*
 * Turns a touch sequence into a tap, an upward swipe or a downward swipe by comparing the down and
 * up positions; subclasses supply the three callbacks.
 */
package mobi.valdalia.cards;

import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeDetectorTouchListener implements View.OnTouchListener {

    static final int MAX_DISTANCE_FOR_TAP = 20;
    /**
     * Movement between the two thresholds, such as 60 pixels vertically, triggers no callback at
     * all.
     */
    static final int MIN_DISTANCE_FOR_SWIPE = 100;

    private float downY;
    private float upY;
    private float downX;
    private float upX;

    private float deltaY;
    private float deltaX;
    private float absY;
    private float absX;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            downX = event.getX();
        }
        if(action == MotionEvent.ACTION_UP) {
            upY = event.getY();
            upX = event.getX();

            deltaY = downY - upY;
            deltaX = downX - upX;
            absY = Math.abs(deltaY);
            absX = Math.abs(deltaX);
            // Only vertical travel decides a swipe. For example, down at y=500 and up at y=350
            // gives deltaY=150, which is above 100, so onBottomToTopSwipe runs whatever the
            // horizontal travel.
            if(absY > MIN_DISTANCE_FOR_SWIPE){
                // top to bottom swipe
                if(deltaY < 0){
                    onTopToBottomSwipe();
                }
                // bottom to top swipe
                if(deltaY > 0){
                    onBottomToTopSwipe();
                }
            } else if(absY <= MAX_DISTANCE_FOR_TAP && absX <= MAX_DISTANCE_FOR_TAP) {
                onTap(v);
            }
        }
        // Consuming every event, including ACTION_DOWN, keeps the later ACTION_UP coming to this
        // listener.
        return true;
    }

    public abstract void onTap(View v);

    public abstract void onTopToBottomSwipe();

    public abstract void onBottomToTopSwipe();
}
