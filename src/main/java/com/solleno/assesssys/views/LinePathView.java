/*
 * Signature pad that keeps the drawing in an off-screen bitmap. Touch moves draw lines into
 * cacheCanvas, onDraw only copies that bitmap, and clear repaints it with backColor. save writes
 * it as a PNG under the app's files directory, optionally cropped to the ink. The first stroke
 * after creation or clear calls onHavePath, and clear calls onNotHavePath, so setTouchedCallBack
 * must come before any touch or clear. setBackColor must come before the first layout, since
 * onSizeChanged fills the new bitmap with that colour.
 */
package com.solleno.assesssys.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 签名板：手指划过的线画在背景色的位图上，可裁剪空白后保存为 PNG
 */
public class LinePathView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private float lastX, lastY;
    private int backColor;
    private boolean touched;
    private TouchedCallBack touchedCallBack;

    public LinePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change starts from a blank bitmap, so a drawing made before it is lost.
        cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);
        cacheCanvas.drawColor(backColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(cacheBitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only moves draw; DOWN and UP just record the point. A tap therefore leaves nothing, and
        // each stroke starts where its DOWN landed: DOWN at (40,40) then MOVE to (100,40) draws
        // one segment from x 40 to x 100.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            cacheCanvas.drawLine(lastX, lastY, x, y, paint);
            invalidate();
            if (!touched) {
                touched = true;
                touchedCallBack.onHavePath();
            }
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /**
     * 清空签名
     */
    public void clear() {
        cacheCanvas.drawColor(backColor);
        invalidate();
        touched = false;
        touchedCallBack.onNotHavePath();
    }

    /**
     * 保存签名到应用的文件目录，clearBlank 时裁去空白，四周留 blank 像素
     */
    public void save(String name, boolean clearBlank, int blank, Autograph autograph) throws IOException {
        Bitmap bitmap = clearBlank ? clearBlank(cacheBitmap, blank) : cacheBitmap;
        File file = new File(getContext().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Reached only once the stream has closed, so the file is complete; an IOException from
        // opening or writing skips onSuccess and goes to the caller.
        autograph.onSuccess(file.getAbsolutePath());
    }

    private Bitmap clearBlank(Bitmap bitmap, int blank) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Every pixel that is not exactly backColor counts as ink, including the
                // anti-aliased edges of strokes.
                if (pixels[y * width + x] != backColor) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // right stays -1 when no pixel differs, so an empty pad is saved whole instead of as a box
        // of negative size.
        if (right < 0) {
            return bitmap;
        }
        // Widen the box by blank on each side, clamped to the bitmap: ink from x 2 to 150 with
        // blank 5 gives left 0, right 155 and a width of 156.
        left = Math.max(0, left - blank);
        top = Math.max(0, top - blank);
        right = Math.min(width - 1, right + blank);
        bottom = Math.min(height - 1, bottom + blank);
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }

    public boolean getTouched() {
        return touched;
    }

    public void setTouchedCallBack(TouchedCallBack touchedCallBack) {
        this.touchedCallBack = touchedCallBack;
    }

    public int getBackColor() {
        return backColor;
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    public int getPaintWidth() {
        return (int) paint.getStrokeWidth();
    }

    public void setPaintWidth(int paintWidth) {
        paint.setStrokeWidth(paintWidth);
    }

    public int getPenColor() {
        return paint.getColor();
    }

    public void setPenColor(int penColor) {
        paint.setColor(penColor);
    }

    public interface Autograph {
        void onSuccess(String filePath);
    }

    public interface TouchedCallBack {
        void onHavePath();

        void onNotHavePath();
    }
}
