/*
 * Turns a completed fling into one of three calls on MyModel: downward, leftward or rightward. It
 * is meant to be handed to a GestureDetector, which calls onFling with the gesture's start and end
 * events and its speed. A downward fling is tested first, so a long diagonal swipe that also
 * passes the horizontal test counts as down. Every other callback ignores the event and reports it
 * as not handled.
 */
package net.fenletix.various;

import android.view.GestureDetector;
import android.view.MotionEvent;

import net.fenletix.activity.MyModel;

public final class GestureListener implements GestureDetector.OnGestureListener {

    /**
     * Minimum horizontal travel, in pixels between the start and end events, for a left or right
     * fling.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * Used as the minimum downward travel for a down fling. Example: a swipe from y=100 to y=600
     * travels 500 > 400, so it counts as down even if it also moved 200 px sideways.
     */
    private static final int SWIPE_MAX_OFF_PATH = 400;
    /**
     * Minimum speed on the fling's axis. It is compared as an absolute value, so direction comes
     * only from the positions.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private MyModel myModel;

    /**
     * Constructor
     *
     * @param myModel
     */
    public GestureListener(final MyModel myModel) {
        this.myModel = myModel;
    }

    /**
     * onFling()
     *
     * @param e1
     * @param e2
     * @param velocityX
     * @param velocityY
     * @return boolean
     */
    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        // down
        if (e2.getY() - e1.getY() > SWIPE_MAX_OFF_PATH && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
            // With no model the fling is still reported as handled.
            if (myModel != null) {
                myModel.gestureYDown();
            }
            return true;
        }   // left
        else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            if (myModel != null) {
                myModel.gestureXLeft();
            }
            return true;
        }   // right
        else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            if (myModel != null) {
                myModel.gestureXRight();
            }
            return true;
        } else {
            // Upward flings and flings too short or too slow fall through here.
            return false;
        }
    }

    /**
     * @param e1
     * @param e2
     * @param distanceX
     * @param distanceY
     * @return boolean
     */
    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        return false;
    }

    /**
     * @param e
     * @return boolean
     */
    @Override
    public boolean onDown(final MotionEvent e) {
        return false;
    }

    /**
     * @param e
     */
    @Override
    public void onLongPress(final MotionEvent e) {
    }

    /**
     * @param e
     */
    @Override
    public void onShowPress(final MotionEvent e) {
    }

    /**
     * @param e
     * @return boolean
     */
    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        return false;
    }

}
