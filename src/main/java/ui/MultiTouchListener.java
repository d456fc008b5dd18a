package ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Moves the view it is set on: one finger drags it, two fingers pinch-zoom and rotate it. A touch on the view
 * shows its cancel button, when it has one. A touch that lands on none of a view group's children (a sticker's
 * layer outside the sticker) is left to the views beneath.
 */
public class MultiTouchListener implements View.OnTouchListener {
    private final View cancel;
    private float lastX;
    private float lastY;
    private float lastSpan;
    private float lastAngle;

    public MultiTouchListener(View cancel) {
        this.cancel = cancel;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (view instanceof ViewGroup && !touchesChild((ViewGroup) view, event.getX(), event.getY())) {
                return false;
            }
            if (cancel != null) {
                cancel.setVisibility(View.VISIBLE);
            }
        }
        // Event points are in the view's own space, which moves with it; the view's matrix maps them into
        // the parent's space, where the moves are measured.
        MotionEvent parentEvent = MotionEvent.obtain(event);
        parentEvent.transform(view.getMatrix());
        track(view, parentEvent);
        parentEvent.recycle();
        return true;
    }

    private void track(View view, MotionEvent event) {
        int action = event.getActionMasked();
        // On ACTION_POINTER_UP the lifting finger still counts; the gesture goes on with the others.
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0;
        float y = 0;
        int[] fingers = new int[2];
        int count = 0;
        for (int i = 0; i < event.getPointerCount() && count < 2; i++) {
            if (i != lifted) {
                fingers[count++] = i;
                x += event.getX(i);
                y += event.getY(i);
            }
        }
        if (count == 0) {
            return;
        }
        x /= count;
        y /= count;
        float span = 0;
        float angle = 0;
        if (count == 2) {
            float dx = event.getX(fingers[1]) - event.getX(fingers[0]);
            float dy = event.getY(fingers[1]) - event.getY(fingers[0]);
            span = (float) Math.hypot(dx, dy);
            angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        }
        if (action == MotionEvent.ACTION_MOVE) {
            view.setTranslationX(view.getTranslationX() + x - lastX);
            view.setTranslationY(view.getTranslationY() + y - lastY);
            if (count == 2 && lastSpan > 0) {
                float scale = view.getScaleX() * span / lastSpan;
                view.setScaleX(scale);
                view.setScaleY(scale);
                view.setRotation(view.getRotation() + angle - lastAngle);
            }
        }
        lastX = x;
        lastY = y;
        lastSpan = span;
        lastAngle = angle;
    }

    private static boolean touchesChild(ViewGroup group, float x, float y) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return true;
            }
        }
        return false;
    }
}
