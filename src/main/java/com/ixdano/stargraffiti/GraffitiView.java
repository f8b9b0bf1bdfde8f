/*
 * Runs the star-drawing screen: a SurfaceView whose own render thread, in run(), advances timers
 * with updateFrame about 20 times a second and paints the background, toolbar, strokes and
 * overlays through drawFrame. Touch, key, sensor and menu callbacks arrive on the UI thread and
 * change the same fields under the holder lock. They drive a small mode machine (title, color
 * palette, loading, menu) through setMode, which runs leaveMode and then enterMode. Stroke and
 * widget state live in the shared static stampManager and guiManager, while drawBackground
 * rebuilds the background pixels on demand under backBitmapLock. Tool settings persist to the
 * default SharedPreferences per numbered slot, and slot 9999 holds the state saved on stop and
 * restored on start.
 */
package com.ixdano.stargraffiti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Random;

// This is where the main action happens
public class GraffitiView extends SurfaceView implements SurfaceHolder.Callback,
    View.OnLongClickListener, View.OnTouchListener, OnEventListener, DialogCallback, Runnable {

	/**
	 * Built in the constructor as a ToastHandler bound to this view; handler, by contrast, is a
	 * plain Handler created on the constructing thread, and the render thread uses it to post UI
	 * work.
	 */
	final Handler uiHandler;
	/**
	 * The current render thread. run() loops while this is non-null, so stopThread ends the loop
	 * by clearing it and startThread replaces it with a fresh Thread.
	 */
	private Thread thread;
    private Handler handler = null;
	/**
	 * Message queued by setToast and shown at the end of the next drawFrame; the empty string
	 * means nothing is pending.
	 */
	private String pendingToast = "";
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; startThread starts nothing while it
	 * is false.
	 */
	private boolean surfaceReady = false;

	/**
	 * -1 means not yet initialized. run() calls initialize and enters MODE_TITLE only while it is
	 * -1, so a restarted thread keeps the current mode and settings.
	 */
	private int mode = -1;
	/**
	 * Frames since the last setMode. It is also the divisor of the missed-frame percentage in the
	 * debug text and the source of the odd/even alpha flicker.
	 */
	private int frameCount = 0;
	/**
	 * Time since modeStart in whole twentieths of a second (see updateFrame); lastElapsed holds
	 * the previous frame's value so callers can take per-frame deltas.
	 */
	private float elapsedTicks = 0;
	private float lastElapsed = 0;
	private long modeStart = 0;

	/**
	 * avgLoadSum and loadSamples accumulate idle time over 20 frames; run() turns them into
	 * cpuLoadPercent.
	 */
	private int avgLoadSum = 0;
	private int loadSamples = 0;
	private long cpuLoadPercent = 0;
	/**
	 * Frames that left no more than minWait of the 50 ms budget, counted in run() and reset by
	 * each setMode.
	 */
	private int missedFrames = 0;
    private boolean japanese = Locale.getDefault().equals(Locale.JAPAN);
	
	/**
	 * Set through setSleep, which then posts KeepScreenOnRunnable to handler; leaving title mode
	 * sets it and entering title mode clears it.
	 */
	boolean sleeping = false;

	private boolean debugMode = false;
	/**
	 * Stroke fade level from 0 to 1. A load resets it to 0 and updateFrame raises it, and touches
	 * only draw or press buttons once it is exactly 1.0f.
	 */
	private float fade = 1.0f;

	/**
	 * Number of times the review dialog was answered, persisted as ReqReview; once it is non-zero
	 * the exit flow no longer offers the dialog.
	 */
	private int reviewPromptCount = 0;
	/**
	 * Launch counter persisted as LaunchCnt and incremented once in each initialize.
	 */
	private int launchCount = 0;

	/** 描画 */
	private static final int MODE_TITLE = 0;
	/**
	 * カラーパレット
	 */
	private static final int MODE_CPALETTE = 1;
	/**
	 * セーブ/ロード中
	 */
	private static final int MODE_LOADING = 2;
	/**
	 * メニュー
	 */
	private static final int MODE_MENU = 3;
	private float scale = 1.0f;
	/**
	 * Index into GraffitiEngine.palette for new strokes; drawCursor paints index 0 as a striped
	 * multi-color cursor.
	 */
	private byte colorIndex = 1;
	private int rotationIdx = 0;
	/**
	 * These indices are saved per slot by saveSettings, and loadSettings reads them back straight
	 * into table lookups, so stored values must lie within their tables.
	 */
	private int brightIndex = 0;
	private int starIntensityIndex = 2;
	private int clearBackIndex = 0;
	/**
	 * Time of the last stroke point; drawFrame lowers the sparkle value from 255 to 0 over the
	 * second that follows.
	 */
	private long lastDrawTime = 0;

	/**
	 * ボタンID
	 */
	private final static String[] buttonNames = { "Color", "Bright", "StarInt",
        "Speed", "Undo", "Menu" };
	/**
	 * メニューID
	 */
	private final static String[] menuNames = { "Clear", "Save", "Load",
        "Share", "Etc" };

	/**
	 * Last touch-down position, reused by onLongClick for its hit test.
	 */
	private float touchX = 0;
	private float touchY = 0;
	/**
	 * Previous accelerometer sample; onSensorChanged measures each event's change against it.
	 */
	private float accelX = 0;
	private float accelY = 0;
	private float accelZ = 0;

	/**
	 * Name of the button under the finger at touch-down, or null. onTouchUp acts only when the
	 * release lands on the same name, and onTouchMove draws only while this is null.
	 */
	private String pressedButton = null;
	private int titleTick = 0;
	/** ボタン効果音 **/
	private final static int[] buttonSe = { R.raw.btn1, R.raw.btn2, R.raw.btn3,
        R.raw.btn4, R.raw.btn5, R.raw.btn6, R.raw.btn7, R.raw.btn8,
        R.raw.btn9, R.raw.btn10 };
	/** 描画効果音 **/
	private final static int[] cursorSe = { R.raw.wc1, R.raw.wc2, R.raw.wc3,
        R.raw.wc4, R.raw.wc5 };
	
	private String userBackPath = null;
	/**
	 * zoomBackLast records the zoomBack value that the decoded userBack was loaded with, so
	 * loadUserBackground can tell when a slot asks for a different fit mode.
	 */
	private boolean zoomBackLast = true;
    private boolean zoomBack = true;
	
	/**
	 * Background brightness from 0 to 255. drawBackground darkens the image with black at alpha
	 * 255 - brightness, so the default 176 adds a black layer of alpha 79.
	 */
	int brightness = 176;
	
	/**
	 * Guards backBitmap and its rebuild, which both the render thread and UI-thread menu actions
	 * can trigger.
	 */
	private Object backBitmapLock = new Object();
	
	private Canvas cursorCanvas = null;
	/**
	 * Palette index currently painted into cursorBitmap; -1 forces the first drawCursor call to
	 * build it.
	 */
	private int cursorColorIndex = -1;
	/**
	 * Side length of the cursor bitmap in pixels, 12% of drawWidth, set in surfaceChanged.
	 */
	private int cursorSize = 0;
	/**
	 * Alpha for the toolbar and its overlays. A load drops it to 0x10 and updateFrame brings it
	 * back to 255.
	 */
	private int uiAlpha = 255;

	/**
	 * PERSISTENCE, STAR_COLORS, SPARKLE_DECAY, ROTATION and FALLOUT are all indexed by brightIndex,
	 * which cycles modulo PERSISTENCE.length, so all five must keep the same length.
	 */
	private static final float[] PERSISTENCE = { 0.00f, 0.00f, 0.47f, 0.47f, 0.50f, 0.50f };

	/**
	 * The drawFrame call for strokes takes STAR_COLORS, PERSISTENCE, SPARKLE_DECAY and ROTATION,
	 * while FALLOUT goes to stampManager.setDensity.
	 */
	private static final int[] STAR_COLORS = { 0, 0, 136, 136, 208, 208 };
	private static final float[] SPARKLE_DECAY = { 0.14f, 0.14f, 0.24f, 0.30f, 0.40f, 0.48f };
	private static final int[] ROTATION = { 4, 4, 3, 3, 2, 2 };
	private static final int[] FALLOUT = { 1500, 125, 180, 60, 180, 60 };
	/**
	 * OBJECT_COUNT, OBJECT_SIZE and OBJECT_DISTANCE are indexed by starIntensityIndex, which cycles
	 * modulo OBJECT_COUNT.length, so these three must stay the same length.
	 */
	private static final int[] OBJECT_COUNT = { 96, 64, 45, 35, 21 };
	/**
	 * OBJECT_SIZE becomes the brush weight, and OBJECT_DISTANCE multiplies ROTATION[brightIndex]
	 * in the stroke drawFrame call.
	 */
	private static final byte[] OBJECT_SIZE = { 11, 9, 7, 5, 3 };
	private static final int[] OBJECT_DISTANCE = { 5, 4, 3, 2, 1 };
	
	/**
	 * Indexed by clearBackIndex, which cycles over exactly this length.
	 */
	private static final int[] CLEAR_BACK_ALPHA = { 255, 168, 108, 64 };
	
	/**
	 * These fields are static, so every GraffitiView in the process shares one engine, renderer,
	 * Paint and set of bitmaps; the constructor adds each new view as an engine listener.
	 */
	private static final GraffitiEngine stampManager = new GraffitiEngine();
	private static final SpriteRenderer guiManager = new SpriteRenderer();
	private static final Random random = new Random();
	
	/**
	 * One Paint reused by every draw step. Each step sets the alpha, color, style and xfermode it
	 * needs, and steps that change the xfermode set it back to null afterwards.
	 */
	private static final Paint paint = new Paint();
	/**
	 * backBitmap is the surface-sized background, already fitted and darkened; defaultBack is the
	 * bundled image, decoded on demand and recycled after a rebuild that drew an image; userBack
	 * is a picked image that is kept across rebuilds.
	 */
	private static Bitmap backBitmap = null;
	private static Bitmap defaultBack = null;
	private static Bitmap userBack = null;
	
	/**
	 * paintBitmap is the cursor shape, decoded once; cursorBitmap is that shape tinted for
	 * cursorColorIndex at cursorSize.
	 */
	private static Bitmap paintBitmap = null;
	private static Bitmap cursorBitmap = null;
	
	/**
	 * SRC_IN keeps the destination's alpha and takes the source color, so a filled rectangle tints
	 * only the opaque pixels of the cursor shape.
	 */
	private static final PorterDuffXfermode xfermodeSrcInPorter = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

	private SurfaceHolder holder;

	/**
	 * Width over height. Below 1 is the portrait layout with the toolbar across the top; otherwise
	 * the toolbar runs down the left side.
	 */
	private float aspect = 1;
	
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	
	/**
	 * offsetX/offsetY and drawWidth/drawHeight describe the centered square against which button
	 * and text positions are measured.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	private int drawWidth = 0;
	private int drawHeight = 0;
	
	/**
	 * Layout rectangles in surface pixels, all recomputed by surfaceChanged.
	 */
	private Rect toolbarRect = new Rect();
	private Rect canvasRect = new Rect();
	private Rect colorPaletteRect = new Rect();
	private Rect menuRect = new Rect();
	/**
	 * 50 dp and 7 dp converted to pixels in surfaceChanged; in portrait they push the toolbar down
	 * from the top edge.
	 */
	private int topBarHeight = 0;
	private int statusPad = 0;
	
	private int drawColor = 0xffffffff;
	private int backColor = 0xff000000;
	
	/**
	 * Radius in pixels of the palette ring, derived from colorPaletteRect.
	 */
	private int colorRadius = 0;

	private SoundManager se = null; 

	private boolean isSound = true;
	
	/**
	 * Time of the last stroke sound; playCursorSe waits 1800 ms after it.
	 */
	private long lastCursorSe = 0;
	
	private int cursorSeIndex = 0;
	/**
	 * Scratch rectangles reused to avoid allocation. drawFrame and drawCursor are their users, and
	 * every path that reaches them holds the holder lock.
	 */
	private Rect srcRect = new Rect();
	private RectF dstRect = new RectF();

	/**
	 * Registers this view for its own touch, long-click and surface callbacks and as a
	 * stampManager listener; rendering waits for surfaceCreated.
	 */
	public GraffitiView(Context context) {
		super(context);
		this.setOnTouchListener(this);
		this.setOnLongClickListener(this);
		
		holder = getHolder();
		holder.addCallback(this);
		
		stampManager.addListener(this);
		
		se = new SoundManager(context);

		handler = new Handler();
		uiHandler = new ToastHandler(this);
	}

	/**
	 * Renders the canvas area into an offscreen ARGB bitmap, scales it, and writes a JPEG through
	 * AppUtils.saveBitmap, returning that call's result, or null if scaling fails. A persistent
	 * value of false writes into the temp subfolder. Holding the holder lock stops the render
	 * thread from using the shared Paint and engine in the meantime.
	 */
	private String saveImage(float scale, boolean persistent, int quality){
		synchronized (holder) {
			Bitmap bmpRender;
			try {
				// On out-of-memory the renderer's bitmaps are recycled and the allocation is tried
				// once more; a second failure propagates.
				bmpRender = Bitmap.createBitmap(canvasRect.width(), canvasRect.height(), Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				guiManager.recycleBitmaps();
				bmpRender = Bitmap.createBitmap(canvasRect.width(), canvasRect.height(), Bitmap.Config.ARGB_8888);
			}
			if(bmpRender != null){
				Bitmap bmpScaled = null;
				Canvas canvas = null;
				// Each pass lays the background at CLEAR_BACK_ALPHA, and sum tracks the built-up
				// opacity. At alpha 255 one pass gives 255.5 and stops. At 64 (about 0.251) the
				// sum goes 64.5, 112.8, 149.0 and so on, and passes 254 after about 16 frames.
				float alpha = CLEAR_BACK_ALPHA[clearBackIndex] / 255f;
				float sum = 0;
				canvas = new Canvas(bmpRender);
				// 半透明の背景が十分に重なるまで描画を繰り返す
				while(sum < 254) {
					sum  = sum * (1f - alpha) + 255f * alpha + 0.5f;
					// Clear mode shifts the strokes so the canvas area lands at the bitmap origin,
					// and skips the toolbar, cursor and sparkle.
					drawFrame(canvas, true);
				}
				// A scale of 1 keeps full size; saveImageForShare passes a value that caps the
				// long side at 1024 px.
				bmpScaled = guiManager.scaleBitmap(bmpRender, scale, scale);
				if(bmpScaled == null){
					return null;
				}
				String str = AppUtils.saveBitmap(bmpScaled, getImageDir(!persistent), Bitmap.CompressFormat.JPEG, quality, getContext(), persistent);
				bmpScaled.recycle();
				System.gc();
				return str;
			}
			return null;
		}
	}
	/**
	 * Paints one frame. With clear false it draws the whole screen; with clear true, used for
	 * saving, it draws only the canvas area moved to the origin. Callers hold the holder lock, and
	 * backBitmapLock is taken as well so a background rebuild cannot replace backBitmap partway
	 * through a draw.
	 */
	private void drawFrame(Canvas canvas, boolean clear){
        // 再描画
        stampManager.setCanvas(canvas, paint);
        guiManager.setTarget(canvas, paint, getContext().getResources());
        
        synchronized (backBitmapLock) {
        	// 背景描画
            drawBackground(false);
        	if(backBitmap != null && !backBitmap.isRecycled()){
        		if(!clear){
					// toolbar背景描画
        			paint.setAlpha(255);
        			int padding;
	            	// In portrait the source strip is extended upward by the status and top-bar
	            	// padding, so the background above the toolbar is repainted too.
	            	if(aspect < 1){
	            		padding = statusPad + topBarHeight;
	            	} else {
	            		padding = 0;
	            	}
	            	srcRect.set(toolbarRect.left, toolbarRect.top - padding, toolbarRect.right - toolbarRect.left, toolbarRect.bottom);
	            	dstRect.set(toolbarRect.left, toolbarRect.top - padding, toolbarRect.right, toolbarRect.bottom);
	            	canvas.drawBitmap(backBitmap, srcRect, dstRect, paint);
        		}
            	// 描画領域背景描画
            	if(mode == MODE_CPALETTE){
            		// Outside the palette, CLEAR_BACK_ALPHA below 255 lays the background
            		// translucently over what the canvas already holds; the palette uses full
            		// opacity instead.
            		paint.setAlpha(0xff);
            	} else {
            		paint.setAlpha(CLEAR_BACK_ALPHA[clearBackIndex]);
            	}
            	int w = backBitmap.getWidth();
	        	srcRect.set(canvasRect.left, canvasRect.top, w, canvasRect.bottom);
	        	// In clear mode the canvas area moves to the bitmap origin, matching the camera
	        	// offset applied to the strokes below.
	        	if(!clear) {
	        		dstRect.set(canvasRect.left, canvasRect.top, w, canvasRect.bottom);
	        	} else {
	        		dstRect.set(0, 0, w - canvasRect.left, canvasRect.bottom - canvasRect.top);
	        	}
            	canvas.drawBitmap(backBitmap,  srcRect, dstRect, paint);
        	}

        	paint.setColor(drawColor);
			if(debugMode){
				paint.setTextSize(drawHeight *0.03f);
				// missedFrames and frameCount both restart in setMode, so the percentage covers
				// the current mode only.
				canvas.drawText("CPU:" + cpuLoadPercent + "%"
						+ " BadFrame:" + String.format("%d(%5.3f%%)", missedFrames, missedFrames * 100f / frameCount), offsetX, offsetY + drawHeight - 2 , paint);
				canvas.drawText(stampManager.debugText, offsetX, offsetY + drawHeight * 0.03f, paint);
			}

            guiManager.drawPressFeedback();
            long now = System.currentTimeMillis();
			// All four modes share one branch; the palette, loading and menu overlays are added at
			// its end according to mode.
			switch (mode) {
			case MODE_TITLE:
			case MODE_CPALETTE:
			case MODE_LOADING:
			case MODE_MENU:
                float cursorX;
                float cursorY;
				// The color cursor sits near the start of the toolbar, offset by 6.3% and 4.12% of
				// the toolbar's length, with the two axes swapped between orientations.
				if (aspect < 1) {
					cursorX = (float) toolbarRect.left + (float) toolbarRect.width() * 0.063f;
					cursorY = (float) toolbarRect.top + (float) toolbarRect.width() * 0.0412f;
				} else {
					cursorX = (float) toolbarRect.left + (float) toolbarRect.height() * 0.0412f;
					cursorY = (float) toolbarRect.top + (float) toolbarRect.height() * 0.063f;
				}
                // Odd frames draw at 90% of uiAlpha, giving a flicker at half the frame rate; the
                // palette divides the alpha by 3 to dim the toolbar behind it.
                int alpha = (int) (uiAlpha * (frameCount % 2 == 0 ? 1f : 0.9f));
				if (!clear) {
					if (mode == MODE_CPALETTE) {
						alpha /= 3;
					}
					if (aspect < 1) {
						guiManager.drawRect(R.drawable.btn, toolbarRect.left, toolbarRect.top,
								toolbarRect.right, toolbarRect.bottom, alpha, true);
					} else {
						guiManager.drawRect(R.drawable.btn_v, toolbarRect.left, toolbarRect.top,
								toolbarRect.right, toolbarRect.bottom, alpha, true);
					}
					drawCursor(colorIndex);
					paint.setAlpha(alpha);
					canvas.drawBitmap(cursorBitmap, cursorX, cursorY, paint);
					if (aspect < 1) {
                        // Converts the toolbar's position into guiManager units, so the three
                        // digits stay on the toolbar whatever the screen's height-to-width ratio.
                        final float yCorrect = ((float) surfaceHeight / surfaceWidth - 1) / 2f - toolbarRect.top / guiManager.getUnit();
						final float scale = 0.060f;
						// The digits show brightIndex, starIntensityIndex and clearBackIndex over
						// their toolbar buttons.
						guiManager.drawInteger(brightIndex, 0.275f, 0.035f - yCorrect, scale, alpha);
						guiManager.drawInteger(starIntensityIndex, 0.425f, 0.035f - yCorrect, scale, alpha);
						guiManager.drawInteger(clearBackIndex, 0.580f, 0.035f - yCorrect, scale, alpha);
					} else {
                        final float xCorrect = ((float) surfaceWidth / surfaceHeight - 1) / 2;
						final float scale = 0.060f;
						guiManager.drawInteger(brightIndex, 0.105f - xCorrect, 0.210f, scale, alpha);
						guiManager.drawInteger(starIntensityIndex, 0.105f - xCorrect, 0.360f, scale, alpha);
						guiManager.drawInteger(clearBackIndex, 0.105f - xCorrect, 0.510f, scale, alpha);
					}
				}
				// Engine parameters are set again each frame from the current tool indices before
				// the strokes are drawn.
				stampManager.setRotation(0);
				stampManager.setScale(1.0f);
				stampManager.setDensity(FALLOUT[brightIndex]);
				stampManager.setBrushWeight(OBJECT_SIZE[starIntensityIndex]);
				// The camera is zero on screen. Offscreen it is minus the canvas origin, so
				// strokes recorded in screen pixels land at the bitmap origin.
				int cameraX = 0;
				int cameraY = 0;
				if(!clear){
					cameraX = 0;
					cameraY = 0;
	            } else {
					cameraX = -canvasRect.left;
					cameraY = -canvasRect.top;
	            }
				// 流れ星描画
				stampManager.drawFrame(OBJECT_COUNT[starIntensityIndex], ROTATION[brightIndex] * OBJECT_DISTANCE[starIntensityIndex], STAR_COLORS[brightIndex], PERSISTENCE[brightIndex], 1f, fade, scale, SPARKLE_DECAY[brightIndex], clearBackIndex, cameraX, cameraY, true);
				if(!clear){
					// キラキラ描画
					int dt = 255 - (int) ((now - lastDrawTime) / 1000f * 255f);
					// The sparkle value falls linearly after the last stroke point: 500 ms later
					// it is 255 - 127 = 128, after one second it is 0, and after that it is
					// negative.
					stampManager.drawSparkle(dt);
					if(debugMode){
						paint.setTextSize(drawHeight *0.03f);
					}
				}
				if(mode == MODE_CPALETTE){
	        		// カラーパレット
					int t =  frameCount % 2;
					// Palette entries switch between alpha 235 and 255 on alternate frames.
					int paletteAlpha = 20 * t + 235;
					paint.setAlpha(paletteAlpha);
					// The ring radius varies by ±1% with elapsedTicks.
					final float maxSize = 1.0f + FloatMath.sin(elapsedTicks / 8.0f) * 0.01f;
					final float rad = colorRadius * maxSize;
					for(int i = 0; i < GraffitiEngine.palette.length; i++){
						final float lim = 0.15f;
						// Entry i starts moving 0.15 × i ticks after the mode begins and takes 5
						// ticks (a quarter second) to fly from the toolbar cursor to its place on
						// the ring; squaring t1 eases the start. Entry 0 sits at angle 0, right of
						// the center, which matches the angle-to-index mapping in onTouchUp.
						float t1 = (elapsedTicks - i * lim) / 5.0f;
						if(t1 < 0) continue;
						t1 = Math.min(1, t1);
						t1 = t1 * t1;
						final float rad1 = 6.283184f * i / GraffitiEngine.palette.length;
						// Half of cursorSize is subtracted because drawBitmap positions the
						// top-left corner, which puts the bitmap's center on the ring.
						float x = ((colorPaletteRect.left + colorPaletteRect.right) / 2.0f) - cursorSize * 0.5f + FloatMath.cos(rad1) * rad;
						float y = ((colorPaletteRect.top + colorPaletteRect.bottom) / 2.0f) - cursorSize * 0.5f + FloatMath.sin(rad1) * rad;

						drawCursor(i);
						canvas.drawBitmap(cursorBitmap, x * t1 + (1.0f - t1) * cursorX, y * t1 + (1.0f - t1) * cursorY, paint);
					}
				}
	        	if(mode == MODE_LOADING){
	        		// ロード/セーブ進捗
	        		float x = (colorPaletteRect.left + colorPaletteRect.right) / 2.0f;
	        		float y = (colorPaletteRect.top + colorPaletteRect.bottom) / 2.0f;
					paint.setTextSize(drawHeight * 0.02f);
					paint.setStyle(Paint.Style.FILL);

	        		// The engine's getProgress value is printed as a percentage near the spinner's
	        		// center.
	        		canvas.drawText(stampManager.getProgress() + "%", x - cursorSize * 0.3f, y - cursorSize * 0.1f, paint);
					paint.setXfermode(stampManager.getBlendMode());
					stampManager.setColorIndex(0);
            		for(int i = 0; i < 6; i++){
            			// The spinner angle advances one radian every 157.1 ms, a full turn in
            			// about 987 ms, and the six brushes trail one another by 0.628 rad. Taking
            			// now modulo 86400 keeps the value small enough for float precision.
            			float rad1 = now % 86400L / 157.1f - i * 0.628f;
						float x1 = x + FloatMath.cos(rad1) * cursorSize;
						float y1 = y + FloatMath.sin(rad1) * cursorSize;
						stampManager.drawBrush(i, x1, y1, 0xff, 0xffffffff, Anchor.CENTER);
						Log.i("", "" + (x1) + "," + (y1) + "," + rad1 );
					}
					paint.setXfermode(null);
	        	}

				// The menu panel is drawn last, at the same alpha as the toolbar.
				if (mode == MODE_MENU) {
					guiManager.drawRect(
							aspect < 1 ? R.drawable.btn_menu
									: R.drawable.btn_menu_v, menuRect.left,
							menuRect.top, menuRect.right, menuRect.bottom,
							alpha, true);
				}
				break;
        	}
        }

		// Shows a message queued by setToast on whichever thread called it, during the next
		// rendered frame, then clears the field.
		if(pendingToast.length() > 0) {
			showToast(pendingToast);
			pendingToast = "";
		}
	}
    /**
     * Rebuilds guiManager's button list in units of the centered square: six toolbar buttons 0.15
     * apart along the toolbar, then, when menu is true, five menu buttons 0.16 apart across it.
     * onTouchUp compares these names. With a 1080x1920 surface at density 3, top = (171 - 420) /
     * 1080 + 0.04 ≈ -0.19, which is negative because the toolbar lies above the square.
     */
    private void rebuildButtons(boolean menu) {
		guiManager.buttons.clear();

        final float paddingX;
        final float paddingY;
		if(aspect < 1) {
            paddingX = 0.065f;
            paddingY = 0.040f;
		} else {
            paddingX = 0.040f;
            paddingY = 0.065f;
		}

		float left = (float)(toolbarRect.left - offsetX) / drawWidth + paddingX;
		float top = (float)(toolbarRect.top - offsetY) / drawHeight + paddingY;
		float dx = 0;
		float dy = 0;
        // ボタン(ツールバーに沿って並べる)
        for (int i = 0; i < buttonNames.length; i++) {
			if(aspect < 1) {
				dx = i * 0.15f;
			} else {
				dy = i * 0.15f;
			}
			UiButton b = new UiButton(buttonNames[i], "", left + dx, top + dy, 0.12f, 0.12f, false);
			guiManager.buttons.add(b);
        }
        if(menu) {
			left = (float)(menuRect.left - offsetX) / drawWidth + (aspect < 1 ? 0.0375f : 0.035f);
			top = (float)(menuRect.top - offsetY) / drawHeight + (aspect < 1 ? 0.0312f : 0.0325f);
			dx = 0;
			dy = 0;
			// メニューはツールバーと直交する向きに並べる
        	for(int i = 0; i < menuNames.length; i++) {
				if(aspect < 1) {
					dy = i * 0.16f;
				} else {
					dx = i * 0.16f;
				}
				UiButton b = new UiButton(menuNames[i], "", left + dx, top + dy, 0.12f, 0.12f, false);
				guiManager.buttons.add(b);
			}
		}
	}

	/**
	 * Logs the message and hands it to SendMessageRunnable on a fresh thread rather than the
	 * render thread.
	 */
	private void showToast(String message){
		Log.i("", "ShowToast : " + message);

		new Thread(new SendMessageRunnable(this, message)).start();

	}
	/**
	 * Rebuilds backBitmap when forced or when it is missing, recycled or not surface-sized, and
	 * does nothing before the surface has a size. It uses userBack if one is set, otherwise it
	 * decodes the bundled image; it then fills with backColor, fits the image, and darkens it by
	 * brightness.
	 */
	void drawBackground(boolean force) {
		if ((force || backBitmap == null || backBitmap.isRecycled()
				|| backBitmap.getWidth() != surfaceWidth || backBitmap.getHeight() != surfaceHeight)
				&& surfaceWidth != 0 && surfaceHeight != 0) {
			synchronized (backBitmapLock) {
				Log.d("drawBack", "Start!");
				// 背景位置合わせ及び画像のリサイズ
				paint.setAntiAlias(false);
				
				// 画像を読み込む
				Bitmap bmp = null;
				if(userBack == null) {
					if(defaultBack == null || defaultBack.isRecycled()) {
						// Portrait and square surfaces use the vertical artwork.
						int bmpId = surfaceWidth <= surfaceHeight ? R.drawable.back_v : R.drawable.back;
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// inScaled false keeps the resource's pixel size without density scaling,
						// so the fit math below works on real dimensions.
						opts.inScaled = false;
						try {
							defaultBack = BitmapFactory.decodeResource(getContext().getResources(), bmpId, opts);
						} catch (OutOfMemoryError e) {
							guiManager.recycleBitmaps();
							int bmpIdSmall = surfaceWidth <= surfaceHeight ? R.drawable.back_v_small : R.drawable.back_small;
							try {
								defaultBack = BitmapFactory.decodeResource(getContext().getResources(), bmpIdSmall, opts);
							} catch (OutOfMemoryError e2) {
								defaultBack = null;
								System.gc();
								Log.i("drawBack", "Can't draw the background due to out of memory!");
								// Both decodes failed: the background becomes a plain backColor
								// fill and a message is posted to handler.
								handler.post(new OutOfMemoryToastRunnable(this));
							}
						}
					}
					bmp = defaultBack;
				} else {
					bmp = userBack;
				}
				
				// 背景ビットマップ作成
				if(backBitmap == null || backBitmap.isRecycled()
						|| backBitmap.getWidth() != surfaceWidth || backBitmap.getHeight() != surfaceHeight){
					Log.i("drawBack", "Create bmpBack");
					if(backBitmap != null) {
						backBitmap.recycle();
						backBitmap = null;
						System.gc();
					}
					// RGB_565 uses half the memory of ARGB_8888, and the background needs no
					// alpha.
					backBitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.RGB_565);
				}
				
				Canvas backCanvas = new Canvas(backBitmap);
				
				paint.setAlpha(0xff);
				paint.setColor(backColor);
				paint.setStyle(Paint.Style.FILL);
				paint.setXfermode(null);
				backCanvas.drawRect(0, 0, surfaceWidth, surfaceHeight, paint);
				
				if(bmp != null && !bmp.isRecycled()) {
					// p and p2 are the image and surface aspect ratios; comparing them decides
					// which side the image is fitted to.
					float p = (float)bmp.getWidth() / (float)bmp.getHeight();
					float p2 = (float)surfaceWidth / (float)surfaceHeight;
					Log.i("drawBack", "bmp:" + bmp.getWidth() + "," + bmp.getHeight() + "(" + p + ")"
							+ ", back:" + surfaceWidth + "," + surfaceHeight + "(" + p2 + ")");
					
					Rect rectSrc, rectDst;
					// A user image with zoom off is letterboxed whole. Example: a 1600x900 image
					// (p 1.78) on a 1080x1920 surface gives h = 1080 / 1.78 = 607, drawn from y
					// 656 to 1263 with backColor above and below.
					if(userBack != null && !zoomBack){
						if(p > p2) {
							int h = (int)((float)surfaceWidth / p);
							rectSrc = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
							rectDst = new Rect(0, (surfaceHeight - h) / 2, surfaceWidth, (surfaceHeight + h) / 2);
						} else {
							int w = (int)((float)surfaceHeight * p);
							rectSrc = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
							rectDst = new Rect((surfaceWidth - w) / 2, 0, (surfaceWidth + w) / 2, surfaceHeight);
						}
					} else {
						// Zoom mode, and the bundled image in every case, crops the source to the
						// surface ratio and stretches it to fill. The same 1600x900 image on
						// 1080x1920 gives w = 900 × 0.5625 = 506 and cut = 547, so columns 547 to
						// 1053 are kept.
						if(p > p2) {
							int w = (int)((float)bmp.getHeight() * p2);
							int cut = (bmp.getWidth() - w) / 2;
							rectSrc = new Rect(cut, 0, cut + w, bmp.getHeight());
							rectDst = new Rect(0, 0, surfaceWidth, surfaceHeight);
						} else {
							int h = (int)((float)bmp.getWidth() / p2);
							int cut = (bmp.getHeight() - h) / 2;
							rectSrc = new Rect(0, cut, bmp.getWidth(), cut + h);
							rectDst = new Rect(0, 0, surfaceWidth, surfaceHeight);
						}
					}
					Log.i("drawBack", "src:" + rectSrc.left + "," + rectSrc.top + "," + rectSrc.right + "," + rectSrc.bottom
							+ " dst:" + rectDst.left + "," + rectDst.top + "," + rectDst.right + "," + rectDst.bottom);
					paint.setFilterBitmap(true);
					backCanvas.drawBitmap(bmp, rectSrc, rectDst, paint);
					paint.setFilterBitmap(false);
					// A full-surface black rectangle with alpha 255 - brightness dims the image;
					// at 255 this step is skipped.
					if(brightness < 255) {
						paint.setARGB(255 - brightness, 0, 0, 0);
						backCanvas.drawRect(0, 0, surfaceWidth, surfaceHeight, paint);
					}
					
					// Once the bundled image is in backBitmap it is recycled, and the next rebuild
					// without a user image decodes it again.
					if(defaultBack != null) {
                        defaultBack.recycle();
                        defaultBack = null;
						System.gc();
                    }
				}
			}
		}
	}
	
	/**
	 * 画像保存先取得
	 * @param temp
	 * @return
	 */
	private String getImageDir(boolean temp) {
		// External storage root plus the app name; with temp a subfolder is added, which
		// clearTempImages deletes.
		return Environment.getExternalStorageDirectory().getPath() + "/" + getContext().getString(R.string.app_name) + (temp ? "/temp" : "");
	}
	
	/**
	 * モード変更
	 * @param newMode
	 */
	private void setMode(int newMode) {
		// Under the holder lock the render thread never sees a half-switched mode: the old mode's
		// leaveMode runs, counters and timers reset, and then the new mode's enterMode runs.
		synchronized (holder) {
			Log.i("changeMode", "" + newMode);
			leaveMode();

			mode = newMode;

			frameCount = 0;
			elapsedTicks = 0;
			modeStart = System.currentTimeMillis();

			missedFrames = 0;

			enterMode();
		}
	}

	/**
	 * カーソル描画
	 * @param code
	 */
	private void drawCursor(int code) {
        // カーソルビットマップ作成
        if(cursorBitmap == null || cursorBitmap.isRecycled() || cursorColorIndex != code){
        	// The cursor shape is decoded once and reused; on out-of-memory the renderer's bitmaps
        	// are freed and the decode is tried once more.
        	if(paintBitmap == null || paintBitmap.isRecycled()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = false;
	    		try {
	    			paintBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.btn_paint, opts);
				} catch (OutOfMemoryError e) {
					guiManager.recycleBitmaps();
					paintBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.btn_paint, opts);
				}
        	}
    		if(paintBitmap != null){
	    		paint.setStyle(Paint.Style.FILL);
	    		paint.setAlpha(255);
	    		paint.setAntiAlias(false);
	    		// An existing cursor bitmap is cleared and repainted in place and is only
	    		// allocated when missing; surfaceChanged drops it, so the next call rebuilds it at
	    		// the new cursorSize.
	    		if(cursorBitmap != null && !cursorBitmap.isRecycled()) {
	    			cursorCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
	    		} else {
	    			cursorBitmap = Bitmap.createBitmap(cursorSize, cursorSize, Bitmap.Config.ARGB_8888);
	    			cursorCanvas = new Canvas(cursorBitmap);
	    		}
	    		
	    		srcRect.set(0, 0, paintBitmap.getWidth(), paintBitmap.getHeight());
	    		dstRect.set(0, 0, cursorBitmap.getWidth(), cursorBitmap.getHeight());
	    		cursorCanvas.drawBitmap(paintBitmap, srcRect, dstRect, paint);
	    		
	    		// With SRC_IN, the rectangles below paint only where the cursor shape is opaque.
	    		paint.setXfermode(xfermodeSrcInPorter);
	    		
	    		// Code 0 has no single color: the cursor is split into horizontal stripes of
	    		// palette entries 1 to length-2, each about height / (length-2) pixels tall.
	    		if(code == 0){
	    			// 虹っぽい色
	    			for(int i = 0; i < GraffitiEngine.palette.length - 2; i++){
	    				int h = (int) ((float) cursorBitmap.getHeight() / (GraffitiEngine.palette.length - 2));
	    				dstRect.set(0, h * i, cursorBitmap.getWidth(), h + h * i);
	    				paint.setARGB(255, GraffitiEngine.palette[i + 1][0], GraffitiEngine.palette[i + 1][1], GraffitiEngine.palette[i + 1][2] );
	    				cursorCanvas.drawRect(dstRect, paint);
	    			}
	    		} else {
		    		dstRect.set(0, 0, cursorBitmap.getWidth(), cursorBitmap.getHeight());
    				paint.setARGB(255, GraffitiEngine.palette[code][0], GraffitiEngine.palette[code][1], GraffitiEngine.palette[code][2] );
		    		cursorCanvas.drawRect(dstRect, paint);
	    		}
	    		paint.setXfermode(null);
    		}
	        // Set even when the shape could not be decoded, so later calls with the same code skip
	        // the rebuild.
	        cursorColorIndex = code;
		}
	}
	
	/**
	 * モード終了
	 */
	private void leaveMode() {
		// Only title mode has exit work: leaving it sets sleeping.
		switch (mode) {
		case MODE_TITLE:
			setSleep(true);
			break;
		}
	}

	/**
	 * Start-up work run once from the render thread: restore global preferences and the slot-9999
	 * tool state written by stopThread, count the launch, then clear the renderer's bitmaps and
	 * reset the engine.
	 */
	private void initialize() {
		loadPreferences();
		loadSettings(9999);
		launchCount++;
		guiManager.recycleBitmaps();
		stampManager.reset();
		
	}
	
	/**
	 * モード遷移
	 */
	private void enterMode() {
		switch (mode) {
		case MODE_TITLE:
			// Title mode shows only the toolbar buttons. lastCursorSe is moved back by 1400 ms so
			// playCursorSe can first sound 400 ms after entry.
			rebuildButtons(false);
			setSleep(false);
			titleTick = 0;

			lastCursorSe = System.currentTimeMillis() - 1800 + 400;
			break;

		case MODE_MENU:
			// Menu mode adds the five menu buttons after the toolbar ones.
			rebuildButtons(true);
			break;
		}
	}
	
	/**
	 * フレーム更新
	 */
	private void updateFrame() {
		// Called once per frame from run(), before drawing, under the holder lock.
		synchronized (holder) {
			switch (mode) {
			case MODE_TITLE:
				// While strokes fade in after a load, fade rises by 1/getCount() per frame and
				// stroke sounds play; a count of 0 makes the step infinite, so fade clamps at
				// once.
				fade += 1f / stampManager.getCount();
				if(fade > 1f){
					fade = 1f;
					// Once fade is full the UI fades in by 8 alpha per elapsed tick; at one tick
					// per frame, 0x10 reaches 255 in 30 frames.
					uiAlpha += Math.max(8.0f * (elapsedTicks - lastElapsed), 0);
					if (uiAlpha > 255)
						uiAlpha = 255;
				} else {
					playCursorSe();
				}
				// Skipped on the first frame after setMode, when lastElapsed is 0; otherwise
				// intensity drops by 0.007 per tick, and the min keeps the argument at or below 0.
				if (lastElapsed > 0) {
					float dt = (elapsedTicks - lastElapsed);
					float staticSparkle = 0.007f;
					stampManager.addIntensity(Math.min(-staticSparkle * dt, 0));
				}
				break;
			}
			frameCount++;
			lastElapsed = elapsedTicks;
			// Integer division by 50 ms gives 20 ticks a second, so 1230 ms after modeStart
			// elapsedTicks is 24.
			elapsedTicks = (System.currentTimeMillis() - modeStart) / (1000 / 20);
		}
	}

	/**
	 * 描画効果音(一定間隔で順番に鳴らす)
	 */
	private void playCursorSe() {
		// Plays the five cursorSe clips in turn, at most one every 1800 ms.
		if(System.currentTimeMillis() > lastCursorSe + 1800){
			se.playSe(cursorSe[cursorSeIndex % cursorSe.length]);
			cursorSeIndex++;
			lastCursorSe = System.currentTimeMillis();
		}
	}
	
	/**
	 * A seek bar over 0–255 starting at the current brightness; both listeners receive this view,
	 * and the confirm listener also receives the seek bar.
	 */
	private void showBrightnessDialog(){
		SeekBar seek = new SeekBar(getContext());
		seek.setMax(255);
		seek.setProgress(brightness);
		seek.setOnSeekBarChangeListener(new SeekBarListener(this));
		new AlertDialog.Builder(getContext())
		.setTitle(getContext().getString(R.string.change_back_brightness)).setView(seek)
		.setPositiveButton(getContext().getString(R.string.ok), new SeekBarConfirmListener(this, seek))
		.setNegativeButton(getContext().getString(R.string.cancel), new NoOpClickListener(this)).show();
	}
	
	private String saveImageForShare() {
		// Scales the canvas so its long side is at most 1024 px, never enlarging it; a 1533 px
		// tall portrait canvas gives 1024 / 1533 ≈ 0.668. The file goes to the temp folder at JPEG
		// quality 90.
		return saveImage(aspect < 1 ? Math.min(1f, 1024f / (float)canvasRect.height()) : Math.min(1f, 1024f / (float)canvasRect.width()), false, 90);
	}
	/**
	 * Saves a share image, then shows a non-cancelable text dialog prefilled with the app title
	 * and store link. The positive listener is attached after show() because a Builder listener
	 * would dismiss the dialog on every press, and PostClickListener receives the dialog so it can
	 * decide when to close it.
	 */
	private void postToTwitter() {
		String path = saveImageForShare();
		if(path == null) {
			Toast.makeText(getContext(), getContext().getString(R.string.save_image_failed), Toast.LENGTH_SHORT).show();
		} else {
			EditText edit = new EditText(getContext());
			edit.setLines(6);
			edit.setText( "\n[" + getContext().getString(R.string.title_activity_main) + "] " + getContext().getString(R.string.googleplay_url));
			
			AlertDialog dlg = new AlertDialog.Builder(getContext())
			.setCancelable(false)
			.setTitle(getContext().getString(R.string.input_tweet))
			.setView(edit)
			.setPositiveButton(getContext().getString(R.string.ok), null)
			.setNegativeButton(getContext().getString(R.string.cancel), new NoOpClickListener(this)).show();
			
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PostClickListener(this, edit, dlg, path));
		}
	}
	
	private void postToLine() {
		String path = saveImageForShare();
		if(path == null) {
			Toast.makeText(getContext(), getContext().getString(R.string.save_image_failed), Toast.LENGTH_SHORT).show();
		}  else {
			Uri uri;
			// Builds a view intent on a custom URI scheme with the saved file path appended and
			// starts it from the hosting activity.
			uri = Uri.parse("line://msg/image" + path);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			((MainActivity)getContext()).startActivity(i);
		}
	}
	
	/**
	 * Shares the saved JPEG through ACTION_SEND as a file URI stream, with the same text in
	 * EXTRA_TEXT and in an sms_body extra for messaging apps that read that key.
	 */
	private void sendByMail() {
		String path = saveImageForShare();
		if(path == null) {
			Toast.makeText(getContext(), getContext().getString(R.string.save_image_failed), Toast.LENGTH_SHORT).show();
		}  else {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_SEND);
			i.setType("image/jpeg");
			Uri mediaUri = Uri.fromFile(new File(path));
            i.putExtra(Intent.EXTRA_STREAM, mediaUri);
            
            // 本文の設定
            String text = "\n[" + getContext().getString(R.string.app_name) + "]\n";
            text += getContext().getString(R.string.googleplay_url);
            i.putExtra(Intent.EXTRA_TEXT, text);
            // SMS 用の設定
            i.putExtra("sms_body", text);

            ((MainActivity)getContext()).startActivity(i);
		}
	}
	
	/**
	 * Saves at full size and quality 100 into the persistent image folder; the toast reports the
	 * outcome.
	 */
	private void saveToGallery() {
		if(saveImage(1, true, 100) == null) {
			Toast.makeText(getContext(), getContext().getString(R.string.save_image_failed), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getContext(), getContext().getString(R.string.image_saved), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * sleeping is updated before KeepScreenOnRunnable is posted to handler.
	 */
	private void setSleep(boolean sleep){
		sleeping = sleep;
		handler.post(new KeepScreenOnRunnable(this));
	}
	
	/**
	 * Removes the temp folder that share images are written to.
	 */
	public void clearTempImages(){
		AppUtils.deleteRecursively(new File(getImageDir(true)));
	}
	/**
	 * Restores tool state for slot from the default SharedPreferences, using the keys saveSettings
	 * writes with the slot number appended. A color index past the palette falls back to 0. The
	 * background path goes through loadUserBackground, which falls back to the bundled image when
	 * the path is null or the file does not decode.
	 */
	public void loadSettings(int slot) {
		Log.i("", "loadToolData slot=" + slot);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
		String path = p.getString("bmpBackUserPath" + slot, null);
		this.brightness = p.getInt("backBrightness" + slot, 176);
		this.zoomBack = p.getBoolean("zoomBack" + slot, true);
		this.colorIndex = (byte) p.getInt("colorIdx" + slot, 1);
		if(this.colorIndex >= GraffitiEngine.palette.length) {
			this.colorIndex = 0;
		}
		this.brightIndex = p.getInt("brightIdx" + slot, 0);
		this.starIntensityIndex = p.getInt("starIntIdx" + slot, 2);
		this.clearBackIndex = p.getInt("clearBackIdx" + slot, 0);
		loadUserBackground(path, zoomBack);
	}
	/**
	 * Takes bmp as the new user image: the previous one is recycled and the background is rebuilt
	 * at once. A null bmp is ignored.
	 */
	public void setUserBackground(Bitmap bmp, String path){
		if(bmp != null){
			if (userBack != null && !userBack.isRecycled()) {
				userBack.recycle();
				userBack = null;
				System.gc();
			}
			userBack = bmp;
			userBackPath = path;
			zoomBackLast = zoomBack;
			drawBackground(true);
		}
	}
	/**
	 * Shake detection: acc is the summed absolute change of the three axes since the last event.
	 * Below 6.4 the square root is NaN, and NaN > 0 is false, so small motion is ignored. A change
	 * of 31.4 gives sqrt(25) × 0.16 = 0.8 for raiseIntensity, and results are capped at 12.
	 */
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// 加速度データを取得
			float acc = Math.abs(event.values[0] - accelX)
					+ Math.abs(event.values[1] - accelY)
					+ Math.abs(event.values[2] - accelZ);
			final float rate = 0.16f;
			float acc2 = FloatMath.sqrt(acc - 6.4f) * rate;
			if(acc2 > 0) {
				acc2 = Math.min(acc2, 12);
				stampManager.raiseIntensity(acc2);
			}
			// Stored after the comparison, so the next event is measured against this one.
			accelX = event.values[0];
			accelY = event.values[1];
			accelZ = event.values[2];
			break;
		}
	}
	/**
	 * タッチ開始
	 */
	public void onTouchDown(View v, MotionEvent event) {
		// The hit test runs first, so both the mode handling below and onTouchUp know whether the
		// press began on a button.
		pressedButton = guiManager.getPressedButton(event.getX(), event.getY());
	
		switch (mode) {
		case MODE_TITLE:
		case MODE_MENU:
			// Touches are ignored until the fade-in finishes.
			if(fade == 1.0f) {
				// Only a non-button touch right of and below the canvas origin counts, which
				// leaves out the toolbar in either orientation; in menu mode such a touch closes
				// the menu instead of drawing.
				if(pressedButton == null) {
					// ボタンが押されていない
					if(event.getX() > canvasRect.left && event.getY() > canvasRect.top) {
						// キャンバスの範囲内をタッチ
						if(mode == MODE_TITLE) {
							stampManager.addPoint((int) event.getX(), (int) event.getY(), colorIndex);
							lastDrawTime = System.currentTimeMillis();
						} else {
							setMode(MODE_TITLE);
						}
					}
				}
				// Every touch-down after the fade-in, whether or not it hit a button, lowers the
				// intensity.
				stampManager.decayIntensity();
			}
			break;
		}
		
		// Kept for onLongClick.
		touchX = event.getX();
		touchY = event.getY();
	}

	
	/**
	 * Completion callback from stampManager for a slot load or save. A successful load restores
	 * that slot's settings and restarts the fade-in (fade 0, uiAlpha 0x10); a failed load or any
	 * save queues a toast. Every event ends in MODE_TITLE, which leaves the loading spinner.
	 */
	@Override
	public void onEvent(ToolEvent event){
		Log.i("event", "DataIOFinished! type=" + event.operation + ", succeeded=" + event.succeeded);
		
		if(event.operation == FileOperation.load){
			if(!event.succeeded){
				String text = getContext().getString(R.string.load_empty);
				setToast(text);
			} else {
				fade = 0.0f;
				uiAlpha = 0x10;
				loadSettings(event.slot);
			}
		} else if(event.operation == FileOperation.save){
			String message = "";
			if(event.succeeded){
				// Slots are numbered from 0 in code, so the message shows slot + 1.
				message = getContext().getString(R.string.saved_1) + (event.slot + 1) + getContext().getString(R.string.saved_2);
			} else {
				message = getContext().getString(R.string.failed_to_save);
			}
			setToast(message);
		}

		setMode(MODE_TITLE);
	}
    /**
     * Only records the message; drawFrame shows it, so a message queued while the render thread is
     * stopped waits until the thread runs again.
     */
    public void setToast(String message){
        pendingToast = message;
    }
	/**
	 * ダイアログ結果取得
	 */
	@Override
	public void onDialogResult(String id, DialogResult result) {
		// For exit, Yes or Cancel quits unless launchCount % 6 == 5 (the 5th, 11th, 17th launch
		// and so on) and the review dialog has never been answered; in that case the review dialog
		// is shown instead. No restarts the render thread that onKeyDown stopped. Any answer to
		// go_to_review counts as answered and finishes the activity, and Yes opens the store page
		// first.
		if (id.equals("exit")) {
			switch (result) {
			case Yes:
			case Cancel:
				if(launchCount % 6 == 5 && reviewPromptCount == 0){
					AppUtils.showConfirmDialog("go_to_review", getContext().getString(R.string.thanks_for_playing),
                            getContext().getString(R.string.req_review), getContext(), DialogType.YesNo, this);
				} else {
					((Activity)getContext()).finish();
				}
				break;
			case No:
				// 終了を取り消す
				startThread();
				break;
			}

		} else if(id.equals("go_to_review")){
			switch (result) {
			case Yes:
                se.stopBgm();
				com.google.analytics.tracking.android.n.b().a("ui", "review", "yes", 0L);
				AppUtils.openStorePage(getContext());
				reviewPromptCount++;
				((Activity)getContext()).finish();
				break;
			case Cancel:
			case No:
				com.google.analytics.tracking.android.n.b().a("ui", "review", "no", 0L);
				reviewPromptCount++;
				((Activity)getContext()).finish();
				break;
			}
		}
	}

	/**
	 * Decodes the file only when its path or fit mode differs from those of the loaded image;
	 * otherwise the current userBack is kept. A null path, an unreadable file or a failed decode
	 * all fall back to resetBackground.
	 */
	public void loadUserBackground(String path, boolean zoom) {
		if (path == null) {
			resetBackground();
		} else {
			if(userBackPath == null || !path.equals(userBackPath) || zoomBackLast != zoom) {
				try {
					File f = new File(path);
					FileInputStream is = new FileInputStream(f);
					try {
						userBack = BitmapFactory.decodeStream(is);
					} finally {
						// Closed in finally, so the stream is released even when decoding throws.
						is.close();
					}
				} catch (Exception e) {
					userBack = null;
					e.printStackTrace();
				}
				if (userBack == null) {
					resetBackground();
				} else {
					userBackPath = path;
					zoomBackLast = zoom;
					drawBackground(true);
				}
			}
		}
	}

	/**
	 * Sets the check marks of the sound and zoom menu items from their flags.
	 */
	public boolean updateMenu(Menu menu){
		menu.findItem(R.id.sound).setChecked(isSound);
		menu.findItem(R.id.zoom_back).setChecked(zoomBack);
		return true;
	}
	/**
	 * メニュー項目選択
	 */
	public boolean onMenuItemSelected(MenuItem item) {
		// Dispatches options-menu items; it returns false for ids it does not handle, so the
		// caller can pass them on.
		boolean executed = true;
		switch (item.getItemId()) {
		case R.id.post_twitter:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "post_twitter", 0L);
			postToTwitter();

			break;
		case R.id.post_line:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "post_line", 0L);
			postToLine();
			break;
		case R.id.send_mail:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "send_mail", 0L);
			sendByMail();
			break;
		case R.id.save_image:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "save_image", 0L);
			saveToGallery();
			break;
		case R.id.save1:
			saveToSlot(0);

			break;
		case R.id.save2:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "save", 1L);
			saveToSlot(1);
			break;
		case R.id.save3:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "save", 2L);
			saveToSlot(2);
			break;
		case R.id.save4:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "save", 3L);
			saveToSlot(3);
			break;
		case R.id.save5:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "save", 4L);
			saveToSlot(4);
			break;
		case R.id.load1:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "load", 0L);
			loadFromSlot(0);
			break;
		case R.id.load2:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "load", 1L);
			loadFromSlot(1);
			break;
		case R.id.load3:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "load", 2L);
			loadFromSlot(2);
			break;
		case R.id.load4:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "load", 3L);
			loadFromSlot(3);
			break;
		case R.id.load5:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "load", 4L);
			loadFromSlot(4);
			break;
		case R.id.sound:
			// The flag is persisted by savePreferences when the thread stops.
			isSound = !isSound;
			se.setSoundEnabled(isSound);
			break;
		case R.id.change_back:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "change_back", 0L);
			openSettings();
            break;
        case R.id.reset_back:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "reset_back", 0L);
            // Restores the default brightness along with the bundled image.
            brightness = 176;
            resetBackground();
            break;
        case R.id.change_back_brightness:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "back_brightness", 0L);
            showBrightnessDialog();
            break;
        case R.id.zoom_back:
            // Switching the fit mode rebuilds at once; it only changes the output when a user
            // image is set, because the bundled image is always cropped to fill.
            zoomBack = !zoomBack;
            drawBackground(true);
            break;
        case R.id.otherapps:
			com.google.analytics.tracking.android.n.b().a("ui", "menu", "other_apps", 0L);
            AppUtils.openDeveloperPage(getContext());
			break;
		default:
			executed = false;
			break;
		}

		return executed;
	}
	
	/**
	 * Hands image selection to the hosting MainActivity.
	 */
	public void openSettings(){
		((MainActivity)getContext()).openImagePicker();
	}
	/**
	 * Asks stampManager to start loading the slot and shows the spinner; if start returns false, a
	 * toast is queued and the mode stays as it is. Completion arrives through onEvent.
	 */
	public void loadFromSlot(int slot) {
		if (stampManager.start(slot, getContext(), StorageMode.load)) {
			setMode(MODE_LOADING);
		} else {
			String text = getContext().getString(R.string.load_empty);
			setToast(text);
		}
	}
	/**
	 * カーソル移動
	 */
	public void onTouchMove(View v, MotionEvent event) {
		// Drawing while dragging needs the same conditions as a stroke at touch-down: full fade, a
		// press that did not begin on a button, and a point inside the canvas area.
		switch (mode) {
		case MODE_TITLE:
			if(fade == 1.0f && pressedButton == null
					&& event.getX() > canvasRect.left && event.getY() > canvasRect.top) {
				stampManager.addPoint((int) event.getX(), (int) event.getY(), colorIndex);
				lastDrawTime = System.currentTimeMillis();
				playCursorSe();
			}
			break;
		}
	}
	/**
	 * With no user image, drawBackground decodes the bundled one again.
	 */
	public void resetBackground(){
		userBack = null;
		userBackPath = null;
		drawBackground(true);
	}

	/**
	 * Writes the tool state under keys suffixed with slot; commit writes synchronously, so the
	 * values are stored before saveToSlot starts the engine's save. A null userBackPath makes
	 * loadSettings read null for this slot.
	 */
	public void saveSettings(int slot){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString("bmpBackUserPath" + slot, userBackPath);
		editor.putInt("backBrightness" + slot, brightness);
		editor.putBoolean("zoomBack" + slot, zoomBack);
		editor.putInt("colorIdx" + slot, colorIndex);
		editor.putInt("brightIdx" + slot, brightIndex);
		editor.putInt("starIntIdx" + slot, starIntensityIndex);
		editor.putInt("clearBackIdx" + slot, clearBackIndex);
		editor.commit();
	}

	/**
	 * Actions fire on release and only when the finger lifts on the same button it pressed; moving
	 * onto another button or off all buttons cancels the press.
	 */
	public void onTouchUp(View v, MotionEvent event) {
		String pressedButton = guiManager.getPressedButton(event.getX(), event.getY());
		if(pressedButton == null || this.pressedButton == null || !pressedButton.equals(this.pressedButton)){
			pressedButton = null;
		}
		
		switch (mode) {
		case MODE_TITLE:
		case MODE_MENU:
			// A tap while strokes are still fading in skips straight to full fade.
			if (fade < 1.0f) {
				fade = 1.0f;
			} else {
				if(pressedButton != null){
					if(pressedButton.equals(buttonNames[0])){
						guiManager.selectButton(pressedButton);
						setMode(MODE_CPALETTE);
						se.playSe(R.raw.colpal);
					} else if(pressedButton.equals(buttonNames[1])){
						guiManager.selectButton(pressedButton);
						// Cycles 0 to 5 and plays the sound for the new index.
						brightIndex = (brightIndex + 1) % PERSISTENCE.length;
						se.playSe(buttonSe[brightIndex]);
					} else if(pressedButton.equals(buttonNames[2])){
						guiManager.selectButton(pressedButton);
						starIntensityIndex = (starIntensityIndex + 1) % OBJECT_COUNT.length;
						se.playSe(buttonSe[starIntensityIndex]);
					} else if(pressedButton.equals(buttonNames[3])){
						guiManager.selectButton(pressedButton);
						clearBackIndex = (clearBackIndex + 1) % CLEAR_BACK_ALPHA.length;
						se.playSe(buttonSe[clearBackIndex]);
					} else if(pressedButton.equals(buttonNames[4])){
						guiManager.selectButton(pressedButton);
						stampManager.undo();
						se.playSe(R.raw.cancel4);
					} else if(pressedButton.equals(menuNames[0])){
						com.google.analytics.tracking.android.n.b().a("ui", "icon", "clear", Long.valueOf(stampManager.getCount()));
						
						stampManager.finishStroke();
						se.playSe(R.raw.decision6);
						setMode(MODE_TITLE);
					} else if(pressedButton.equals("Ixdano")){
                        se.stopBgm();
						AppUtils.openDeveloperPage(getContext());
					} else if(pressedButton.equals(buttonNames[5])){
						// The Menu button toggles: pressing it while the menu is open closes it.
						if(mode == MODE_MENU){
							se.playSe(R.raw.cancel4);
							setMode(MODE_TITLE);
						} else {
							se.playSe(buttonSe[0]);
							guiManager.selectButton(pressedButton);
							setMode(MODE_MENU);
						}
					} else if(pressedButton.equals(menuNames[1])) {
						((MainActivity)getContext()).performMenuItem(R.id.save);
						
						se.playSe(buttonSe[0]);
						setMode(MODE_TITLE);
					} else if(pressedButton.equals(menuNames[2])) {
						((MainActivity)getContext()).performMenuItem(R.id.load);
						
						se.playSe(buttonSe[0]);
						setMode(MODE_TITLE);
					} else if(pressedButton.equals(menuNames[3])) {
						((MainActivity)getContext()).performMenuItem(R.id.share);
						
						se.playSe(buttonSe[0]);
						setMode(MODE_TITLE);
					} else if(pressedButton.equals(menuNames[4])) {
						((MainActivity)getContext()).performMenuItem(R.id.extra);
						
						se.playSe(buttonSe[0]);
						setMode(MODE_TITLE);
					}
				}
				
				// Every release in title or menu mode marks the current stroke and lowers the
				// intensity.
				stampManager.markStroke();
				stampManager.decayIntensity();
			}
			break;

		case MODE_CPALETTE:
			// Offset of the release from the palette center. A release within half a cursor of the
			// ring picks a color; any release closes the palette.
			int x = (int) (event.getX() - (colorPaletteRect.right + colorPaletteRect.left) / 2.0f);
			int y = (int) (event.getY() - (colorPaletteRect.bottom + colorPaletteRect.top) / 2.0f);
			int tr = (int) FloatMath.sqrt(x * x + y * y);
			if(tr > colorRadius - cursorSize / 2
					&& tr < colorRadius + cursorSize / 2){
				// 円周付近
				float rad = (float) Math.atan2(y , x) + (float) Math.PI;
				// atan2 gives -π to π, so adding π gives 0 to 2π with 0 at the left. The index is
				// that fraction of a turn times the palette length, rounded, then shifted half a
				// turn by length/2. A release straight right of the center gives rad = π, so 0.5 ×
				// length + 0.5 truncates to length/2 for an even length, and adding length/2 then
				// taking modulo length gives 0.
				colorIndex = (byte) (((int) ((rad / (float)Math.PI) / 2f * GraffitiEngine.palette.length + 0.5f) + GraffitiEngine.palette.length / 2) % GraffitiEngine.palette.length);
				se.playSe(buttonSe[colorIndex / 2]);
			}
			// Rebuilds the toolbar cursor in the chosen color before returning to title mode.
			drawCursor(colorIndex);
			setMode(MODE_TITLE);
			break;
		}
	}

	/**
	 * Starts a new render thread only once a surface exists.
	 */
	public void startThread() {
		if (surfaceReady) {
			thread = new Thread(this);
			thread.start();
			se.resumeBgm();
		}
	}

	/**
	 * MODE_LOADING is entered first so the spinner shows; the settings are committed, then the
	 * engine save starts and reports back through onEvent.
	 */
	public void saveToSlot(int slot){
		setMode(MODE_LOADING);
		saveSettings(slot);
		stampManager.start(slot, getContext(), StorageMode.save);
	}
	
	/**
	 * Persists global preferences and the slot-9999 state, releases the music, pauses the engine,
	 * and clears thread so run() exits after its current frame.
	 */
	public void stopThread() {
		savePreferences();
		saveSettings(9999);
		
		se.releaseBgm();
		stampManager.pause();
		thread = null;
	}
	
	/**
	 * Global rather than per slot: the sound flag, the review-answer count and the launch count.
	 */
	public void loadPreferences(){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
		isSound = p.getBoolean("sound", true);
		reviewPromptCount = p.getInt("ReqReview", 0);
		launchCount = p.getInt("LaunchCnt", 0);
		se.setSoundEnabled(isSound);
	}
	public void savePreferences(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("sound", isSound).putInt("ReqReview", reviewPromptCount).putInt("LaunchCnt", launchCount);
		editor.commit();
	}
	
	public SpriteRenderer getGuiManager(){
		return guiManager;
	}

	/**
	 * In title mode the back key stops rendering and asks whether to exit, and onDialogResult then
	 * finishes or restarts the thread; in other modes the key is not consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		synchronized (holder) {
			boolean consume = false;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				switch (mode) {
				case MODE_TITLE:
					stopThread();
					AppUtils.showConfirmDialog("exit", getContext().getString(R.string.confirm),
							getContext().getString(R.string.exit), getContext(), DialogType.YesNo, this);
					consume = true;
					break;
				}
			}
			return consume;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Hit-tests the last touch-down point and returns true, so the long press is consumed.
		guiManager.getPressedButton(touchX, touchY);
		return true;
	}

	// OnTouchListenerインターフェイス
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touch handling holds the holder lock, so mode, indices and strokes never change partway
		// through a frame; returning false leaves the event to the view's own click and long-click
		// handling as well.
		synchronized (holder) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onTouchDown(v, event);
				break;

			case MotionEvent.ACTION_UP:
				onTouchUp(v, event);
				break;

			case MotionEvent.ACTION_MOVE:
				onTouchMove(v, event);
				break;

			default:
				Log.d("", event.getAction() + "");
				break;
			}
			invalidate();
			return false;
		}
	}

	// Runnableインターフェイス
	@Override
	public void run() {
		// A 50 ms frame budget, which is 20 frames a second.
		final int waitMsec = 1000 / 20;
		long now = 0;
		long sleepTime = 0;
		Canvas canvas = null;
		// For the first 60 frames the shortest sleep is 20 ms, and 4 ms after that.
		int gcSkip = 60;
		int minWait = 20;

		// SE読み込み
		se.loadSounds();

		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(false);
		paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));

		try {
			// Waits until surfaceChanged has supplied a size, which the layout and background code
			// need.
			while (surfaceWidth == 0) {
				Thread.sleep(50);
			}
		} catch (Exception e) {
			Log.e("run", e.toString());
		}
		
		if(mode == -1) {
			initialize();
			setMode(MODE_TITLE);
		}
		// Runs until stopThread clears thread. The canvas is locked only while drawing, under the
		// holder lock, and posted in finally so an exception does not leave the surface locked.
		while (thread != null) {
			now = System.currentTimeMillis();
			try {
				updateFrame();
				synchronized (holder) {
					canvas = holder.lockCanvas();
					if (canvas != null) {
						drawFrame(canvas, false);
					}
				}
				// 負荷計測
				avgLoadSum += sleepTime;
				// sleepTime is the previous frame's idle time. If 20 samples add up to 600 ms,
				// cpuLoadPercent = 100 - 600 × 100 / 20 / 50 = 40.
				loadSamples++;
				if (loadSamples >= 20) {
					cpuLoadPercent = 100L - avgLoadSum * 100 / loadSamples / (long) waitMsec;
					avgLoadSum = 0;
					loadSamples = 0;
				}
				if (--gcSkip == 0) {
					minWait = 4;
				}
			} finally {
				try {
					holder.unlockCanvasAndPost(canvas);
				} catch (Exception e) {
				}
			}
			try {
				// A frame that took 40 ms leaves 10 ms. During warm-up that is not above minWait,
				// so the thread sleeps 20 ms and counts a missed frame; after warm-up it sleeps
				// the 10 ms.
				sleepTime = waitMsec - (System.currentTimeMillis() - now);
				if (sleepTime > minWait) {
					Thread.sleep(sleepTime);
				} else {
					Thread.sleep(minWait);
					missedFrames++;
				}
			} catch (Exception e) {
			}
		}
	}
	
	// HolderCallbackインターフェイス
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Recomputes the whole layout for the new size.
		Log.i("event","surfaceChanged");
		surfaceWidth = width;
		surfaceHeight = height;
		aspect = (float) surfaceWidth / (float) surfaceHeight;

		// drawWidth becomes the shorter side, because in landscape width / aspect equals the
		// height, and drawHeight equals it, giving a centered square: 1080x1920 gives a 1080
		// square with offsetY 420, and 1920x1080 gives offsetX 420.
		drawWidth = surfaceWidth;
		if(aspect > 1) {
            drawWidth = (int)((float) drawWidth / aspect * 1);
		}
        drawHeight = (int) (drawWidth / 1f);

		// 表示開始位置
        float density = getContext().getResources().getDisplayMetrics().density;
        topBarHeight = (int)(50 * density);
        statusPad = (int)(7 * density);
		offsetX = (surfaceWidth - drawWidth) / 2;
		offsetY = (surfaceHeight - drawHeight) / 2;

		cursorSize = (int)(drawWidth * 0.12f);

		Log.i("surfaceChanged", "left="
				+ offsetX + ",top=" + offsetY
				+ ",width=" + drawWidth + ",height=" + drawHeight);
		
		stampManager.setSize(offsetX, offsetY, drawWidth, drawHeight, surfaceWidth, surfaceHeight);
		guiManager.setLayout(offsetX, offsetY, drawWidth, drawHeight, surfaceWidth, surfaceHeight);

		// Portrait: a full-width toolbar 20% of drawWidth tall sits below the padding, the menu
		// panel drops from its right end, and the canvas fills the rest. At density 3 on 1080x1920
		// the toolbar runs from 171 to 387 and the canvas from 387 to 1920.
		if(aspect < 1) {

            toolbarRect.left = 0;
            toolbarRect.top = topBarHeight + statusPad;
            toolbarRect.right = toolbarRect.left + drawWidth;
            toolbarRect.bottom = toolbarRect.top + (int)(drawWidth * 0.200f);

            menuRect.left = toolbarRect.left + drawWidth - (int)(drawWidth * 0.225f);
			menuRect.top = toolbarRect.bottom;
            menuRect.right = toolbarRect.left + drawWidth - (int)(drawWidth * 0.025f);
            menuRect.bottom = menuRect.top + (int)((float)drawWidth / 6 * 5);

			canvasRect.left = 0;
			canvasRect.top = toolbarRect.bottom;
			canvasRect.right = drawWidth;
			canvasRect.bottom = surfaceHeight;

			colorPaletteRect.left = canvasRect.left + cursorSize / 2;
			colorPaletteRect.top = canvasRect.top + cursorSize / 2;
			colorPaletteRect.right = canvasRect.right - cursorSize / 2;
			colorPaletteRect.bottom = canvasRect.bottom - cursorSize / 2;
			// The ring fits across the palette rectangle's width, with a fifth of a cursor as
			// margin.
			colorRadius = (colorPaletteRect.right - colorPaletteRect.left - cursorSize / 5) / 2;

		} else {

			// Landscape: the toolbar is a full-height column 20% of the height wide, the menu
			// panel extends right from its bottom, and the canvas fills the rest; the ring is
			// fitted to the height instead.
			toolbarRect.left = 0;
			toolbarRect.top = 0;

			toolbarRect.right = (int)(surfaceHeight * 0.200f);
			toolbarRect.bottom = surfaceHeight;

            menuRect.left = toolbarRect.right;
			menuRect.top = toolbarRect.bottom - (int)(surfaceHeight * 0.03f) - (int)(surfaceHeight / 5.2f * (float)1);
            menuRect.right = menuRect.left + (int)((float)surfaceHeight / 6 * 5);
			menuRect.bottom = toolbarRect.bottom - (int)(surfaceHeight * 0.0275f);

			canvasRect.left = toolbarRect.right;
			canvasRect.top = 0;
			canvasRect.right = surfaceWidth;
			canvasRect.bottom = surfaceHeight;

			colorPaletteRect.left = canvasRect.left;
			colorPaletteRect.top = canvasRect.top + cursorSize / 2 + topBarHeight + statusPad / 8;
			colorPaletteRect.right = canvasRect.right;
			colorPaletteRect.bottom = canvasRect.bottom - cursorSize / 2;
			colorRadius = (colorPaletteRect.bottom - colorPaletteRect.top - cursorSize / 5) / 2;

		}
		// Lays the buttons out again in the new coordinates, keeping the menu buttons if the menu
		// is open.
		rebuildButtons(mode == MODE_MENU);
		// The render thread draws the cursor under the same lock.
		synchronized (this.holder) {
			if (cursorBitmap != null) {
				cursorBitmap.recycle();
			}
			cursorBitmap = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("event","surfaceCreated");
		// The render thread starts here, and its run() waits for the size that surfaceChanged
		// delivers.
		surfaceReady = true;

		startThread();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("event","surfaceDestroyed");
		// Cleared before stopThread, so startThread does nothing until a new surface exists.
		surfaceReady = false;

		stopThread();
	}
}
