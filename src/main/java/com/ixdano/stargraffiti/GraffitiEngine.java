/*
 * A drawing engine that keeps touch points in a ring buffer tagged by stroke id and color, and
 * redraws them each frame as smoothed stamp trails, bucketed line segments and a pool of drifting
 * particles. The view must call setCanvas, setSize and setDensity before drawFrame, drawBrush or
 * drawSparkle, because those read paint, canvas, minSide, brushRadii and density. Input arrives
 * through addPoint, markStroke and finishStroke, and undo walks the ring back one stroke. start
 * records a slot and mode and posts a SubmitTaskRunnable. saveState and loadState copy the ring
 * into or out of SharedPreferences keys for that slot, update progress and send a ToolEvent to
 * every listener.
 */
package com.ixdano.stargraffiti;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.FloatMath;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GraffitiEngine
{
	/**
	 * Capacity of the point ring; head wraps modulo this and count saturates at it.
	 */
	private static final int	MAX_POINTS = 4000;
	/**
	 * Particle pool size; particleHead wraps, so each new particle overwrites the oldest slot.
	 */
	private static final int	MAX_PARTICLES	= 1600;
	private static final int	MAX_SAMPLES		= 60;
	/**
	 * Alpha buckets per color: the largest bucket index drawFrame can compute is (254 - 20) / 2 =
	 * 117, which fits the 118 slots.
	 */
	private static final int	MAX_STROKES		= 128 - 10;
	/**
	 * Segments per bucket per frame; each takes four floats (x0, y0, x1, y1) in strokeBuffer.
	 */
	private static final int	MAX_LINES		= 200;
	/**
	 * Lengths of the precomputed random tables, cycled by nextRandomFloat and nextRandomUnit.
	 */
	private static final int	RANDOM_FLOAT_COUNT	= 357;
	private static final int	RANDOM_UNIT_COUNT	= 222;
	
	/**
	 * RGB triples indexed by color index. A stored point color of 0 is replaced in drawFrame by a
	 * cycling index 1..15, and brushCache column 0 holds the white master glow.
	 */
	public static final int[][]	palette			= { { 255, 255, 255 }, { 248, 248, 248 }, { 255, 40, 40 }, { 255, 108, 40 },
			{ 255, 184, 40 },
			{ 255, 255, 48 }, { 160, 255, 48 }, { 40, 255, 48 }, { 80, 255, 255 }, { 40, 128, 255 }, { 40, 40, 255 },
			{ 120, 84, 255 }, { 192, 72, 255 }, { 255, 40, 208 }, { 255, 120, 192 }, { 255, 164, 156 } };
	/**
	 * Divisors of minSide, not pixel sizes: setSize turns them into radii, so later entries give
	 * smaller brushes (minSide 800 gives 50 for index 0 and 2 for index 13).
	 */
	private static final int[]	brushSizes			= { 16, 24, 30, 35, 40, 48, 56, 64, 80, 100, 125, 160, 240, 320 };
	public static final int		brushCount			= brushSizes.length;
	/**
	 * Applied in loadState as a lookup on the stored color of data saved with version 0.
	 */
	public static final byte[]	levelMap			= { 0, 1, 2, 3, 5, 7, 8, 10, 13 };
	/**
	 * Offsets added to a new particle's brush index, chosen by frameCount modulo 12.
	 */
	private static final byte[]	stepTable			= { 1, 4, 2, 5, 0, 4, 3, 1, 5, 2, 3, 4 };
	private static final int[]	pairTable			= { 0, 2 };
	/**
	 * Static, so every engine instance draws signs from the same sequence.
	 */
	private static RandomSignSequence				noise	= new RandomSignSequence( 777 );
	private static Random								random = new Random();
	
	private Context context;
	ExecutorService worker;
	StorageMode mode;
	
	private int					offsetX			= 0;
	private int					offsetY			= 0;
	private int					height			= 0;
	private int					width			= 0;
	private int					minSide			= 0;
	private float				scaleX			= 0;
	private float				scaleY			= 0;
	private int					density;
	
	private boolean				debug			= false;
	public String				debugText		= "";
	
	/**
	 * Stamped on each new point; markStroke raises it, undo lowers it, loadState restores it.
	 */
	private short				strokeId			= 0;
	/**
	 * Parallel ring arrays indexed by slot; a slot holding (0, 0) counts as empty in addPoint.
	 */
	private int[][]				points			= new int[MAX_POINTS][ 2 ];
	private short[]				pointStroke		= new short[MAX_POINTS];
	private byte[]				pointBrush		= new byte[MAX_POINTS];
	/**
	 * Slot of the newest point; the visible points are the count slots ending at head.
	 */
	private int					head			= 0;
	private int					count			= 0;
	/**
	 * Count saved by finishStroke so undo can bring a hidden stroke back; addPoint zeroes it.
	 */
	private int					pendingCount	= count;
	private int					prevStroke;
	/**
	 * Head at the last markStroke, so markStroke only opens a new id after points were added.
	 */
	private int					lastHead		= 0;
	private boolean				paused			= false;
	
	private long				lastTime		= 0;
	private long				elapsed			= 0;
	/**
	 * Grown by raiseIntensity and addIntensity, quartered by decayIntensity; drives shake, zoom
	 * and the particle limit in drawFrame.
	 */
	private float				intensity		= 0;
	
	private int[]				brushRadii		= new int[brushSizes.length];
	/**
	 * Column 0 is the untinted glow master for each brush; other columns are copies tinted with
	 * one palette color and kept until recycled.
	 */
	private Bitmap[][]			brushCache		= new Bitmap[ brushCount ][ palette.length ];
	private boolean				alphaBlend		= true;
	private int					colorIndex		= 0;
	private int					brushWeight		= 3;
	/**
	 * Particle fade interval for bright particles; brushWeight is the interval for the rest.
	 */
	private byte				fadeStep		= 3;
	
	private Matrix				matrix			= new Matrix();
	private float				rotation		= 0.0f;
	private float				scale			= 1.0f;
	private int					frameCount		= 0;
	/**
	 * Filled by computeHandles: [0] begin point, [1] end point, [2] point looked ahead past the
	 * end, [3] point looked back before the begin.
	 */
	private float[][]			handles = new float[ 4 ][ 2 ];
	private float[][]			tangents = new float[ 2 ][ 2 ];
	/**
	 * Minimum distance between stored points, minSide / 80 after setSize.
	 */
	private float				spacing			= 1;
	private float[]				vertexBuffer	= new float[64];
	/**
	 * Per color and alpha bucket, the line segments collected during one drawFrame; strokeCounts
	 * holds how many of each are filled and is zeroed every frame.
	 */
	private float[][][]			strokeBuffer	= new float[palette.length][ MAX_STROKES ][ 4 * MAX_LINES ];
	private short[][]			strokeCounts	= new short[palette.length][ MAX_STROKES ];
	
	private byte[]				particleColor	= new byte[MAX_PARTICLES];
	private byte[]				particleBrush	= new byte[MAX_PARTICLES];
	private byte[]				particleAge		= new byte[MAX_PARTICLES];
	private byte[]				particleFade	= new byte[MAX_PARTICLES];
	/**
	 * A particle is only drawn and moved while its alpha is above 100, so untouched zero slots
	 * stay idle.
	 */
	private short[]				particleAlpha	= new short[MAX_PARTICLES];
	private float[][]			particlePos		= new float[MAX_PARTICLES][ 2 ];
	private float[][]			particleVel		= new float[MAX_PARTICLES][ 2 ];
	private int					particleHead = 0;
	
	private float				sampleX[] = new float[MAX_SAMPLES];
	private float				sampleY[] = new float[MAX_SAMPLES];
	private float				sampleDX[] = new float[MAX_SAMPLES];
	private float				sampleDY[] = new float[MAX_SAMPLES];
	/**
	 * Samples gathered along the path between two stamps; particles are spawned from them.
	 */
	private boolean				sampleStart[] = new boolean[MAX_SAMPLES];
	private byte				sampleBrush[] = new byte[MAX_SAMPLES];
	private float[]				randomFloats	= new float[RANDOM_FLOAT_COUNT];
	private int					randomFloatIndex = 0;
	private float[]				randomUnits		= new float[RANDOM_UNIT_COUNT];
	private int					randomUnitIndex = 0;
	private Canvas				canvas = null;
	private Paint				paint = null;
	private int					slot = -1;
	private int					progress = 0;
	private ArrayList			listeners = new ArrayList();
	private Handler				handler;
	private Runnable			storageTask;
	
	/**
	 * Static, so each construction replaces it for every instance.
	 */
	private static PorterDuffXfermode	blendMode	= null;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public GraffitiEngine()
	{
		// ADD blending is picked from HONEYCOMB on; older releases fall back to LIGHTEN.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			blendMode = new PorterDuffXfermode( PorterDuff.Mode.ADD );
		else
			blendMode = new PorterDuffXfermode( PorterDuff.Mode.LIGHTEN );
		
		initRandomFloats();
		initRandomUnits();
		
		// A no-argument Handler binds to the constructing thread's Looper, so the engine must be
		// built on a thread that has one; start posts to it.
		handler = new Handler();
	}
	
	/**
	 * Paints a soft round glow centered on (x, y) with the current paint color. It first stacks
	 * faint filled circles, then, with the additive blend mode, draws 64-float point batches ring
	 * by ring out to size * zoom.
	 */
	private void drawGlow( float x, float y, int size, float zoom, float fade, int intensity )
	{
		paint.setStyle( Paint.Style.FILL );
		paint.setAlpha( (int)( intensity * 0.015f ) );
		// With fade 0.048, radii run from 0.1 * size upward in about 19 steps, each at alpha
		// intensity * 0.015 (3 for 255).
		for( float f = 0.1f; f < 1.0f; f += fade )
		{
			canvas.drawCircle( x, y, size * f, paint );
		}
		
		paint.setStrokeWidth( 1 );
		
		int radius = (int)( size * zoom );
		int r, s;
		// Used to thin the point count on outer rings; minSide 800 gives 16.
		int brushPixelSize = minSide / 50;
		float gain = 0.25f;
		
		paint.setXfermode( blendMode );
		for( int d = 0; d < radius; ++d )
		{
			// Base alpha falls linearly with distance: intensity 255 gives 63 at d = 0 and 0 at
			// the rim.
			s = (int)( ( intensity - intensity * Math.pow( (float)d / radius, 1 ) ) * gain );
			int n;
			// Points per ring, for radius 40, pixel size 16 and d 4: (40 / 4) * 15 / 16 = 9, plus
			// 40 / 16 = 2, giving 11.
			if ( d == 0 )
				n = 1;
			else
				n = radius / d * ( brushPixelSize - 1 ) / brushPixelSize + radius / brushPixelSize;
			for( int k = 0; k < n; ++k )
			{
				// 32 points mirrored into the four diagonal directions
				vertexBuffer[ 0 ] = x + d + k;
				vertexBuffer[ 1 ] = y + d - k;
				vertexBuffer[ 2 ] = x + d - k;
				vertexBuffer[ 3 ] = y + d + k;
				vertexBuffer[ 4 ] = x + d + k + 1.0f;
				vertexBuffer[ 5 ] = y + d - k;
				vertexBuffer[ 6 ] = x + d - k;
				vertexBuffer[ 7 ] = y + d + k + 1.0f;
				vertexBuffer[ 8 ] = x + d + k;
				vertexBuffer[ 9 ] = y + d - k + 1.0f;
				vertexBuffer[ 10 ] = x + d - k + 1.0f;
				vertexBuffer[ 11 ] = y + d + k;
				vertexBuffer[ 12 ] = x + d + k + 1.0f;
				vertexBuffer[ 13 ] = y + d - k + 1.0f;
				vertexBuffer[ 14 ] = x + d - k + 1.0f;
				vertexBuffer[ 15 ] = y + d + k + 1.0f;
				vertexBuffer[ 16 ] = x - d + k;
				vertexBuffer[ 17 ] = y + d + k;
				vertexBuffer[ 18 ] = x - d - k;
				vertexBuffer[ 19 ] = y + d - k;
				vertexBuffer[ 20 ] = x - d + k - 1.0f;
				vertexBuffer[ 21 ] = y + d + k;
				vertexBuffer[ 22 ] = x - d - k;
				vertexBuffer[ 23 ] = y + d - k + 1.0f;
				vertexBuffer[ 24 ] = x - d + k;
				vertexBuffer[ 25 ] = y + d + k + 1.0f;
				vertexBuffer[ 26 ] = x - d - k - 1.0f;
				vertexBuffer[ 27 ] = y + d - k;
				vertexBuffer[ 28 ] = x - d + k - 1.0f;
				vertexBuffer[ 29 ] = y + d + k + 1.0f;
				vertexBuffer[ 30 ] = x - d - k - 1.0f;
				vertexBuffer[ 31 ] = y + d - k + 1.0f;
				vertexBuffer[ 32 ] = x - d + k;
				vertexBuffer[ 33 ] = y - d - k;
				vertexBuffer[ 34 ] = x - d - k;
				vertexBuffer[ 35 ] = y - d + k;
				vertexBuffer[ 36 ] = x - d + k;
				vertexBuffer[ 37 ] = y - d - k - 1.0f;
				vertexBuffer[ 38 ] = x - d - k - 1.0f;
				vertexBuffer[ 39 ] = y - d + k;
				vertexBuffer[ 40 ] = x - d + k - 1.0f;
				vertexBuffer[ 41 ] = y - d - k;
				vertexBuffer[ 42 ] = x - d - k;
				vertexBuffer[ 43 ] = y - d + k - 1.0f;
				vertexBuffer[ 44 ] = x - d + k - 1.0f;
				vertexBuffer[ 45 ] = y - d - k - 1.0f;
				vertexBuffer[ 46 ] = x - d - k - 1.0f;
				vertexBuffer[ 47 ] = y - d + k - 1.0f;
				vertexBuffer[ 48 ] = x + d + k;
				vertexBuffer[ 49 ] = y - d + k;
				vertexBuffer[ 50 ] = x + d - k;
				vertexBuffer[ 51 ] = y - d - k;
				vertexBuffer[ 52 ] = x + d + k + 1.0f;
				vertexBuffer[ 53 ] = y - d + k;
				vertexBuffer[ 54 ] = x + d - k;
				vertexBuffer[ 55 ] = y - d - k - 1.0f;
				vertexBuffer[ 56 ] = x + d + k;
				vertexBuffer[ 57 ] = y - d + k - 1.0f;
				vertexBuffer[ 58 ] = x + d - k + 1.0f;
				vertexBuffer[ 59 ] = y - d - k;
				vertexBuffer[ 60 ] = x + d + k + 1.0f;
				vertexBuffer[ 61 ] = y - d + k - 1.0f;
				vertexBuffer[ 62 ] = x + d - k + 1.0f;
				vertexBuffer[ 63 ] = y - d - k - 1.0f;
				// The first point of each ring takes the full ring alpha; later ones fade by ((n -
				// k) / n) raised to 200 / radius.
				if ( k == 0 )
				{
					paint.setAlpha( s );
				} else
				{
					r = (int)( s * Math.pow( (float)( n - k ) / n, 200.0f / radius ) );
					paint.setAlpha( r );
				}
				canvas.drawPoints( vertexBuffer, 0, 64, paint );
			}
		}
		// The paint is shared with other drawing, so the blend mode is cleared before returning.
		paint.setXfermode( null );
	}
	
	/**
	 * With alphaBlend, alpha sets the alpha channel; otherwise the color stays opaque and its RGB
	 * is scaled, e.g. alpha 0.5 turns (255, 40, 40) into (127, 20, 20).
	 */
	private void setBrushColor( float alpha )
	{
		if ( alphaBlend )
		{
			paint.setARGB( (int)( 255 * alpha ), palette[ colorIndex ][ 0 ], palette[ colorIndex ][ 1 ],
					palette[ colorIndex ][ 2 ] );
		} else
		{
			paint.setARGB( 255, (int)( palette[ colorIndex ][ 0 ] * alpha ),
					(int)( palette[ colorIndex ][ 1 ] * alpha ),
					(int)( palette[ colorIndex ][ 2 ] * alpha ) );
		}
	}
	
	private void initRandomFloats()
	{
		for( int k = 0; k < RANDOM_FLOAT_COUNT; ++k )
		{
			// The product of two uniform values clusters near zero; the sign comes from the shared
			// noise sequence.
			randomFloats[ k ] = random.nextFloat() * random.nextFloat() * noise.nextSign();
		}
	}
	
	/**
	 * The index advances before the read, so the first call returns element 1, and the table
	 * repeats every 357 calls.
	 */
	private float nextRandomFloat()
	{
		randomFloatIndex = ( randomFloatIndex + 1 ) % RANDOM_FLOAT_COUNT;
		return randomFloats[ randomFloatIndex ];
	}
	
	private void initRandomUnits()
	{
		for( int k = 0; k < RANDOM_UNIT_COUNT; ++k )
		{
			randomUnits[ k ] = random.nextFloat();
		}
	}
	
	private float nextRandomUnit()
	{
		randomUnitIndex = ( randomUnitIndex + 1 ) % RANDOM_UNIT_COUNT;
		return randomUnits[ randomUnitIndex ];
	}
	
	/**
	 * Clears points and view transform and timing; particles already in the pool keep going.
	 */
	public void reset()
	{
		clearStrokes();
		rotation = 0.0f;
		scale = 1.0f;
		elapsed = 0;
		lastTime = 0;
		frameCount = 0;
	}
	
	public void setBrushWeight( byte w )
	{
		brushWeight = w;
		// The interval is at least 1: weight 3 gives 1, weight 8 gives 3.
		fadeStep = (byte)Math.max( w / 2 - 1, 1 );
	}
	
	public void raiseIntensity( float l )
	{
		// Only ever raises intensity; lowering goes through decayIntensity or addIntensity.
		if ( l > intensity ) intensity = l;
	}
	
	public void setColorIndex( int n )
	{
		colorIndex = n;
	}
	
	/**
	 * Stamps brush n with its top-left at (x - r, y - r), which centers the 2r bitmap on (x, y)
	 * for TOPLEFT; CENTER moves it another r / 2 up and left.
	 */
	public void drawBrush( int n, float x, float y, int alpha, int color, Anchor anchor )
	{
		int r = brushRadii[ n ];
		int k;
		// Color.WHITE is 0xFFFFFFFF, which is -1, so passing Color.WHITE selects the cached bitmap
		// for the current colorIndex field. Any other color goes through column 0.
		if ( color != -1 )
			k = 0;
		else
			k = colorIndex;
		
		if ( anchor == Anchor.CENTER )
		{
			x -= ( r / 2 );
			y -= ( r / 2 );
		}
		
		// k == 0 forces a rebuild every time, so column 0 is recopied and retinted with the given
		// color on each call. SRC_IN takes color from the source and keeps the bitmap's alpha, so
		// retinting an already tinted master still keeps the glow shape.
		if ( brushCache[ n ][ k ] == null || brushCache[ n ][ k ].isRecycled() || k == 0 )
		{
			if ( brushCache[ n ][ 0 ] == null || brushCache[ n ][ 0 ].isRecycled() )
			{
				// The glow is rendered at twice the size and then scaled down by half with
				// filtering, which smooths its edges.
				Bitmap large = Bitmap.createBitmap( r * 2 * 2, r * 2 * 2, Bitmap.Config.ARGB_8888 );
				// drawGlow draws on the canvas field, so the field is swapped for the offscreen
				// canvas and restored afterwards.
				Canvas restoreCanvas = canvas;
				canvas = new Canvas( large );
				
				paint.setColor( Color.WHITE );
				drawGlow( r * 2, r * 2, r * 2, 1.0f, 0.048f, 255 );
				brushCache[ n ][ 0 ] = Bitmap.createBitmap( r * 2, r * 2, Bitmap.Config.ARGB_8888 );
				canvas = new Canvas( brushCache[ n ][ 0 ] );
				
				matrix.reset();
				matrix.postScale( 0.5f, 0.5f );
				paint.setFilterBitmap( true );
				paint.setAlpha( 255 );
				canvas.drawBitmap( large, matrix, paint );
				
				canvas = restoreCanvas;
				large.recycle();
			}
			
			brushCache[ n ][ k ] = brushCache[ n ][ 0 ].copy( Bitmap.Config.ARGB_8888, true );
			Canvas bitmapCanvas = new Canvas( brushCache[ n ][ k ] );
			paint.setAlpha( 255 );
			
			if ( k > 0 )
				bitmapCanvas.drawColor( Color.rgb( palette[ k ][ 0 ], palette[ k ][ 1 ], palette[ k ][ 2 ] ),
						PorterDuff.Mode.SRC_IN );
			else
				bitmapCanvas.drawColor( color, PorterDuff.Mode.SRC_IN );
		}
		
		// The bitmap carries the color; the paint alpha only scales how strongly it is stamped.
		paint.setAlpha( alpha );
		if ( rotation != 0.0f )
		{
			matrix.reset();
			matrix.postRotate( rotation, r, r );
			matrix.postTranslate( x - r, y - r );
			canvas.drawBitmap( brushCache[ n ][ k ], matrix, paint );
		} else
		{
			canvas.drawBitmap( brushCache[ n ][ k ], x - r, y - r, paint );
		}
	}
	
	/**
	 * Appends a point, filling the gap from the point at head with evenly spaced points when both
	 * are in the same stroke. With spacing 10, moving from (100, 100) to (130, 140) covers 50
	 * pixels and stores 5 points, (106, 108) through (130, 140). A move shorter than spacing
	 * stores nothing.
	 */
	public void addPoint( int x, int y, byte colorIndex )
	{
		int px = points[ head ][ 0 ];
		int py = points[ head ][ 1 ];
		
		int div;
		
		// A point from another stroke is not joined to this one, so it is stored once without
		// interpolation.
		if ( strokeId == pointStroke[ head ] )
			div = (int)Math.floor( FloatMath.sqrt( ( x - px ) * ( x - px ) + ( y - py ) * ( y - py ) )
					/ spacing );
		else
			div = 1;
		
		for( int s = 0; s < div; ++s )
		{
			float a = (float)( s + 1 ) / div;
			
			// After clearStrokes the head slot is (0, 0), so the first point overwrites it instead
			// of advancing, and count stays 0 for that point.
			if ( points[ head ][ 0 ] != 0 || points[ head ][ 1 ] != 0 )
			{
				head = ( head + 1 ) % MAX_POINTS;
				++count;
				if ( count > MAX_POINTS ) count = MAX_POINTS;
			}
			
			points[ head ][ 0 ] = (int)( px * ( 1.0f - a ) + x * a );
			points[ head ][ 1 ] = (int)( py * ( 1.0f - a ) + y * a );
			pointStroke[ head ] = strokeId;
			pointBrush[ head ] = (byte)( colorIndex );
		}
		
		// New input drops the stroke stashed by finishStroke, so undo can no longer restore it.
		pendingCount = 0;
	}
	
	/**
	 * Renders one frame from the point ring. It walks the points oldest first, subdivides stroke
	 * ends along a Hermite curve, stamps brushes every interval samples, spawns particles from the
	 * samples gathered between stamps, and collects node-to-node segments into alpha buckets. Then
	 * it moves and draws the particles and draws the buckets. It overwrites the colorIndex field
	 * on the way.
	 */
	public void drawFrame( int interval, int sparks, int offset, float step, float factor, float sweep,
			float warp, float threshold, int color, int dx, int dy, boolean renderSparks )
	{
		long time = System.currentTimeMillis();
		// The first frame after pause only resets lastTime, so the time spent paused never reaches
		// elapsed.
		if ( !paused && lastTime > 0 )
			elapsed += time - lastTime;
		lastTime = time;
		paused = false;
		
		// Elapsed time in 50 ms steps shifts the stamp phase along the path: elapsed 1000 with
		// warp 1 gives 20 + 4001 = 4021.
		int maxLength = (int)Math.ceil( elapsed / 50L * warp + MAX_POINTS + 1 );
		
		// density must be nonzero here; minSide 800 with density 160 gives level 6.
		int level = (int)( minSide / density + 1.0f );
		
		float driftScale = minSide / (float)density * 0.64f * 0.1f;
		// With minSide 800, density 160, intensity 0 and warp 1 this is 1.3 * 0.005 = 0.0065, the
		// scale applied to a new particle's initial velocity.
		float zoom = ( minSide / (float)density * 0.06f + intensity * 128 + 1.0f ) * 0.005f * warp;
		
		for( int s = 0; s < palette.length; ++s )
			for( int b = 0; b < MAX_STROKES; ++b )
				strokeCounts[ s ][ b ] = 0;
		
		prevStroke = Integer.MAX_VALUE;
		int s = 0;
		int sampleCount = 0;
		
		// sweep picks how much of the ring is walked; 1 covers every point, smaller values leave
		// out the newest ones.
		int j = (int)( count * sweep );
		int drawn = 0;
		
		float px = points[ head ][ 0 ];
		float py = points[ head ][ 1 ];
		short st, nst;
		int x, y, h, b;
		
		float alphaSpread = 320 * 0.75f * step / factor;
		// Zero when intensity is 0; otherwise grows with intensity squared and swings sign with
		// the cosine.
		float shakeRadius = FloatMath.cos( intensity * 3.141592f * 20.0f ) * minSide * 0.64f * intensity * intensity;
		float shakeStep = 1.0f / j * 3.141592f * ( 1.0f + intensity * 4.0f );
		// Speed of bright particles, cycling 8, 16, 24 with frameCount.
		float burstSpeed = 8.0f * ( ( frameCount % 3 ) + 1 );
		
		paint.setXfermode( blendMode );
		
		int k, k2, m;
		byte nextBrush;
		// Particles per stamp; the spawn loop lets one more through than this number.
		int limit = sparks + Math.min( (int)( intensity * 3.6f ), 5 );
		for( m = 1; m < j; ++m )
		{
			// m = 1 is the point just after the oldest. With head 10 and count 5, m runs 1..4 over
			// slots 6..9, and on the last step b is set back to the oldest slot, 6.
			h = ( head - ( count - m ) + MAX_POINTS ) % MAX_POINTS;
			b = ( h + 1 ) % MAX_POINTS;
			if ( m == count - 1 ) // last
				b = ( head - count + 1 + MAX_POINTS ) % MAX_POINTS;
			
			x = points[ h ][ 0 ];
			y = points[ h ][ 1 ];
			st = pointStroke[ h ];
			nst = pointStroke[ b ];
			colorIndex = pointBrush[ h ];
			
			// Shaken points follow a figure-eight offset, cos(angle) across and sin(2 * angle)
			// down.
			if ( intensity > 0 )
			{
				float angle = m * shakeStep;
				x = (int)( x + FloatMath.cos( angle ) * shakeRadius );
				y = (int)( y + FloatMath.sin( angle * 2.0f ) * shakeRadius );
			}
			
			// A stored color of 0 means cycling: it becomes (frameCount + m) % 15 + 1, so it never
			// stays 0 below.
			if ( colorIndex == 0 ) colorIndex = ( ( frameCount + m ) % ( palette.length - 1 ) ) + 1;
			
			boolean sameStroke = ( st == prevStroke );
			// Only when the next point is in another stroke, or on the last step, are handles
			// computed and the span subdivided; otherwise only the node itself is sampled.
			boolean arcStart = ( st != nst || m >= count - 1 );
			
			if ( !arcStart )
			{
				k = 1;
				nextBrush = 0;
			} else
			{
				computeHandles( h, b, handles, tangents );
				float nx = points[ b ][ 0 ], ny = points[ b ][ 1 ];
				float ddx = nx - x, ddy = ny - y;
				float segLen = FloatMath.sqrt( ddx * ddx + ddy * ddy );
				float chrd = (float)Math.atan2( ddy, ddx );
				float lstr = (float)Math.atan2( tangents[ 0 ][ 1 ], tangents[ 0 ][ 0 ] );
				float lend = (float)Math.atan2( tangents[ 1 ][ 1 ], tangents[ 1 ][ 0 ] );
				// Subdivision count grows with the bend and the length: straight tangents, a 50
				// pixel span and spacing 10 give 5 + 1 = 6 samples.
				k = (int)( ( Math.abs( chrd - lend ) + Math.abs( chrd - lstr ) ) / 3.14159f * 5.0f + segLen / spacing ) + 1;
				nextBrush = pointBrush[ b ];
			}
			
			boolean atNode = true;
			for( k2 = 0; k2 < k; ++k2 )
			{
				// a is the curve parameter; k2 = 0 keeps the node's own coordinates, so only that
				// sample counts as at a node.
				float a = (float)k2 / k;
				if ( k2 > 0 )
				{
					// Hermite spline: 2*x0 - 2*x1 + x0' + x1' : -3*x0 + 3*x1 - 2*x0' - x1' : x0' : x0
					float adx = 2 * handles[ 0 ][ 0 ] - 2 * handles[ 1 ][ 0 ] + tangents[ 0 ][ 0 ]
							+ tangents[ 1 ][ 0 ];
					float bdx = -3 * handles[ 0 ][ 0 ] + 3 * handles[ 1 ][ 0 ] - 2 * tangents[ 0 ][ 0 ]
							- tangents[ 1 ][ 0 ];
					float cdx = tangents[ 0 ][ 0 ];
					float qdx = handles[ 0 ][ 0 ];
					
					x = (int)( a * a * a * ( adx ) + a * a * ( bdx ) + a * ( cdx ) + qdx );
					
					float ady = 2 * handles[ 0 ][ 1 ] - 2 * handles[ 1 ][ 1 ] + tangents[ 0 ][ 1 ]
							+ tangents[ 1 ][ 1 ];
					float bdy = -3 * handles[ 0 ][ 1 ] + 3 * handles[ 1 ][ 1 ] - 2 * tangents[ 0 ][ 1 ]
							- tangents[ 1 ][ 1 ];
					float cdy = tangents[ 0 ][ 1 ];
					float qdy = handles[ 0 ][ 1 ];
					
					y = (int)( a * a * a * ( ady ) + a * a * ( bdy ) + a * ( cdy ) + qdy );
					atNode = false;
				}
				
				// s counts every sample this frame, so a stamp falls on every interval-th sample
				// and slides along the path as maxLength grows.
				int phase = ( maxLength - s ) % interval;
				float phaseFraction = phase / (float)interval;
				// Above intensity 0.25 every sample may be recorded; below it only on alternate
				// values of frameCount + drawn.
				boolean splitSamplePlace = ( intensity > 0.25f || ( frameCount + drawn ) % 2 != 0 );
				
				// Record a sample point for particle emission
				if ( limit > 0 && splitSamplePlace && ( m == 1 || ( frameCount + phase ) % 3 == 0 )
						&& sampleCount < MAX_SAMPLES )
				{
					sampleX[ sampleCount ] = x;
					sampleY[ sampleCount ] = y;
					sampleDX[ sampleCount ] = x - px;
					sampleDY[ sampleCount ] = y - py;
					sampleStart[ sampleCount ] = atNode;
					sampleBrush[ sampleCount ] = pointBrush[ h ];
					sampleCount++;
				}
				
				// At a stamp position: draw the stamp, spawn particles from the gathered samples,
				// then restart the sample list at this point.
				if ( phase == 0 )
				{
					if ( renderSparks )
					{
						// Nodes and single-color spans keep Color.WHITE, which takes the cached
						// colorIndex bitmap. A span between two colors blends them, e.g. a = 0.5
						// from (255, 40, 40) to (255, 255, 48) gives (255, 147, 44).
						int c = Color.WHITE;
						if ( k2 > 0 && colorIndex != nextBrush )
						{
							c = Color.rgb(
									(int)( palette[ colorIndex ][ 0 ] * ( 1.0f - a ) + palette[ nextBrush ][ 0 ] * a ),
									(int)( palette[ colorIndex ][ 1 ] * ( 1.0f - a ) + palette[ nextBrush ][ 1 ] * a ),
									(int)( palette[ colorIndex ][ 2 ] * ( 1.0f - a ) + palette[ nextBrush ][ 2 ] * a ) );
						}
						// Brush 0 or 1 at nodes, 1 or 2 between them, at alpha 205 or 255 on
						// alternate frames.
						drawBrush( frameCount % 2 + ( atNode ? 0 : 1 ), x + dx, y + dy,
								frameCount % 2 * 50 + 205, c, Anchor.TOPLEFT );
						drawn++;
					}
					
					// Создаем частицы
					int spawned = 0;
					// Walks from the newest sample to the oldest; sample 0 is only used as the
					// neighbor of sample 1.
					for( int k3 = sampleCount - 1; k3 > 0; --k3 )
					{
						int age = sampleCount - k3;
						// Only samples taken at nodes spawn, and older ones less often: age 7
						// spawns when (frameCount + k3) is a multiple of 3.
						if ( sampleStart[ k3 ] && ( frameCount + k3 ) % ( age / 3 + 1 ) == 0 )
						{
							// threshold is the chance of a bright particle, since nextRandomUnit
							// is uniform in [0, 1).
							boolean brightLight = nextRandomUnit() < threshold;
							
							// A non-bright particle of age 3 at intensity 0 with stepTable entry 4
							// gets brush 2 + 4 = 6; the result is clamped to 1..11.
							int brushOffset = brightLight ? -4 : Math.min( age - 1 - (int)( intensity * 3 ), 5 );
							particleBrush[ particleHead ] = (byte)( brushOffset + stepTable[ frameCount
									% stepTable.length ] );
							if ( particleBrush[ particleHead ] < 1 )
								particleBrush[ particleHead ] = 1;
							else if ( particleBrush[ particleHead ] > brushSizes.length - 1 - 2 )
								particleBrush[ particleHead ] = (byte)( brushSizes.length - 1 - 2 );
							
							// Bright particles start at plus or minus burstSpeed times 1..2; the
							// others get a smaller random push that grows with sample age.
							float initialVx = ( brightLight ? noise.nextSign() * burstSpeed * ( 1 + nextRandomUnit() )
									: nextRandomFloat() * ( age + 2 ) * 8 );
							float initialVy = ( brightLight ? noise.nextSign() * burstSpeed * ( 1 + nextRandomUnit() )
									: nextRandomFloat() * ( age + 2 ) * 8 );
							
							float speed = brightLight ? ( 4.8f * minSide / 1000f ) : ( driftScale );
							float rand1 = nextRandomUnit();
							float rand2 = nextRandomUnit();
							
							particleColor[ particleHead ] = sampleBrush[ k3 ];
							// The start point lies at a random spot between this sample and the
							// one before it, pushed out by speed times the initial velocity.
							particlePos[ particleHead ][ 0 ] = ( rand1 * sampleX[ k3 ] + ( 1.0f - rand1 )
									* sampleX[ k3 - 1 ] + speed * initialVx );
							particlePos[ particleHead ][ 1 ] = ( speed * initialVy + ( ( 1.0f - rand1 )
									* sampleY[ k3 - 1 ] + rand1 * sampleY[ k3 ] ) );
							// Velocity mixes the zoom-scaled push with 5..10 % of the path's own
							// motion at that sample.
							particleVel[ particleHead ][ 0 ] = ( zoom * initialVx + ( rand2 * 0.05f + 0.05f )
									* sampleDX[ k3 ] );
							particleVel[ particleHead ][ 1 ] = ( zoom * initialVy + ( rand2 * 0.05f + 0.05f )
									* sampleDY[ k3 ] );
							particleAlpha[ particleHead ] = 255;
							particleAge[ particleHead ] = 0;
							// A bright particle shrinks every fadeStep updates, the others every
							// brushWeight updates.
							particleFade[ particleHead ] = (byte)( brightLight ? fadeStep : brushWeight );
							particleHead++;
							if ( particleHead >= MAX_PARTICLES ) particleHead = 0;
							
							spawned++;
							if ( spawned > limit ) break;
						}
					}
					
					// Добавляем текущую точку сэмпла
					sampleX[ 0 ] = x;
					sampleY[ 0 ] = y;
					sampleDX[ 0 ] = x - px;
					sampleDY[ 0 ] = y - py;
					sampleStart[ 0 ] = sameStroke;
					sampleCount = 1;
				} else if ( sameStroke && atNode )
				{
					// Bucket index from the stamp phase: offset 200, even frame, phaseFraction 0.5
					// and alphaSpread 120 give (200 - 60 - 20) / 2 = 60. Java division truncates
					// toward zero, so a raw 19 still lands in bucket 0 and only 18 or less is
					// dropped.
					int idx = ( Math.min( ( frameCount % 2 ) * 28 + offset - (int)( phaseFraction * ( alphaSpread ) ), 254 ) - 20 ) / 2;
					// A full bucket drops further segments for this frame only, since counts are
					// zeroed each frame.
					if ( idx >= 0 && strokeCounts[ colorIndex ][ idx ] < MAX_LINES )
					{
						strokeBuffer[ colorIndex ][ idx ][ strokeCounts[ colorIndex ][ idx ] * 4 + 0 ] = dx + px;
						strokeBuffer[ colorIndex ][ idx ][ strokeCounts[ colorIndex ][ idx ] * 4 + 1 ] = dy + py;
						strokeBuffer[ colorIndex ][ idx ][ strokeCounts[ colorIndex ][ idx ] * 4 + 2 ] = x + dx;
						strokeBuffer[ colorIndex ][ idx ][ strokeCounts[ colorIndex ][ idx ] * 4 + 3 ] = y + dy;
						strokeCounts[ colorIndex ][ idx ]++;
					}
				}
				
				// px and py hold the previous sample, the start of the next segment and the base
				// of the next sample delta.
				s++;
				px = x;
				py = y;
			}
			// Updated after all samples of the node, so sameStroke compares whole nodes.
			prevStroke = st;
		}
		
		// On about 40 % of every 200th frame, a color-cycling particle enters from the top or left
		// edge and moves diagonally at 0.14 * minSide per update.
		if ( ( frameCount % 200 == 199 ) && random.nextFloat() < 0.4f )
		{
			particleBrush[ particleHead ] = stepTable[ frameCount % stepTable.length ];
			particleColor[ particleHead ] = 0;
			
			if ( nextRandomUnit() < 0.5f )
			{
				particlePos[ particleHead ][ 0 ] = 0;
				particlePos[ particleHead ][ 1 ] = minSide * nextRandomUnit() * 0.35f;
			} else
			{
				particlePos[ particleHead ][ 0 ] = minSide * nextRandomUnit() * 0.35f;
				particlePos[ particleHead ][ 1 ] = 0;
			}
			particleVel[ particleHead ][ 0 ] = minSide * 0.14f;
			particleVel[ particleHead ][ 1 ] = minSide * 0.14f;
			particleAlpha[ particleHead ] = 255;
			particleAge[ particleHead ] = 0;
			particleHead++;
			if ( particleHead >= MAX_PARTICLES ) particleHead = 0;
		}
		
		int n = 0;
		if ( renderSparks )
		{
			for( int p = 0; p < MAX_PARTICLES; ++p )
			{
				// Each particle skips one update in four, and that skip also freezes its motion
				// for the frame.
				if ( ( frameCount + p ) % 4 != 1 && particleAlpha[ p ] > 100 )
				{
					// Adding 0 or 2 alternately makes the particle flicker between two sizes.
					byte altBrush = (byte)( particleBrush[ p ] + ( ( frameCount + p ) % 2 ) * 2 );
					colorIndex = particleColor[ p ];
					if ( colorIndex == 0 )
						colorIndex = ( ( ( p % ( palette.length / 2 ) ) + frameCount ) % ( palette.length - 1 ) ) + 1;
					
					// Color.WHITE is -1, so the particle is drawn with the bitmap cached for the
					// colorIndex just set.
					drawBrush( altBrush, dx + particlePos[ p ][ 0 ], dy + particlePos[ p ][ 1 ], particleAlpha[ p ],
							Color.WHITE, Anchor.TOPLEFT );
					n++;
					particlePos[ p ][ 0 ] += particleVel[ p ][ 0 ];
					particlePos[ p ][ 1 ] += particleVel[ p ][ 1 ];
					
					// Damping of 0.87 per update leaves about a quarter of the speed after 10
					// updates.
					particleVel[ p ][ 0 ] *= 0.87f;
					particleVel[ p ][ 1 ] *= 0.87f;
					
					// Brush indexes above 8 fade fast: 255 goes 253, 249, 241, 225, 193, 129, 1,
					// so it drops out after 7 updates.
					if ( particleBrush[ p ] > brushSizes.length - 2 - 4 )
						particleAlpha[ p ] -= 257 - particleAlpha[ p ];
					
					particleAge[ p ]++;
					// Each fade interval moves the particle to a smaller brush; past index 11 it
					// is switched off.
					if ( particleFade[ p ] > 0 && ( particleAge[ p ] % particleFade[ p ] == 0 ) )
					{
						particleBrush[ p ]++;
						if ( particleBrush[ p ] > brushSizes.length - 2 - 1 )
							particleAlpha[ p ] = 0;
					}
					
				}
			}
		}
		
		short mx = 0;
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeCap( Paint.Cap.BUTT );
		
		// With level 6 this is 43, so a higher level gives thinner lines.
		int step2 = ( 255 / level + 1 );
		
		// Column 0 is skipped because segments are always filed under the resolved color 1..15.
		for( int b1 = 1; b1 < palette.length; ++b1 )
		{
			colorIndex = b1;
			
			for( int h1 = 0; h1 < MAX_STROKES; ++h1 )
			{
				if ( strokeCounts[ b1 ][ h1 ] > 0 )
				{
					// Bucket 60 with step2 43 gives width 160 / 43 + 1 = 4.
					paint.setStrokeWidth( ( h1 + 20 ) * 2 / step2 + 1 );
					// From bucket 109 up the factor would pass 1, and alpha past 255 would wrap.
					setBrushColor( Math.min( ( h1 + 20 ) / 128.0f, 1.0f ) );
					canvas.drawLines( strokeBuffer[ b1 ][ h1 ], 0, strokeCounts[ b1 ][ h1 ] * 4, paint );
					
					if ( strokeCounts[ b1 ][ h1 ] > mx ) mx = strokeCounts[ b1 ][ h1 ];
				}
			}
		}
		
		paint.setXfermode( null );
		
		if ( debug )
			debugText = "buffer use : =" + ( mx * 100 / MAX_LINES ) + "% mc=" + ( n * 100 / MAX_PARTICLES ) + "%";

		frameCount++;
	}
	
	/**
	 * Stores view geometry and derives the scale to the canvas, the point spacing and every brush
	 * radius. With minSide 800, spacing is 10 and radii run 50, 33, 26, 22, 20, 16, 14, 12, 10, 8,
	 * 6, 5, 3, 2.
	 */
	public void setSize( int offsetX, int offsetY, int width, int height, int canvasWidth, int canvasHeight )
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.height = height;
		this.width = width;
		scaleX = (float)canvasWidth / this.width;
		scaleY = (float)canvasHeight / this.height;
		minSide = Math.min( width, height );
		spacing = minSide / 80.0f;
		
		for( int k = 0; k < brushSizes.length; ++k )
		{
			brushRadii[ k ] = Math.max( minSide / brushSizes[ k ], 1 );
		}
	}
	
	/**
	 * Fills the two end points of a span and Hermite tangents from points a short way beyond each
	 * end within the same stroke. The walk stops once a point is 3 % of minSide away by Manhattan
	 * distance (24 pixels at minSide 800).
	 */
	public void computeHandles( int idxBegin, int idxEnd, float handles[][], float tangents[][] )
	{
		handles[0][0] = points[ idxBegin ][0];
		handles[0][1] = points[ idxBegin ][1];
		handles[1][0] = points[ idxEnd ][0];
		handles[1][1] = points[ idxEnd ][1];
		
		// Follow idxEnd
		int ie = idxEnd;
		// The walk checks the stroke of the next slot but the distance of the current one, so it
		// stops on the last close point or at the stroke's end.
		while( ( pointStroke[idxEnd] == pointStroke[(ie + 1) % MAX_POINTS] )
				&& ( Math.abs( points[ie][0] - handles[1][0] )
						+ Math.abs( points[ie][1] - handles[1][1] ) ) < minSide * 0.03f )
		{
			ie++;
			ie %= MAX_POINTS;
		}
		
		// And follow idxBegin...
		int ib = idxBegin;
		while( ( pointStroke[idxBegin] == pointStroke[(ib - 1 + MAX_POINTS) % MAX_POINTS] )
				&& ( Math.abs( points[ib][0] - handles[0][0] )
						+ Math.abs( points[ib][1] - handles[0][1] ) ) < minSide * 0.03f )
		{
			ib--;
			ib = ( ib + MAX_POINTS ) % MAX_POINTS;
		}
		
		handles[2][0] = points[ie][0];
		handles[2][1] = points[ie][1];
		handles[3][0] = points[ib][0];
		handles[3][1] = points[ib][1];
		
		// Each tangent is 12.5 times the step between the end and its neighbor: begin (100, 100)
		// with the earlier point (90, 100) gives an incoming x tangent of 125.
		tangents[0][0] = ( handles[3][0] - handles[0][0] )
				* -0.5f * 25.00f; // Incoming tangent
		tangents[0][1] = ( handles[3][1] - handles[0][1] )
				* -0.5f * 25.00f; // Incoming tangent
		
		tangents[1][0] = ( handles[1][0] - handles[2][0] )
				* -0.5f * 25.00f; // outgoing tangent
		tangents[1][1] = ( handles[1][1] - handles[2][1] )
				* -0.5f * 25.00f; // outgoing tangent
	}
	
	/**
	 * Must be called before any drawing method, which all use these two without checks.
	 */
	public void setCanvas( Canvas canvas, Paint paint )
	{
		this.canvas = canvas;
		this.paint = paint;
	}
	
	/**
	 * Listeners receive the ToolEvent from saveState and loadState on whatever thread runs them.
	 */
	public void addListener( OnEventListener listener )
	{
		listeners.add( listener );
	}
	
	/**
	 * Sets up the slot, mode, executor and runnable, then posts the runnable to the handler 100 ms
	 * later.
	 */
	public boolean start( int slot, Context context, StorageMode mode )
	{
		boolean result = false;
		this.slot = slot;
		this.mode = mode;
		this.context = context;
		worker = Executors.newSingleThreadExecutor();
		storageTask = new SubmitTaskRunnable( this );
		if( mode == StorageMode.load )
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this.context );
			int hisCnt = pref.getInt( "hisCnt" + this.slot, 0 );
			
			// For load, a slot with no saved points returns false before anything is posted or
			// cleared.
			if ( hisCnt == 0 )
				return result;
			
			clearStrokes();
		}
		// This removes only the runnable just created, which is not yet posted.
		handler.removeCallbacks( storageTask );
		handler.postDelayed( storageTask, 100 );
		return true;
	}
	
	/**
	 * Empties the ring: every slot becomes (0, 0), which addPoint treats as free, and stroke id
	 * -1.
	 */
	public void clearStrokes()
	{
		for( int k = 0; k < MAX_POINTS; ++k )
		{
			points[ k ][ 0 ] = 0;
			points[ k ][ 1 ] = 0;
			pointStroke[ k ] = -1;
		}
		head = 0;
		lastHead = 0;
		count = 0;
		pendingCount = count;
	}
	
	/**
	 * Clamped at 0, so a large negative delta leaves intensity at 0.
	 */
	public void addIntensity( float delta )
	{
		intensity += delta;
		intensity = Math.max( intensity, 0 );

	}
	
	public void setDensity( int value )
	{
		density = value;
	}
	
	/**
	 * Hides all current points and stashes their count; undo restores them unless addPoint runs
	 * first.
	 */
	public void finishStroke()
	{
		pendingCount = count;
		count = 0;
	}
	
	public void setRotation( float degrees )
	{
		rotation = degrees;
	}
	
	/**
	 * Stamps up to 16 brushes on every third point back from head while they stay in the current
	 * stroke, from large to small with falling alpha (size 255 gives 255, 243, 231, and so on).
	 * The color comes from elapsed modulo 384 with phase offsets 0, 128 and 255, so the three
	 * channels shift out of step over time.
	 */
	public void drawSparkle( int size )
	{
		if ( size <= 0 ) return;
		
		int sr = (int)AppUtils.abs( ( elapsed ) % ( 64 * 6 ) - 192 + 1 ) + 64;
		int sg = (int)AppUtils.abs( ( elapsed + 128 ) % ( 64 * 6 ) - 192 + 1 ) + 64;
		int sb = (int)AppUtils.abs( ( elapsed + 255 ) % ( 64 * 6 ) - 192 + 1 ) + 64;
		int q;
		if ( size > 255 ) size = 255;
		
		paint.setXfermode( blendMode );
		
		for( q = 0; q < 16; ++q )
		{
			int k = q * 3;
			int pq = ( head - k + MAX_POINTS ) % MAX_POINTS;
			if ( k < count && pointStroke[ pq ] == strokeId )
			{
				drawBrush( q / 2, points[ pq ][ 0 ], points[ pq ][ 1 ], size - ( k * 4 ),
						Color.rgb( sr, sg, sb ), Anchor.TOPLEFT );
			} else
			{
				break;
			}
		}
		
		paint.setXfermode( null );
	}
	
	/**
	 * The next drawFrame drops the time since the previous frame from elapsed.
	 */
	public void pause()
	{
		paused = true;
	}
	
	public void setScale( float curScale )
	{
		scale = curScale;
	}
	
	public int getCount()
	{
		return count;
	}
	
	/**
	 * Opens a new stroke id only if head moved since the last call, so repeated calls without
	 * input create no empty ids.
	 */
	public void markStroke()
	{
		if ( lastHead != head )
		{
			strokeId++;
			lastHead = head;
		}
	}
	
	public void decayIntensity()
	{
		intensity *= 0.25f;
	}
	
	public Xfermode getBlendMode()
	{
		return blendMode;
	}

	public int getProgress()
	{
		return progress;
	}

	/**
	 * Writes version 1, the count, the head slot and count + 1 points (head - count through head)
	 * under keys holding the slot and ring index. It then notifies listeners and returns true even
	 * when count is 0 and nothing was written.
	 */
	public boolean saveState()
	{
		// 保存的主體方法
		com.google.analytics.tracking.android.n.b().a("proc", "savePic", "", Long.valueOf(count));
		
		if(count > 0){
			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
			ed.putInt("ver" + slot, 1);
			ed.putInt("hisCnt" + slot, count);
			ed.putInt("hisIdx" + slot, head);
			// With count 100, progress reads 0, 20, 40, 60, 80 during the loop and is set to 100
			// afterwards.
			for(int k = 0; k <= count; ++k){
				int i = (head - (count - k) + MAX_POINTS) % MAX_POINTS;
				String key = slot + "_" + i;
				ed.putInt("x" + key, points[i][0]).
				putInt("y" + key, points[i][1]).
				putInt("s" + key, pointStroke[i]).
				putInt("c" + key, pointBrush[i]);
				if(k%20 == 0){
					progress = k*100/count;
					
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Nothing reaches the preferences until this single commit.
			ed.commit();
		}
		
		progress = 100;
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// 保存おわったぜ
		ToolEvent evt = new ToolEvent( this, FileOperation.save, slot, true );
		for( int i = 0; i < listeners.size(); ++i )
		{
			( (OnEventListener)listeners.get( i ) ).onEvent( evt );
		}
		
		Log.i("", "doSavePicData : Finished!");
		
		return true;
	}

	/**
	 * Reads the same key layout back into the same ring slots, so head and count match what
	 * saveState left.
	 */
	public boolean loadState()
	{
		// ローカルからデータ読み取り
		progress = 0;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int hisCnt = pref.getInt("hisCnt" + slot, 0);
		int ver = pref.getInt("ver" + slot, 0);
		count = 0;
		head = pref.getInt("hisIdx" + slot, 0);
		lastHead = head;
		for(int k = 0; k <= hisCnt; ++k){
			// Ring slots are rebuilt from the saved head, so points return to the exact slots they
			// were saved from.
			int i = (head - (hisCnt - k) + MAX_POINTS) % MAX_POINTS;
			String key = slot + "_" + i;
			points[i][0] = pref.getInt("x" + key, 0);
			points[i][1] = pref.getInt("y" + key, 0);
			pointStroke[i] = (short)pref.getInt("s" + key, 0);
			pointBrush[i] = (byte)pref.getInt("c" + key, 0);
			// Data without a version key reads as 0, and its stored color is remapped through
			// levelMap.
			if(ver == 0)
				pointBrush[i] = levelMap[pointBrush[i]];
			
			// strokeId ends one above the id of the last point read with a positive id, so new
			// input starts a fresh stroke.
			if(pointStroke[i] > 0)
				strokeId = (short)(pointStroke[i] + 1);
			
			if(k%20 == 0){
				progress = k*100/hisCnt;
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		progress = 100;
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// hisCnt + 1 points were read, from head - hisCnt through head, as saveState wrote them.
		count = hisCnt;
		ToolEvent evt = new ToolEvent(this, FileOperation.load, slot, true);
		for(int i = 0; i < listeners.size(); ++i)
			((OnEventListener)listeners.get(i)).onEvent(evt);
		
		Log.i("", "doLoadPicData : Finished!");
		
		
		return true;
	}

	/**
	 * When finishStroke hid a stroke and nothing was drawn since, undo brings it back. Otherwise
	 * it lowers strokeId and pops points from head while they carry that id, stopping when count
	 * reaches 0.
	 */
	public void undo()
	{
		if ( count == 0 && pendingCount > 0 )
		{
			count = pendingCount;
			pendingCount = 0;
		} else
		{
			strokeId--;
			// Popped slots keep their coordinates and only lose the stroke id.
			while( pointStroke[ head ] == strokeId && count > 0 )
			{
				pointStroke[ head ] = -1;
				head = ( head - 1 + MAX_POINTS ) % MAX_POINTS;
				count--;
			}
			// Lets the next markStroke tell whether new points followed the undo.
			lastHead = head;
		}
	}
}
