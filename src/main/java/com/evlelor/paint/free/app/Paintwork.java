/*
 * A custom View that finger-paints onto an off-screen bitmap sized to the whole display. A touch
 * gesture builds a smoothed Path: down starts it, move adds quadratic segments, and up strokes it
 * onto the bitmap through the bitmap's canvas. onDraw shows the background color, then the bitmap,
 * then the path still in progress. applyEffect, setBrushColor and setBrushWidth all reconfigure
 * the one brushPaint used for both the live path and committed strokes. After releaseResources
 * clears the paint, canvas and bitmap, the view must not receive touches or brush changes.
 */
package com.evlelor.paint.free.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class Paintwork extends View {
    private Bitmap bitmap;
    private Canvas canvas;
    private final Path path;
    private final Paint bitmapPaint;
    private float lastX;
    private float lastY;
    private Paint brushPaint;
    private int bgColor;
    private Context context;

    public Paintwork(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Background until setBrushColor replaces it; onDraw fills it beneath the bitmap.
        bgColor = 0xFFF10967;

        brushPaint = new Paint();
        brushPaint.setAntiAlias(true);
        brushPaint.setDither(true);
        brushPaint.setColor(Color.BLUE);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);

        // Brushes start embossed, with the same filter that case 0 of applyEffect sets.
        EmbossMaskFilter emboss = new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 6, 3.5f);
        brushPaint.setMaskFilter(emboss);

        // The bitmap matches the full display, not the view, and onSizeChanged does not resize it;
        // at 4 bytes per pixel a 1080 × 2340 display needs about 10 MB.
        int widthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
        int heightPixels = Resources.getSystem().getDisplayMetrics().heightPixels;
        bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        path = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    /**
     * Extends the current path towards the given point once it moved far enough.
     */
    private void touchMove(float x, float y) {
        // Moves under 4 pixels on both axes are dropped: from (100,100), a move to (102,103) is
        // ignored, while (105,101) gives dx 5 and extends the path.
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        if (dx >= 4 || dy >= 4) {
            // The last accepted point is the control and the midpoint is the end, which rounds
            // corners: from last (100,100), new (108,104) curves to (104,102), and the raw point
            // becomes the next control.
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
    }

    private void touchDown(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void touchUp() {
        // Closes the gap from the last midpoint to the last accepted point, then bakes the stroke
        // into the bitmap and resets the path so onDraw stops painting it as a live stroke.
        path.lineTo(lastX, lastY);
        canvas.drawPath(path, brushPaint);
        path.reset();
    }

    public float dpToPx(float dp) {

        DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
        // DIP scales by display density: at density 2.0, 20 dp gives 40 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public void releaseResources() {
        if (brushPaint != null) {
            brushPaint = null;
        }
        if (canvas != null) {
            canvas = null;
        }
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    public void applyEffect(byte which, float param) {
        // Cleared first so that leaving eraser mode does not keep the CLEAR transfer mode or a
        // lowered alpha.
        brushPaint.setXfermode(null);
        brushPaint.setAlpha(0xFF);

        // param is in dp; only the blur cases use the converted radius.
        float brushSize = dpToPx(param);

        //switch the brush type
        switch (which) {
            // Each case first clears the mask filter, path effect and shader so that effects do
            // not stack.
            case 0: // emboss
                brushPaint.setShader(null);
                brushPaint.setMaskFilter(null);
                brushPaint.setPathEffect(null);

                brushPaint.setMaskFilter(new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 6, 3.5f));
                break;
            case 1: // outer blur
                brushPaint.setMaskFilter(null);
                brushPaint.setPathEffect(null);
                brushPaint.setShader(null);

                brushPaint.setMaskFilter(new BlurMaskFilter(brushSize, BlurMaskFilter.Blur.OUTER));
                break;

            case 2: // solid blur
                brushPaint.setMaskFilter(null);
                brushPaint.setPathEffect(null);
                brushPaint.setShader(null);

                brushPaint.setMaskFilter(new BlurMaskFilter(brushSize, BlurMaskFilter.Blur.SOLID));
                break;

            case 3: // normal blur
                brushPaint.setMaskFilter(null);
                brushPaint.setPathEffect(null);
                brushPaint.setShader(null);

                brushPaint.setMaskFilter(new BlurMaskFilter(brushSize, BlurMaskFilter.Blur.NORMAL));
                break;

            case 4: // plain brush
                brushPaint.setMaskFilter(null);
                brushPaint.setPathEffect(null);
                brushPaint.setShader(null);

                brushPaint.setMaskFilter(new BlurMaskFilter(brushSize, BlurMaskFilter.Blur.INNER));
                brushPaint.setMaskFilter(null);
                break;

            case 5: // dashed line
                brushPaint.setMaskFilter(null);
                brushPaint.setPathEffect(null);
                brushPaint.setShader(null);

                // Dashes of 10 px drawn, then 100 px skipped, starting at phase 0.
                brushPaint.setPathEffect(new DashPathEffect(new float[]{10, 100}, 0));
                break;

            case 6: // gradient
                brushPaint.setMaskFilter(null);
                brushPaint.setPathEffect(null);
                brushPaint.setShader(null);

                // With null positions the three colors spread evenly along (0,0)–(100,70), and
                // MIRROR repeats the band back and forth beyond it.
                Shader shader = new LinearGradient(0, 0, 100, 70, new int[]{Color.RED, 0xFF000100, Color.BLUE,}, null, Shader.TileMode.MIRROR);
                brushPaint.setShader(shader);

                break;

            case 7: // eraser
                brushPaint.setMaskFilter(null);
                brushPaint.setPathEffect(null);
                brushPaint.setAlpha(0xFF);
                brushPaint.setColor(Color.TRANSPARENT);
                // CLEAR zeroes the bitmap pixels under the stroke, so the background color that
                // onDraw paints underneath shows through.
                brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                break;
            default:
                break;
        }
    }

    protected void setBrushColor(int bgroundColor, int fgroundColor) {
        brushPaint.setColor(fgroundColor);
        // Only the live path and future strokes take the new brush color; strokes already baked
        // into the bitmap keep theirs, while the background changes at the next redraw.
        bgColor = bgroundColor;
        invalidate();
    }

    /**
     * method used to clear canvas
     */
    protected void clearCanvas() {
        // A fresh transparent bitmap replaces the old one and is bound to the same canvas so later
        // strokes land on it; if the bitmap is missing or recycled, only the path is reset.
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
                int widthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
                int heightPixels = Resources.getSystem().getDisplayMetrics().heightPixels;
                bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
                canvas.setBitmap(bitmap);
            }
        }
        path.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This parameter is the view's canvas and hides the bitmap canvas field; drawing order is
        // background, then committed strokes, then the stroke in progress.
        if (bitmap != null) {
            if (canvas != null) {
                canvas.drawColor(bgColor);
                canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
                canvas.drawPath(path, brushPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        super.onSizeChanged(width, height, oldwidth, oldheight);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Returning true, even for ignored actions, keeps the gesture's move and up events
        // arriving; other actions such as cancel leave the path shown until the next down resets
        // it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    /**
     * size is in dp and is converted to pixels for the stroke width.
     */
    protected void setBrushWidth(int size) {
        brushPaint.setStrokeWidth(dpToPx(size));
    }
}
