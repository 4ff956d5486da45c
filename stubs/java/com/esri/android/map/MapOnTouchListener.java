/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.android.map.MapOnTouchListener:
 * the MapView's touch handling, which subclasses extend by overriding its callbacks. onTouch sorts
 * the MotionEvents simply: a finger that goes down and up without moving beyond the touch slop
 * is a single tap, or a long press when it stays down for the long-press timeout (timed on the
 * main looper, or seen from the event times at the lift); a finger that moves is a drag (pan),
 * and two fingers are a pinch (zoom). The default callbacks call the MapView's listeners and
 * pan or zoom the map.
 */
package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnZoomListener;

public class MapOnTouchListener implements View.OnTouchListener {

    private final MapView mapView;

    private final int touchSlop;

    private final long longPressTimeout;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private MotionEvent downEvent;

    private float lastX;

    private float lastY;

    private boolean dragging;

    private boolean longPressed;

    private boolean multiTouch;

    private boolean pinching;

    private double lastPinchDistance;

    private final Runnable longPressCheck = new Runnable() {
        @Override
        public void run() {
            if (downEvent != null && !dragging && !multiTouch && !longPressed) {
                longPressed = true;
                onLongPress(MotionEvent.obtain(downEvent));
            }
        }
    };

    public MapOnTouchListener(Context context, MapView view) {
        this.mapView = view;
        Context ctx = context != null ? context : (view != null ? view.getContext() : null);
        this.touchSlop = ctx != null ? ViewConfiguration.get(ctx).getScaledTouchSlop() : 8;
        this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                reset();
                downEvent = MotionEvent.obtain(event);
                lastX = event.getX();
                lastY = event.getY();
                handler.postDelayed(longPressCheck, longPressTimeout);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                handler.removeCallbacks(longPressCheck);
                multiTouch = true;
                if (event.getPointerCount() >= 2 && !pinching) {
                    pinching = true;
                    lastPinchDistance = spacing(event);
                    onPinchPointersDown(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (downEvent == null) {
                    return true;
                }
                if (pinching) {
                    if (event.getPointerCount() >= 2) {
                        onPinchPointersMove(event);
                    }
                    return true;
                }
                if (multiTouch || longPressed) {
                    return true;
                }
                if (!dragging) {
                    float dx = event.getX() - downEvent.getX();
                    float dy = event.getY() - downEvent.getY();
                    if (dx * dx + dy * dy > (float) touchSlop * touchSlop) {
                        dragging = true;
                        handler.removeCallbacks(longPressCheck);
                    }
                }
                if (dragging) {
                    onDragPointerMove(downEvent, event);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (pinching) {
                    pinching = false;
                    onPinchPointersUp(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPressCheck);
                if (downEvent != null && !multiTouch) {
                    if (dragging) {
                        onDragPointerUp(downEvent, event);
                    } else if (!longPressed) {
                        if (event.getEventTime() - downEvent.getEventTime() >= longPressTimeout) {
                            longPressed = true;
                            onLongPress(event);
                        } else {
                            onSingleTap(event);
                        }
                    }
                }
                reset();
                return true;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPressCheck);
                reset();
                return true;
            default:
                return true;
        }
    }

    /** A single tap: calls the MapView's OnSingleTapListener. */
    public boolean onSingleTap(MotionEvent point) {
        OnSingleTapListener listener = mapView.getOnSingleTapListener();
        if (listener == null) {
            return false;
        }
        listener.onSingleTap(point.getX(), point.getY());
        return true;
    }

    /** A long press: calls the MapView's OnLongPressListener. */
    public void onLongPress(MotionEvent point) {
        OnLongPressListener listener = mapView.getOnLongPressListener();
        if (listener != null) {
            listener.onLongPress(point.getX(), point.getY());
        }
    }

    /**
     * A finger dragging from the down event to the current one: pans the map by the move since
     * the last drag event, between the OnPanListener's prePointerMove and postPointerMove, and
     * turns the location display's auto-pan off.
     */
    public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
        float fromX = lastX;
        float fromY = lastY;
        float toX = to.getX();
        float toY = to.getY();
        OnPanListener listener = mapView.getOnPanListener();
        if (listener != null) {
            listener.prePointerMove(fromX, fromY, toX, toY);
        }
        mapView.panBy(fromX, fromY, toX, toY);
        mapView.getLocationDisplayManager().onUserPan();
        lastX = toX;
        lastY = toY;
        if (listener != null) {
            listener.postPointerMove(fromX, fromY, toX, toY);
        }
        return true;
    }

    /** The dragging finger lifted: calls the OnPanListener's prePointerUp and postPointerUp. */
    public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
        OnPanListener listener = mapView.getOnPanListener();
        if (listener != null) {
            listener.prePointerUp(from.getX(), from.getY(), to.getX(), to.getY());
            listener.postPointerUp(from.getX(), from.getY(), to.getX(), to.getY());
        }
        return true;
    }

    /** A second finger went down. */
    public boolean onPinchPointersDown(MotionEvent event) {
        return true;
    }

    /**
     * Two fingers moved: zooms by the change in their distance about their midpoint, between
     * the OnZoomListener's preAction and postAction.
     */
    public boolean onPinchPointersMove(MotionEvent event) {
        double distance = spacing(event);
        if (lastPinchDistance <= 0 || distance <= 0) {
            lastPinchDistance = distance;
            return true;
        }
        double factor = distance / lastPinchDistance;
        float pivotX = (event.getX(0) + event.getX(1)) / 2f;
        float pivotY = (event.getY(0) + event.getY(1)) / 2f;
        OnZoomListener listener = mapView.getOnZoomListener();
        if (listener != null) {
            listener.preAction(pivotX, pivotY, factor);
        }
        mapView.zoomBy(factor, pivotX, pivotY);
        lastPinchDistance = distance;
        if (listener != null) {
            listener.postAction(pivotX, pivotY, factor);
        }
        return true;
    }

    /** One of the two fingers lifted. */
    public boolean onPinchPointersUp(MotionEvent event) {
        return true;
    }

    private void reset() {
        if (downEvent != null) {
            downEvent.recycle();
        }
        downEvent = null;
        dragging = false;
        longPressed = false;
        multiTouch = false;
        pinching = false;
        lastPinchDistance = 0;
    }

    private static double spacing(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0;
        }
        double dx = event.getX(0) - event.getX(1);
        double dy = event.getY(0) - event.getY(1);
        return Math.sqrt(dx * dx + dy * dy);
    }
}
