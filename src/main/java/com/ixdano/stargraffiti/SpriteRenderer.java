/*
 * Draws bitmap resources onto a target canvas, with most positions given as fractions of a layout
 * area that is offset and scaled to pixels. Callers set the canvas, paint and resources with
 * setTarget and the area with setLayout before drawing. Draw methods obtain bitmaps lazily through
 * a per-resource cache that is emptied by recycling when decoding runs out of memory. A button
 * list maps touch points to button ids, and selecting a button starts a fading highlight that
 * drawPressFeedback paints.
 */
package com.ixdano.stargraffiti;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SpriteRenderer {
    /**
     * Holds UiButton entries whose positions and sizes are fractions of the layout area;
     * getPressedButton locks on this list while scanning it.
     */
    public ArrayList buttons = new ArrayList();
    /**
     * 按下的那个button
     */
    private UiButton pressedButton = null;
    /**
     * 按下的那个时间
     */
    private long pressStart = 0;

    /**
     * Set by setTarget; every draw method uses it and the paint without a null check.
     */
    private Canvas canvas = null;
    /**
     * 画笔
     */
    private Paint paint = null;

    private Resources resources = null;

    /**
     * x偏移量
     */
    private int offsetX = 0;
    /**
     * y偏移量
     */
    private int offsetY = 0;
    /**
     * 界面的宽度......
     */
    private int width = 0;

    private int height = 0;
    /**
     * Math.min(width, height) 的一个单位
     */
    private int unit = 0;

    private int spacing = 0;

    private int margin = 0;

    public String label = "";

    private boolean ready = false;

    private Bitmap[] bitmaps = new Bitmap[6];
    private String[] labels = new String[6];
    /**
     * Maps a boxed resource id to its decoded bitmap; entries may hold recycled bitmaps, which
     * loadBitmap replaces on the next request.
     */
    private HashMap bitmapCache = new HashMap();
    private Object lock = new Object();

    /**
     * Both rectangles are shared by every draw method and overwritten on each call.
     */
    private Rect srcRect = new Rect();

    private RectF dstRect = new RectF();

    /**
     * Written back onto the paint after drawRect; nothing in this class changes it from false.
     */
    private boolean antiAlias = false;

    /**
     * Returns the cached bitmap for resId, decoding it when absent or recycled. On
     * OutOfMemoryError it recycles every cached bitmap and retries once; a second failure
     * propagates to the caller.
     */
    private Bitmap loadBitmap(int resId) {
        Bitmap bitmap = null;
        if (bitmapCache.containsKey(Integer.valueOf(resId)))
            bitmap = (Bitmap) bitmapCache.get(Integer.valueOf(resId));
        if (bitmap != null && bitmap.isRecycled())
            bitmap = null;
        if (bitmap == null) {
            Log.i("getBmp", "Decorded :" + resId);
            try {
                bitmap = BitmapFactory.decodeResource(resources, resId);
            }
            catch (OutOfMemoryError err) {
                recycleBitmaps();
                bitmap = BitmapFactory.decodeResource(resources, resId);
            }
            bitmapCache.put(Integer.valueOf(resId), bitmap);
        }
        return bitmap;
    }

    public float getUnit() {
        return unit;
    }

    /**
     * When either factor is not 1, draws the source into a new bitmap of the scaled size and
     * recycles the source, so callers must use only the returned bitmap; a 100x50 bitmap at 1.5
     * and 2 becomes 150x100.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float scaleX, float scaleY) {
        if (scaleX != 1 || scaleY != 1) {
            Bitmap newBitmap = Bitmap.createBitmap(
                    (int) (bitmap.getWidth() * scaleX),
                    (int) (bitmap.getHeight() * scaleY), bitmap.getConfig());
            Matrix matrix = new Matrix();

            matrix.postScale(scaleX, scaleY);
            new Canvas(newBitmap).drawBitmap(bitmap, matrix, paint);
            bitmap.recycle();
            System.gc();
            bitmap = newBitmap;
        }
        return bitmap;
    }

    /**
     * Converts each button's fractional rectangle to pixels and returns the id of the first one
     * whose interior strictly contains the point, or null. With width 800 and offsetX 0, a button
     * at x 0.1 with width 0.2 spans 80 to 240, so x 80 itself misses.
     */
    public String getPressedButton(float x, float y) {
        synchronized (buttons) {
            String result = null;
            for (Iterator i = buttons.iterator(); i.hasNext();) {
                UiButton button = (UiButton) i.next();
                if (button.x * width + offsetX < x
                        && (button.x + button.width) * width + offsetX > x
                        && button.y * height + offsetY < y
                        && (button.y + button.height) * height + offsetY > y) {
                    result = button.id;
                    Log.i("getPressedBtnID", result);
                    return result;
                }
            }
            return result;
        }
    }

    /**
     * Draws num one glyph at a time from 59x59 cells at 60 times the glyph index, with index 10
     * placed between integer and fraction digits. Taking log10 of max(num, 1) gives values below 1
     * a single integer digit. For 12.5 with decimal 1: digitNum 2, displayNum 4, glyphs 1, 2, 10,
     * then (int)(12.5/0.1)%10 = 5.
     */
    public void drawNumber(float num, int decimal, float x, float y,
            float scale, int alpha) {
        float sunit = unit * scale;
        int digitNum = (int) Math.log10(Math.max(num, 1)) + 1;
        int displayNum = digitNum + (decimal > 0 ? decimal + 1 : 0);
        int displayDigit;
        for (int i = 0; i < displayNum; i++) {
            if (i == digitNum)
                displayDigit = 10;
            else {
                int j = i > digitNum ? i - 1 : i;
                displayDigit =
                        ((int) (num / Math.pow(10, digitNum - j - 1))) % 10;
            }
            // Position is a layout fraction but size is in pixels; each glyph advances 0.45 of the
            // scaled unit while being about one unit wide.
            drawRegion(R.drawable.num, 60 * displayDigit, 0, 59, 59, offsetX
                    + width * x + i * sunit * 0.45F, offsetY + height * y,
                    sunit - 1, sunit, alpha, true);
        }

    }

    /**
     * Stretches the whole bitmap over a rectangle given in layout fractions. The width and height
     * parameters shadow the fields, hence the explicit this on the fields.
     */
    public void drawStretched(int id, float left, float top, float width,
            float height, int alpha, boolean filter) {
        Bitmap bitmap = loadBitmap(id);
        if (bitmap != null) {
            paint.setFilterBitmap(filter);
            this.srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            this.dstRect.set(offsetX + this.width * left,
                    this.offsetY + this.height * top, this.width * (left + width)
                            + offsetX, this.offsetY + this.height
                            * (top + height));
            paint.setAlpha(alpha);
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            // Filtering is switched off after each draw so later draws start unfiltered.
            paint.setFilterBitmap(false);
        }
    }

    public void drawInteger(int num, float x, float y, float scale, int alpha) {
        drawNumber(num, 0, x, y, scale, alpha);
    }

    /**
     * Copies a pixel rectangle of the source bitmap to a destination in canvas pixels, with no
     * layout offset or scaling.
     */
    public void drawRegion(int id, int left, int top, int w, int h, float dx,
            float dy, float dw, float dh, int alpha, boolean filter) {
        Bitmap bitmap = loadBitmap(id);
        if (bitmap != null) {
            paint.setFilterBitmap(filter);
            this.srcRect.set(left, top, left + w, top + h);
            this.dstRect.set(dx, dy, dx + dw, dy + dh);
            paint.setAlpha(alpha);
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            paint.setFilterBitmap(false);
        }
    }

    /**
     * canvasWidth and canvasHeight are ignored; unit becomes the smaller side, so 480 by 800 gives
     * 480.
     */
    public void setLayout(int offsetX, int offsetY, int width, int height,
            int canvasWidth, int canvasHeight) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.height = height;
        this.width = width;
        this.unit = Math.min(width, height);
    }

    /**
     * Like drawStretched, but the destination is in canvas pixels.
     */
    public void drawRect(int id, int left, int top, int right, int bottom,
            int alpha, boolean filter) {
        Bitmap bitmap = loadBitmap(id);
        if (bitmap != null) {
            paint.setFilterBitmap(filter);
            this.srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            this.dstRect.set(left, top, right, bottom);
            paint.setAlpha(alpha);
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            paint.setAntiAlias(antiAlias);
            paint.setFilterBitmap(false);
        }
    }

    /**
     * Must run before any draw method.
     */
    public void setTarget(Canvas canvas, Paint paint, Resources resources) {

        this.canvas = canvas;
        this.paint = paint;
        this.resources = resources;
    }

    public void selectButton(String id) {
        for (Iterator i = buttons.iterator(); i.hasNext();) {
            UiButton button = (UiButton) i.next();
            // Ids are compared by reference, so only the same String instance matches, such as one
            // returned by getPressedButton; with no match the previous selection stays.
            if (button.id == id) {
                pressedButton = button;
                pressStart = System.currentTimeMillis();
                break;
            }
        }
    }

    /**
     * Recycles every cached bitmap but keeps the entries, which loadBitmap then treats as missing.
     */
    public void recycleBitmaps() {
        Log.i("clearAllBmp", "");
        for (Iterator i = bitmapCache.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            ((Bitmap) entry.getValue()).recycle();

        }
        System.gc();
    }

    public void drawPressFeedback() {
        if (pressedButton != null) {
            // Alpha falls from 255 by 0.512 per millisecond, so 250 ms gives 127 and it reaches 0
            // after about 498 ms; pressedButton stays set, and only the fade ends the highlight.
            int a =
                    (int) (255F - (System.currentTimeMillis() - pressStart) * 0.512F);
            if (a > 0) {
                drawStretched(R.drawable.btn_hit, pressedButton.x,
                        pressedButton.y, pressedButton.width, pressedButton.height, a,
                        false);
            }
        }
    }
}
