/*
 * Captures a freehand signature: touch events build a smoothed Path, and each finished stroke is
 * painted onto a fixed-size white offscreen bitmap. While a finger is down, the stroke in progress
 * exists only in the path and is drawn live in onDraw. On release it is committed to the bitmap
 * and the path is reset. Strokes therefore pass from startStroke through addQuadSegment to
 * finishStroke, and all three share the path and the last-point fields.
 */
package nl.brivilio.mobilityservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class ReportSigningCanvas extends View {

    private Path path;
    private Bitmap  bitmap;
    private Canvas  canvas;
    private Paint   bitmapPaint;
    private Paint   strokePaint;
    private float lastX;
    private float lastY;

    public ReportSigningCanvas(Context context, AttributeSet attrs){
        super(context, attrs);
        // The bitmap is fixed at 320 by 284 dp, whatever size the view is laid out at; any area of
        // the view outside it shows the grey fill from onDraw.
        bitmap = Bitmap.createBitmap(ApiClient.dpToPx(context, 320), ApiClient.dpToPx(context, 284), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        path = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.parseColor("#999999"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(5);
        bitmap.eraseColor(Color.WHITE);
    }

    private void startStroke(float x, float y) {
        path.reset();
        // Starting one pixel right and below the touch means a tap with no moves still gets a
        // short segment back to (x, y) in finishStroke, so the round cap draws a dot.
        path.moveTo(x + 1, y + 1);
        lastX = x;
        lastY = y;
    }

    /**
     * Each segment uses the previous touch point as the control point and ends at the midpoint to
     * the new one; from (10,10) to (20,30) the curve ends at (15,20), which gives smooth joins
     * instead of corners.
     */
    private void addQuadSegment(float x, float y) {
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
    }

    private void finishStroke() {
        path.lineTo(lastX, lastY);
        canvas.drawPath(path, strokePaint);
        path.reset();
    }

    /**
     * Wipes committed strokes and any stroke in progress, then redraws.
     */
    protected void clear(){
        bitmap.eraseColor(Color.WHITE);
        this.path.reset();
        this.path.moveTo(0, 0);
        this.lastX = 0;
        this.lastY = 0;
        invalidate();
    }

    protected Bitmap getBitmap() {
        return bitmap;
    }

    protected void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    protected void onDraw(Canvas c){
        // Grey shows only where the fixed-size bitmap does not cover the view; the live path is
        // drawn last so it sits above committed strokes.
        c.drawColor(0xFFAAAAAA);
        c.drawBitmap(bitmap, 0, 0, bitmapPaint);
        c.drawPath(path, strokePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        float x = event.getX();
        float y = event.getY();
        ViewParent parent = getParent();
        // Keeps a scrolling parent from taking over the gesture, so vertical strokes are not lost
        // to scrolling.
        parent.requestDisallowInterceptTouchEvent(true);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                addQuadSegment(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                finishStroke();
                invalidate();
                break;
        }
        // Returning true for every action, including ACTION_DOWN, is what makes the view receive
        // the following move and up events.
        return true;
    }
}
