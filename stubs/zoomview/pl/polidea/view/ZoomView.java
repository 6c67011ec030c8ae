/*
 * Stand-in for pl.polidea.view.ZoomView (Polidea's zoom view library, which no registry serves).
 * Written from the app's own calls only: a FrameLayout that zooms its one child. A double tap zooms
 * in on the tapped point (or back out), a pinch scales, a drag pans while zoomed, and zoomTo() does
 * the same from code. The point in focus is moved to the centre of the view, and the listener hears
 * every new zoom with its centre in this view's (unzoomed) coordinates.
 */
package pl.polidea.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

public class ZoomView extends FrameLayout {

    public interface ZoomViewListener {
        void onZoomStarted(float zoom, float zoomx, float zoomy);

        void onZooming(float zoom, float zoomx, float zoomy);

        void onZoomEnded(float zoom, float zoomx, float zoomy);
    }

    private static final float DOUBLE_TAP_ZOOM = 2.5f;
    private static final float MAX_ZOOM = 5f;

    private float zoom = 1f;
    private float zoomX;
    private float zoomY;
    private ZoomViewListener listener;
    private final GestureDetector taps;
    private final ScaleGestureDetector pinch;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoom > 1f) {
                    zoomTo(1f, getWidth() / 2f, getHeight() / 2f);
                } else {
                    zoomTo(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent e, float distanceX, float distanceY) {
                if (zoom <= 1f || pinch.isInProgress()) {
                    return false;
                }
                apply(zoom, zoomX + distanceX / zoom, zoomY + distanceY / zoom, false);
                return true;
            }
        });
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float focusX = zoom > 1f ? zoomX : detector.getFocusX();
                float focusY = zoom > 1f ? zoomY : detector.getFocusY();
                apply(zoom * detector.getScaleFactor(), focusX, focusY, false);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (listener != null) {
                    listener.onZoomEnded(zoom, zoomX, zoomY);
                }
            }
        });
    }

    public void setListner(ZoomViewListener listener) {
        this.listener = listener;
    }

    public void zoomTo(float zoom, float x, float y) {
        apply(zoom, x, y, true);
    }

    private void apply(float newZoom, float x, float y, boolean ended) {
        zoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
        zoomX = x;
        zoomY = y;
        View child = getChildAt(0);
        if (child != null) {
            child.setPivotX(0);
            child.setPivotY(0);
            child.setScaleX(zoom);
            child.setScaleY(zoom);
            boolean zoomed = zoom > 1f;
            child.setTranslationX(zoomed ? getWidth() / 2f - child.getLeft() - (x - child.getLeft()) * zoom : 0);
            child.setTranslationY(zoomed ? getHeight() / 2f - child.getTop() - (y - child.getTop()) * zoom : 0);
        }
        if (listener != null) {
            listener.onZoomStarted(zoom, x, y);
            listener.onZooming(zoom, x, y);
            if (ended) {
                listener.onZoomEnded(zoom, x, y);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        pinch.onTouchEvent(ev);
        boolean gesture = taps.onTouchEvent(ev) | pinch.isInProgress();
        if (!gesture) {
            super.dispatchTouchEvent(ev);
        }
        return true;
    }
}
