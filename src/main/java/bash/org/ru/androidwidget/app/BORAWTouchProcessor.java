/*
 * Passes every touch on a quote page to a GestureDetector and turns the detector's single tap,
 * double tap and long press into BORAWQuoteInteractor calls. The detector is built lazily from the
 * context of the first touched view. onTouch always returns false, so the view's own touch
 * handling still runs after the detector has seen the event.
 */
package bash.org.ru.androidwidget.app;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on a quote page into the interactor's calls: a single tap gives its screen
 * coordinates, a double tap and a long press are reported as such. Every event is passed on, so
 * the body still scrolls and the pager still swipes.
 */
public class BORAWTouchProcessor implements View.OnTouchListener {
    private static final String LOG_TAG = "BORAWTouchProcessor";

    private final BORAWQuoteInteractor mInteractor;
    private GestureDetector mDetector;

    /**
     * A confirmed single tap arrives only after the double-tap timeout, so a double tap never also
     * reports a single tap.
     */
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Raw coordinates are relative to the screen, not to the touched view.
            mInteractor.onQuoteClicked(e.getRawX(), e.getRawY());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mInteractor.onDoubleTapped();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            mInteractor.onQuoteContextMenuRequested();
        }
    };

    public BORAWTouchProcessor(BORAWQuoteInteractor interactor) {
        mInteractor = interactor;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector needs a context, which the first touched view gives.
        if (mDetector == null)
            mDetector = new GestureDetector(v.getContext(), mGestureListener);
        // The detector's return value is ignored; only its callbacks matter here.
        mDetector.onTouchEvent(event);
        return false;
    }
}
