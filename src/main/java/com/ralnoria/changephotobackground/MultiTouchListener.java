/*
 * Remembers the last event's mapped finger positions and finger count. It acts on a move only when
 * the count is unchanged, so each step applies the difference between two consecutive events made
 * by the same fingers. Set both options through the chained setters before attaching the listener.
 * Otherwise the minimum scale is 0 and rotation is off.
 */
package com.ralnoria.changephotobackground;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the view it is set on: one finger drags it; two fingers scale it by the change in their
 * distance, never below the minimum scale, and, with rotation enabled, rotate it by the change in
 * their angle. Finger positions are mapped through the view's own matrix, so they are measured in
 * its parent, whatever the view's current scale and rotation.
 */
public class MultiTouchListener implements View.OnTouchListener {

    private boolean rotationEnabled;
    private float minScale;
    private float[] lastPoints;
    /**
     * Set to 0 after a lift, so the next move only records positions.
     */
    private int lastCount;

    public MultiTouchListener enableRotation(boolean enabled) {
        rotationEnabled = enabled;
        return this;
    }

    public MultiTouchListener setMinScale(float scale) {
        minScale = scale;
        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Fingers beyond the second are ignored.
        int count = Math.min(event.getPointerCount(), 2);
        float[] points = new float[count * 2];
        for (int i = 0; i < count; i++) {
            points[i * 2] = event.getX(i);
            points[i * 2 + 1] = event.getY(i);
        }
        // Maps the points through the matrix as it is now, before this event changes it. The
        // previous points were mapped through the earlier matrix.
        view.getMatrix().mapPoints(points);
        int action = event.getActionMasked();
        // Down and pointer-down events fall through and only record points. Because the counts
        // must match, both arrays have the same length.
        if (action == MotionEvent.ACTION_MOVE && count == lastCount) {
            if (count == 1) {
                view.setTranslationX(view.getTranslationX() + points[0] - lastPoints[0]);
                view.setTranslationY(view.getTranslationY() + points[1] - lastPoints[1]);
            } else {
                // Multiplies by the ratio of the finger distances: 10 px apart growing to 20
                // doubles the scale.
                float scale = Math.max(minScale, view.getScaleX() * distance(points) / distance(lastPoints));
                view.setScaleX(scale);
                view.setScaleY(scale);
                if (rotationEnabled) {
                    // The angle is taken along the line from the first finger to the second, in
                    // degrees, with y growing downward.
                    view.setRotation(view.getRotation() + angle(points) - angle(lastPoints));
                }
            }
        }
        // A finger going down or up starts the gesture anew from the fingers still down.
        boolean ended = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_UP;
        // A pointer-up event still lists the lifting finger, so it is never measured against the
        // finger that remains.
        lastCount = ended ? 0 : count;
        lastPoints = points;
        return true;
    }

    private static float distance(float[] points) {
        return (float) Math.hypot(points[2] - points[0], points[3] - points[1]);
    }

    private static float angle(float[] points) {
        return (float) Math.toDegrees(Math.atan2(points[3] - points[1], points[2] - points[0]));
    }
}
