/*
 * Rewrites touch events so that horizontal movement counts for less the farther the finger strays
 * vertically from the bar. The X change since the previous event is divided by a scale factor
 * chosen from the vertical distance in bar heights and added to accurateX. A copy of the event
 * with every pointer moved to that X then goes to the standard seek bar handling. Within two bar
 * heights, events pass through unchanged and the accumulator is reset to the last finger position.
 */
package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.zenvivex.patephone.infrastructure.util.Logger;

/**
 *  A {@link androidx.appcompat.widget.AppCompatSeekBar} subclass
 *  to provide more accurate seeking.
 *  A finger can slide on the seekbar more space than the seeker handle can
 *  because of finger size or the width of the seekbar.
 *  So here we want to make it possible to seek to the exact position
 *  of a longtime-playing record.
 */
public class AccurateSeekBar extends androidx.appcompat.widget.AppCompatSeekBar {
    public AccurateSeekBar(Context context) {
        super(context);
    }

    public AccurateSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccurateSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * X of the previous raw event; accurateX holds the scaled position fed to the superclass.
     */
    private float lastX;
    private float accurateX;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MotionEvent newEvent = event;
        // Y is relative to the view, so its absolute value measures distance above or below the
        // bar.
        if (Math.abs(event.getY()) < getHeight() * 2) {
            // Resetting here makes the slow drag start from where the finger left the normal zone.
            accurateX = lastX;
        } else {
            float dX = event.getX() - lastX;
            // Distance in bar heights. For example, height 40 and Y of -120 give shift 3 and so
            // factor 4, and a 20 px move then advances accurateX by 5.
            float shift = Math.abs(event.getY()) / getHeight();
            float scaleFactor = 1;
            if (shift < 2) {
                scaleFactor = 2f;
            } else if (shift < 4) {
                scaleFactor = 4f;
            } else if (shift < 8) {
                scaleFactor = 8f;
            } else {
                // Past eight heights, the factor becomes max divided by width, about one progress
                // unit per pixel, but never less than 8.
                scaleFactor = (float) getMax() / (float) getWidth();
                if (scaleFactor < 8) {
                    scaleFactor = 8;
                }
            }
            accurateX += dX / scaleFactor;

            // obtain takes an event from the system pool, so the copy is recycled after the
            // superclass has used it, while the original is left to the caller.
            newEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getPointerCount(), buildPointerProperties(event), buildPointerCoords(event, accurateX), event.getMetaState(), event.getButtonState(), event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(), event.getSource(), event.getFlags());
            Logger.logDebug(this, "new event: " + newEvent);
        }
        lastX = event.getX();

        boolean handled = super.onTouchEvent(newEvent);
        if (newEvent != event) {
            newEvent.recycle();
        }
        return handled;
    }

    private MotionEvent.PointerCoords[] buildPointerCoords(MotionEvent event, float aX) {
        MotionEvent.PointerCoords[] newCoords = new MotionEvent.PointerCoords[event.getPointerCount()];

        for (int i = 0; i < event.getPointerCount(); i++) {
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            event.getPointerCoords(i, coords);
            newCoords[i] = coords;
            // Every pointer gets the same X; Y and the other axes keep the values read from the
            // event.
            coords.x = aX;
        }

        return newCoords;
    }

    private MotionEvent.PointerProperties[] buildPointerProperties(MotionEvent event) {
        MotionEvent.PointerProperties[] newProps = new MotionEvent.PointerProperties[event.getPointerCount()];

        for (int i = 0; i < event.getPointerCount(); i++) {
            MotionEvent.PointerProperties property
                    = new MotionEvent.PointerProperties();
            event.getPointerProperties(i, property);
            newProps[i] = property;
        }

        return newProps;
    }
}
