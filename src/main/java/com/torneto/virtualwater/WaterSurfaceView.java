/*
 * Animates a bottle filling with water, a water surface that stays level as the device tilts,
 * rising bubbles, and drinking once the surface tips past the top of the view. Accelerometer
 * events store a smoothed, rotation-corrected tilt. A RenderThread repeatedly calls updateFrame,
 * which advances the READYTOFILL, FILLING, IDLE, DRINKING state machine, eases the tilt and
 * rebuilds the surface matrix and clip path. drawFrame then paints the background, bubbles and
 * surface tiles through that matrix. Update and draw run while holding the surfaceHolder lock,
 * which surfaceChanged also takes before recomputing layout. Surface callbacks reset state and
 * start or join the thread, while loadSounds and releasePlayers manage the two media players,
 * whose prepared flags gate the start and pause calls.
 */
package com.torneto.virtualwater;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * Draws the water in the bottle, its tilted surface and the rising bubbles.
 */
public class WaterSurfaceView extends SurfaceView implements SensorEventListener, SurfaceHolder.Callback {
    // Fill animation related
    private FillState state;
    private int fillTime; // elapsed time since start of state FILLING, in millis
    private int fillDuration; // time required for water to fill the bottle, in millis
    /**
     * Y of the view bottom; the surface line sits at waveBaseY - waterLevel, plus the tilt
     * displacement.
     */
    private float waveBaseY;
    /**
     * Half the width of the water rectangle in wave coordinates: half the view diagonal plus a
     * quarter of the width, so the rotated water still spans the view.
     */
    private float waveRadius;
    /**
     * Horizontal shift that puts wave x = waveRadius onto the view center.
     */
    private float waveX;
    private float halfWidth;
    private float halfHeight;
    private int viewWidth;
    private int viewHeight;
    private int bottleHeight;
    /**
     * Height of water above the view bottom, in pixels; grows from 0 to bottleHeight while filling
     * and falls by drinkSpeed per millisecond while drinking.
     */
    private float waterLevel;
    private final float drinkSpeed;
    /**
     * Long.MIN_VALUE until the drinking corner test first succeeds, then the wall-clock time at
     * which it did.
     */
    private long drinkStartTime = Long.MIN_VALUE;

    // Top of water animation related
    private float[] tiltRaw;
    /**
     * Unit-length direction derived from tiltRaw; tiltCurrent eases toward it each frame and holds
     * Float.MAX_VALUE after resetState until its first update.
     */
    private float[] tiltTarget;
    private float[] tiltCurrent;
    private Matrix waveMatrix;
    private Matrix backgroundMatrix;
    /**
     * Multiplied by the tilt cosine to give waveDisplacement, the extra downward offset of the
     * surface.
     */
    private float tiltLever;
    private float waveDisplacement;
    Bitmap waveTopBitmap;
    int waveTopWidth;
    int waveTopHeight;
    private float waveScale;
    private Matrix waveTileMatrix;
    /**
     * Set by the sensor callback and cleared by updateWave, so tiltRaw is normalised only after a
     * new reading.
     */
    private boolean tiltDirty;
    float waveOffsetY;

    // Bubbles animation related
    private Vector<Bubble> bubbles;
    /**
     * Milliseconds accumulated toward the next spawn; updateBubbles subtracts bubbleInterval for
     * each bubble it creates.
     */
    private int bubbleTimer;
    private int bubbleInterval;
    private Bitmap[] bubbleBitmaps;
    private Path clipPath;
    private Rect[] bubbleSrcRects;
    private Rect bubbleDstRect;
    private final int bubbleSizeBase;
    private final int bubbleSizeRange;
    private final int bubbleSpeedBase;
    private final int bubbleSpeedRange;

    /**
     * Milliseconds a new bubble spends growing from size 0 to its baseSize.
     */
    private final int bubbleVisibleDuration;
    Random bubbleRandom;

    // background bitmap drawing
    private Path wavePath;
    private Bitmap backgroundBitmap;
    private Rect backgroundSrcRect;
    private Rect backgroundDstRect;
    /**
     * Two points (x0, y0, x1, y1) on the surface line in wave coordinates; the y entries stay 0,
     * and the x entries map to the left and right view edges before rotation. waveBoundsMapped
     * receives them in view coordinates.
     */
    private float[] waveBounds;
    /**
     * Low-pass filtered accelerometer reading; null until the first event after resetState.
     */
    private float[] smoothedTilt;
    private float[] waveBoundsMapped;

    // Services and settings
    public MainActivity activity;
    private Resources resources;
    private Context context;
    /**
     * When true, the pour and drink players are not started; players already playing are not
     * stopped by this flag.
     */
    private boolean silent;

    // Sound related
    private MediaPlayer pourPlayer;
    private MediaPlayer drinkPlayer;
    boolean pourPrepared = false;
    /**
     * If loadSounds creates the pour player while this is set, playback starts at once.
     */
    boolean pourPending = false;
    boolean drinkPrepared = false;

    SurfaceHolder surfaceHolder;
    RenderThread renderThread;
    Display display;
    /**
     * Separate generator, seeded differently from bubbleRandom, that picks each bubble's starting
     * depth.
     */
    Random levelRandom;

    private int bubbleMinX;
    private int bubbleRangeWidth;
    /**
     * Wall-clock time of the previous updateFrame; 0 after resetState, so the next delta is
     * clamped to 500 ms.
     */
    private long lastFrameTime;

    /**
     * APPEARING grows the bubble in place, MOVING raises it toward the surface, and WAITING_TO_POP
     * holds it at the surface until popTime.
     */
    private enum BubbleState {APPEARING, MOVING, WAITING_TO_POP}

    private enum FillState {READYTOFILL, FILLING, IDLE, DRINKING}

    /**
     * One bubble in wave coordinates, where y is depth below the surface line and y = 0 is the
     * surface.
     */
    private class Bubble {
        private int ageMillis;
        private BubbleState bubbleState;
        private int x;
        private float y;
        private float speed; // pixels per millisecond
        private int baseSize;
        private int size;
        private int bitmapIndex;
        private long popTime;

        /**
         * Size lies in [bubbleSizeBase, bubbleSizeBase + bubbleSizeRange) and x in [bubbleMinX,
         * bubbleMinX + bubbleRangeWidth - baseSize), with that span floored at 1; nextInt needs
         * bubbleSizeRange, bubbleSpeedRange and bottleHeight to be positive.
         */
        public Bubble() {
            baseSize = bubbleSizeBase + bubbleRandom.nextInt(bubbleSizeRange);
            // Example: base 120 plus a random 30 gives 150 / 1000 = 0.15 pixels per millisecond.
            speed = (bubbleSpeedBase + bubbleRandom.nextInt(bubbleSpeedRange)) / 1000.0f;
            x = bubbleMinX + bubbleRandom.nextInt(Math.max(1, bubbleRangeWidth - baseSize));
            y = levelRandom.nextInt(bottleHeight);
            bubbleState = BubbleState.APPEARING;
            bitmapIndex = bubbleRandom.nextInt(bubbleBitmaps.length);
        }
    }

    public WaterSurfaceView(Context context) {
        this(context, null);
    }

    public WaterSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Loads sizes, speeds, timings and bitmaps from resources and registers itself as the surface
     * callback; loadSounds later replaces fillDuration with the pour sound's length.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WaterSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        attachHolder(this.getHolder(), true);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        bubbleRandom = new Random(System.currentTimeMillis());
        levelRandom = new Random(System.currentTimeMillis() / 2);
        this.context = context;
        resources = context.getResources();
        state = FillState.READYTOFILL;
        bubbles = new Vector<Bubble>();
        setSoundEffectsEnabled(false);
        bubbleSizeBase = resources.getInteger(R.integer.bubbles_size_base);
        bubbleSizeRange = resources.getInteger(R.integer.bubbles_size_range);
        // Read as pixel sizes so speeds scale with density; Bubble divides by 1000 to get pixels
        // per millisecond.
        bubbleSpeedBase = resources.getDimensionPixelSize(R.dimen.bubbles_speed_base);
        bubbleSpeedRange = resources.getDimensionPixelSize(R.dimen.bubbles_speed_range);
        bubbleInterval = resources.getInteger(R.integer.virtualwater_bubbles_interval_default);
        bubbleVisibleDuration = resources.getInteger(R.integer.virtualwater_bubbles_visable_duration);
        fillDuration = resources.getInteger(R.integer.virtualwater_bottle_fill_duration);
        drinkSpeed = resources.getDimensionPixelSize(R.dimen.drinking_speed) / 1000.0f;
        waveTileMatrix = new Matrix();
        waveMatrix = new Matrix();
        backgroundMatrix = new Matrix();
        // A bubble's bitmapIndex selects one of these three bitmaps and the full-image source
        // rectangle at the same index in bubbleSrcRects.
        bubbleBitmaps = new Bitmap[3];
        bubbleBitmaps[0] = ((BitmapDrawable) resources.getDrawable(R.drawable.water_bubble)).getBitmap();
        bubbleBitmaps[1] = ((BitmapDrawable) resources.getDrawable(R.drawable.water_bubble2)).getBitmap();
        bubbleBitmaps[2] = ((BitmapDrawable) resources.getDrawable(R.drawable.water_bubble3)).getBitmap();
        bubbleSrcRects = new Rect[4];
        bubbleSrcRects[0] = new Rect(0, 0,
                bubbleBitmaps[0].getWidth(), bubbleBitmaps[0].getHeight());
        bubbleSrcRects[1] = new Rect(0, 0,
                bubbleBitmaps[1].getWidth(), bubbleBitmaps[1].getHeight());
        bubbleSrcRects[2] = new Rect(0, 0,
                bubbleBitmaps[2].getWidth(), bubbleBitmaps[2].getHeight());
        bubbleDstRect = new Rect();

        backgroundBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.water_bg)).getBitmap();
        backgroundSrcRect = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
        backgroundDstRect = new Rect();

        clipPath = new Path();
        wavePath = new Path();
        tiltRaw = new float[2];
        tiltTarget = new float[2];
        tiltCurrent = new float[2];
        waveBounds = new float[4];
        waveBoundsMapped = new float[4];
        waveTopBitmap = BitmapFactory.decodeResource(resources, R.drawable.water_top);
        waveTopWidth = waveTopBitmap.getWidth();
        waveTopHeight = waveTopBitmap.getHeight();
    }

    /**
     * Recomputes the water surface transform and clip path from the current tilt.
     * Called once per frame.
     */
    private final void updateWave() {
        // Example: tiltRaw (0, 9.8) has magnitude 9.8 and becomes (0, 1), the upright position,
        // which leaves the surface unrotated.
        if (tiltDirty) {
            tiltDirty = false;
            float mag = 0;
            for (int i = 0; i < tiltRaw.length; i++) {
                mag += tiltRaw[i] * tiltRaw[i];
            }
            mag = (float) Math.sqrt(mag);
            if (mag > 0.0001f) {
                for (int i = 0; i < tiltRaw.length; i++) {
                    tiltTarget[i] = tiltRaw[i] / mag;
                }
            } else {
                // A near-zero reading has no direction, so this frame keeps the previous matrix
                // and clip path.
                return;
            }
        }

        // The first update after a reset snaps to the target instead of easing from the marker
        // value.
        if (tiltCurrent[0] == Float.MAX_VALUE) {
            tiltCurrent[0] = tiltTarget[0];
            tiltCurrent[1] = tiltTarget[1];
        }

        // current tilt slowly approaches target to smooth out the animation
        if (tiltCurrent[0] != tiltTarget[0]) {
            // Each step closes 10% of the gap, at least 0.0005, and is clamped so it never passes
            // the target. Example: going from 0 toward 1, the component takes the values 0.1, 0.19
            // and 0.271.
            if (tiltCurrent[0] > tiltTarget[0]) {
                tiltCurrent[0] -= Math.max(0.0005f, (tiltCurrent[0] - tiltTarget[0]) * 0.1f);
                if (tiltCurrent[0] < tiltTarget[0]) {
                    tiltCurrent[0] = tiltTarget[0];
                }
            } else {
                tiltCurrent[0] += Math.max(0.0005f, (tiltTarget[0] - tiltCurrent[0]) * 0.1f);
                if (tiltCurrent[0] > tiltTarget[0]) {
                    tiltCurrent[0] = tiltTarget[0];
                }
            }
        }
        if (tiltCurrent[1] != tiltTarget[1]) {
            if (tiltCurrent[1] > tiltTarget[1]) {
                tiltCurrent[1] -= Math.max(0.0005f, (tiltCurrent[1] - tiltTarget[1]) * 0.1f);
                if (tiltCurrent[1] < tiltTarget[1]) {
                    tiltCurrent[1] = tiltTarget[1];
                }
            } else {
                tiltCurrent[1] += Math.max(0.0005f, (tiltTarget[1] - tiltCurrent[1]) * 0.1f);
                if (tiltCurrent[1] > tiltTarget[1]) {
                    tiltCurrent[1] = tiltTarget[1];
                }
            }
        }
        waveMatrix.reset();
        // Rotates about the view center with sine -tiltCurrent[0] and cosine tiltCurrent[1];
        // because the two are eased separately, the pair may not be unit length mid-transition,
        // which scales the surface slightly.
        waveMatrix.setSinCos(-tiltCurrent[0], tiltCurrent[1], halfWidth, halfHeight);
        // Upright (cosine 1) the surface drops by the full tiltLever; tilted sideways (cosine near
        // 0) the drop shrinks toward 0.
        waveDisplacement = Math.abs(tiltLever * tiltCurrent[1]);
        // preTranslate applies this shift before the rotation, so wave x = waveRadius lands on the
        // view center and wave y = 0 lands at waveBaseY - waterLevel + waveDisplacement.
        waveMatrix.preTranslate(waveX, waveBaseY - waterLevel + waveDisplacement);
        clipPath.reset();
        // The clip follows the same transform, so the background is cut along the tilted surface.
        clipPath.addPath(wavePath, waveMatrix);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // nothing to do here
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Accelerometer axes are swapped and signed so that the tilt stays in screen coordinates
        // for 90, 180 and 270 degree rotations.
        float[] tilt = new float[event.values.length];
        for (int i = 0; i < tilt.length; i++) {
            tilt[i] = event.values[i];
        }
        // Example for ROTATION_90: a reading (x, y) becomes (-y, x).
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                break;
            case Surface.ROTATION_90:
                tilt[0] = -event.values[1];
                tilt[1] = event.values[0];
                break;
            case Surface.ROTATION_180:
                tilt[0] = -event.values[0];
                tilt[1] = -event.values[1];
                break;
            case Surface.ROTATION_270:
                tilt[0] = event.values[1];
                tilt[1] = -event.values[0];
                break;
        }
        // Seeding with the first reading keeps the filter from rising slowly out of 0.
        if (smoothedTilt == null) {
            smoothedTilt = new float[2];
            for (int i = 0; i < smoothedTilt.length; i++) {
                smoothedTilt[i] = tilt[i];
            }
        }
        for (int i = 0; i < smoothedTilt.length; i++) {
            // Keeps 80% of the previous value: a previous 0 and a new 10 give 2.
            smoothedTilt[i] = smoothedTilt[i] * 0.8f + tilt[i] * 0.19999999f;
        }
        // Before filling starts, readings only feed the filter, so the surface stays upright; the
        // x axis is negated for screen orientation.
        if (state != FillState.READYTOFILL) {
            tiltRaw[0] = -smoothedTilt[0];
            tiltRaw[1] = smoothedTilt[1];
            tiltDirty = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Holds the same lock the render thread takes for updateFrame and drawFrame, so layout
        // fields never change mid-frame.
        synchronized (surfaceHolder) {
            updateLayout();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Clears bubbles and sound unless the bottle is IDLE, and returns the tilt to upright
        // before any frame is drawn.
        resetState();

        if (renderThread == null) {
            // on API 23 and above the render thread is started after a short delay
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The Handler is bound to the calling thread's looper, which creates and starts
                // the thread 50 ms later.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                renderThread = new RenderThread();
                                renderThread.setRunning(true);
                                renderThread.start();

                            }
                        },
                        50);

            } else {
                renderThread = new RenderThread();
                renderThread.setRunning(true);
                renderThread.start();

            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // join returns only once the render loop has ended, so no frame is drawn after this
        // callback.
        stopRenderThread();

        System.gc();
    }

    /**
     * Tiles the surface bitmap along wave y = 0 from x = 0 to 2 * waveRadius, alternating plain
     * and mirrored copies so each seam joins a tile to its own mirror image. With interval 40 the
     * tiles cover 0–40, 40–80 mirrored, 80–120, and 120–160 mirrored.
     */
    private void drawWaveTiles(Canvas canvas) {
        // Truncated to whole pixels; it must be positive for the loop to advance.
        int interval = (int) (waveTopWidth * waveScale);
        int cycleWidth = 0;
        int counter = 0;
        waveTileMatrix.setScale(waveScale, waveScale, 0, 0);
        waveTileMatrix.postTranslate(0, waveOffsetY);

        // every other tile is mirrored horizontally
        for (int i = 0; i < waveRadius * 2; i += interval) {
            canvas.drawBitmap(waveTopBitmap, waveTileMatrix, null);
            if ((++counter & 1) == 1) {
                cycleWidth += interval * 2;
                waveTileMatrix.setScale(-waveScale, waveScale, 0, 0);
            } else {
                waveTileMatrix.setScale(waveScale, waveScale, 0, 0);
            }
            waveTileMatrix.postTranslate(cycleWidth, waveOffsetY);
        }
    }

    /**
     * Draws the background in view coordinates, clipped to the tilted water. Bubbles and surface
     * tiles are drawn after concatenating waveMatrix, so they rotate and move with the water.
     */
    public void drawFrame(Canvas canvas) {
        canvas.drawColor(0xffe4f7fe);
        if (state == FillState.READYTOFILL) {
            return;
        }
        // save and restore undo the clip and matrix, so the second pass starts from an
        // untransformed canvas.
        canvas.save();
        try {
            canvas.clipPath(clipPath);
            canvas.drawBitmap(backgroundBitmap, backgroundSrcRect, backgroundDstRect, null);
            canvas.concat(waveMatrix);

            for (Bubble bubble : bubbles) {
                int top = (int) bubble.y;
                bubbleDstRect.set(bubble.x, top, bubble.x + bubble.size, top + bubble.size);
                canvas.drawBitmap(bubbleBitmaps[bubble.bitmapIndex],
                        bubbleSrcRects[bubble.bitmapIndex], bubbleDstRect, null);
            }
        } finally {
            canvas.restore();
        }

        // The tiles are drawn without the clip so they can sit on and just above the surface line.
        canvas.save();
        try {
            canvas.concat(waveMatrix);
            drawWaveTiles(canvas);
        } finally {
            canvas.restore();
        }
    }

    /**
     * Extends the line through the mapped waveBounds points and takes its y at x = 0 (d1) and x =
     * viewWidth (d2); a negative value means the surface is above the top of the view at that
     * edge. Example: mapped points (0, 100) and (1000, -50) with viewWidth 1000 give d1 = 100 and
     * d2 = -50, so the result is true.
     */
    private boolean isWaterlineClear() {
        // The DRINKING branch of updateFrame reads waveBoundsMapped, so there it reflects the most
        // recent call to this method.
        waveMatrix.mapPoints(waveBoundsMapped, waveBounds);

        float dx = waveBoundsMapped[2] - waveBoundsMapped[0];
        // A span under 0.0001 counts as clear, including the negative span when the view is upside
        // down.
        if (dx < 0.0001f) {
            return true;
        }
        float d1 = waveBoundsMapped[1] + (waveBoundsMapped[3] - waveBoundsMapped[1])
                * (0 - waveBoundsMapped[0]) / dx;
        float d2 = waveBoundsMapped[1] + (waveBoundsMapped[3] - waveBoundsMapped[1])
                * (viewWidth - waveBoundsMapped[0]) / dx;
        if (d1 < 0 || d2 < 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns to READYTOFILL with no bubbles and rewinds any playing sound, so the next frame
     * starts a fresh fill.
     */
    private void resetPlayback() {
        bubbles.removeAllElements();
        state = FillState.READYTOFILL;

        if (pourPlayer != null && pourPrepared && pourPlayer.isPlaying()) {
            pourPlayer.pause();
            pourPlayer.seekTo(0);
        }
        if (drinkPlayer != null && drinkPrepared && drinkPlayer.isPlaying()) {
            drinkPlayer.pause();
            drinkPlayer.seekTo(0);
        }
    }

    private void resetState() {
        // An IDLE bottle keeps its water and bubbles across a surface recreation; every other
        // state restarts from READYTOFILL.
        if (state != FillState.IDLE) {
            resetPlayback();
        }
        lastFrameTime = 0;
        smoothedTilt = null;
        tiltTarget[0] = 0;
        tiltTarget[1] = 1;
        tiltRaw[0] = 0;
        tiltRaw[1] = 1;
        // The MAX_VALUE marker makes updateWave snap tiltCurrent straight to the upright target
        // (0, 1).
        tiltCurrent[0] = Float.MAX_VALUE;
        tiltCurrent[1] = Float.MAX_VALUE;
        tiltDirty = false;
        if (pourPlayer != null && pourPrepared && pourPlayer.isPlaying()) {
            pourPlayer.pause();
            pourPlayer.seekTo(0);
        }
        if (drinkPlayer != null && drinkPrepared && drinkPlayer.isPlaying()) {
            drinkPlayer.pause();
            drinkPlayer.seekTo(0);
        }
    }

    /**
     * Derives all size-dependent geometry from the current view size, then rebuilds the surface
     * transform.
     */
    private void updateLayout() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        halfWidth = viewWidth >> 1;
        halfHeight = viewHeight >> 1;
        backgroundDstRect.right = viewWidth;
        // Fits the background to the view width keeping its aspect ratio, but never shorter than
        // the view; a 720 x 1280 bitmap in a 1080 x 1920 view gives 1280 * 1080 / 720 = 1920.
        backgroundDstRect.bottom = backgroundBitmap.getHeight() * viewWidth
                / backgroundBitmap.getWidth();
        if (backgroundDstRect.bottom < viewHeight) {
            backgroundDstRect.bottom = viewHeight;
        }

        // A resource percentage of the view height; 60 with viewHeight 2000 gives 1200 pixels.
        bottleHeight = resources.getInteger(R.integer.virtualwater_bottle__height_perc) * viewHeight / 100;
        // A 1080 x 1920 view has a half-diagonal of about 1101, so waveRadius is about 1101 + 270
        // = 1371.
        waveRadius = (float) Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight) + viewWidth
                * 0.25f;
        waveX = -waveRadius + halfWidth;
        waveBaseY = viewHeight;

        float scale = (waveRadius + halfWidth / 2) * 2 / backgroundBitmap.getWidth();
        backgroundMatrix.reset();
        backgroundMatrix.postScale(scale, scale, 0, 0);
        backgroundMatrix.postTranslate(-halfWidth / 2, 0);
        wavePath.reset();
        // The water body in wave coordinates, from y = 0 at the surface down to 1.5 view heights;
        // clipPath is this rectangle mapped through waveMatrix.
        wavePath.addRect(-viewWidth / 2, 0, viewWidth * 3, viewHeight + viewHeight / 2,
                Path.Direction.CW);
        // Bubble x values run from bubbleMinX to bubbleMinX + bubbleRangeWidth - size. In wave
        // coordinates that is a span of viewHeight centered on waveRadius, which maps to the view
        // center.
        bubbleMinX = (int) (waveRadius - (viewHeight >> 1));
        bubbleRangeWidth = viewHeight;
        waveBounds[0] = waveRadius - (viewWidth >> 1);
        waveBounds[2] = waveBounds[0] + viewWidth;
        int bottomHeight = resources.getInteger(R.integer.virtualwater_bottle__height_perc) * viewWidth / 100;
        // With percentage 60 in a 1080 x 1920 view: 1152 - 960 - 648 + 540 = 84.
        tiltLever = bottleHeight - halfHeight - bottomHeight + halfWidth;
        // The tile becomes 2.5% of the view height tall and is lifted by 5% of that; for
        // viewHeight 2000 it is 50 pixels high and lifted 2.5.
        waveScale = viewHeight * 0.025f / waveTopHeight;
        waveOffsetY = -(viewHeight * 0.025f * 0.05f);
        // Refreshes waveMatrix and clipPath, so the next frame uses the new geometry.
        updateWave();
    }

    public void attachHolder(SurfaceHolder surfaceHolder, boolean enableCallback) {
        this.surfaceHolder = surfaceHolder;
        this.surfaceHolder.addCallback(this);
    }

    public void updateFrame() {
        // Turns READYTOFILL into FILLING before the switch below, on the first frame that sees it.
        startFilling();
        long now = System.currentTimeMillis();
        int delta = (int) (now - lastFrameTime);
        lastFrameTime = now;
        // A backwards clock gives 0, and long gaps, such as the first frame after resetState, are
        // capped at 500 ms.
        if (delta < 0) {
            delta = 0;
        } else if (delta > 500) {
            delta = 500; // do not jump more than 500 ms in a single step
        }
        switch (state) {
            case READYTOFILL:
                break;
            case FILLING:
                fillTime += delta;
                if (fillTime < fillDuration) {
                    // The integer arithmetic happens before the float store: fillTime 1000,
                    // bottleHeight 1200 and fillDuration 4000 give 300 pixels.
                    waterLevel = fillTime * bottleHeight / fillDuration;
                } else {
                    if (pourPlayer != null && pourPrepared) {
                        if (pourPlayer.isPlaying()) {
                            pourPlayer.pause();
                            pourPlayer.seekTo(0);
                        }
                    } else {
                        pourPending = false; // the bottle is full, nothing is left to start
                    }
                    waterLevel = bottleHeight;
                    state = FillState.IDLE;
                }
                updateWave();
                updateBubbles(delta);
                break;
            case IDLE:
                updateWave();
                updateBubbles(delta);
                // Drinking begins when the surface leaves the top of the view at either edge.
                if (isWaterlineClear()) {
                    if (!silent && drinkPlayer != null && drinkPrepared && !drinkPlayer.isPlaying()) {
                        drinkPlayer.start();
                    }
                    state = FillState.DRINKING;
                }
                break;
            case DRINKING:
                // Restarts the drink sound each time it finishes while drinking continues.
                if (!silent && drinkPlayer != null && drinkPrepared && !drinkPlayer.isPlaying()) {
                    drinkPlayer.start();
                }
                updateWave();
                updateBubbles(delta);
                float dx = waveBoundsMapped[2] - waveBoundsMapped[0];
                boolean complete = false;
                // Tests the top-left corner (0, 0) when tiltCurrent[0] is negative and the
                // top-right corner (viewWidth, 0) otherwise. The sign of the cross product of the
                // line direction (dx, dy) with the vector from the first mapped point to that
                // corner gives the corner's side; a near-vertical line compares its x with the
                // view edge instead.
                if (tiltCurrent[0] < 0) {
                    if (Math.abs(dx) < 0.0001f) {
                        complete = waveBoundsMapped[0] < 0;
                    } else {
                        complete = waveBoundsMapped[0]
                                * (waveBoundsMapped[3] - waveBoundsMapped[1]) - waveBoundsMapped[1]
                                * dx < 0;
                    }
                } else {
                    if (Math.abs(dx) < 0.0001f) {
                        complete = waveBoundsMapped[0] > viewWidth;
                    } else {
                        complete = -(viewWidth - waveBoundsMapped[0])
                                * (waveBoundsMapped[3] - waveBoundsMapped[1]) - waveBoundsMapped[1]
                                * dx < 0;
                    }
                }
                // Three wall-clock seconds after the test first held, the activity is told the
                // bottle is empty and the loop is asked to stop after this frame.
                if (complete) {
                    waterLevel -= delta * drinkSpeed;
                    if (drinkStartTime == Long.MIN_VALUE) {
                        drinkStartTime = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - drinkStartTime > 3 * 1000) {
                        activity.onBottleEmpty();
                        renderThread.setRunning(false);
                    }
                } else {
                    // Once the waterline no longer leaves the view, the bottle returns to IDLE.
                    waterLevel -= delta * drinkSpeed;
                    if (!isWaterlineClear()) {
                        state = FillState.IDLE;
                    }
                }
                break;
        }
    }

    /**
     * Draws frames back to back without sleeping, and posts each locked canvas in finally even if
     * drawing throws.
     */
    public class RenderThread extends Thread {
        /**
         * volatile, so a setRunning(false) from another thread, or from updateFrame, ends the loop
         * at the next check.
         */
        private volatile boolean running = false;

        public void setRunning(boolean run) {
            running = run;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void run() {
            while (running) {
                Canvas c = null;
                try {
                    c = surfaceHolder.lockCanvas(null);
                    // lockCanvas returns null while the surface is unavailable; the loop then
                    // simply tries again.
                    if (c != null) {
                        synchronized (surfaceHolder) {
                            updateFrame();
                            drawFrame(c);
                        }
                    }
                } finally {
                    if (c != null) {
                        try {
                            surfaceHolder.unlockCanvasAndPost(c);
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                }
            }
        }
    }

    /**
     * Retries join after interrupts until the loop ends; calling this from the render thread
     * itself would block forever in join.
     */
    public void stopRenderThread() {
        if (renderThread != null) {
            boolean retry = true;
            renderThread.setRunning(false);
            while (retry) {
                try {
                    renderThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    // try again shutting down the thread
                }
            }
            renderThread = null;
        }
    }

    /**
     * Each prepared flag is cleared before release, so flag-guarded calls skip the player, and the
     * null fields let loadSounds create new players.
     */
    public void releasePlayers() {
        if (pourPlayer != null) {
            pourPrepared = false;
            pourPlayer.release();
            pourPlayer = null;
        }
        if (drinkPlayer != null) {
            drinkPrepared = false;
            drinkPlayer.release();
            drinkPlayer = null;
        }
    }

    /**
     * MediaPlayer.create returns an already prepared player.
     */
    public void loadSounds() {
        if (pourPlayer == null && !pourPrepared) {
            pourPlayer = MediaPlayer.create(context, R.raw.water_bottle_pour);
            pourPlayer.setLooping(false);
            // create returns the player already prepared, so no OnPreparedListener would run.
            pourPrepared = true;
            if (pourPending) {
                pourPending = false;
                pourPlayer.start();
            }
            // Filling now lasts as long as the pour sound, so the level reaches the top as the
            // sound ends.
            fillDuration = pourPlayer.getDuration();
        }
        if (drinkPlayer == null) {
            drinkPlayer = MediaPlayer.create(context, R.raw.water_bottle_drink);
            drinkPrepared = true;
        }

        // resetState stops both players if they are playing and, unless the bottle is IDLE,
        // restarts the fill.
        resetState();
    }

    /**
     * Takes effect on later frames: the new interval changes the spawn rate, and silent only
     * blocks future starts.
     */
    public void applySettings(WaterSettings settings) {
        bubbleInterval = settings.bubbleInterval;
        silent = settings.soundOff;
        invalidate();
    }

    /**
     * Has no effect outside READYTOFILL, so the per-frame calls from updateFrame only act once per
     * fill.
     */
    public void startFilling() {
        if (state == FillState.READYTOFILL) {
            fillTime = 0;
            waveDisplacement = 0;
            waveMatrix.reset();
            waterLevel = 0;
            if (!silent && pourPlayer != null && pourPrepared && !pourPlayer.isPlaying()) {
                pourPlayer.start();
            }
            state = FillState.FILLING;
        }
    }

    /**
     * Spawns bubbles at a fixed interval and steps each through its states; bubbleInterval must be
     * positive or the spawn loop never ends.
     */
    private void updateBubbles(int delta) {
        bubbleTimer += delta;
        // A long delta spawns several bubbles: timer 150 plus delta 500 is 650, which with
        // interval 200 gives three bubbles and leaves 50.
        while (bubbleTimer >= bubbleInterval) {
            bubbleTimer -= bubbleInterval;
            bubbles.add(new Bubble());
        }

        Iterator<Bubble> it = bubbles.iterator();
        while (it.hasNext()) {
            Bubble bubble = it.next();
            switch (bubble.bubbleState) {
                case APPEARING:
                    bubble.ageMillis += delta;
                    if (bubble.ageMillis >= bubbleVisibleDuration) {
                        // The part of delta past the growth time becomes upward motion, so the
                        // bubble loses no time.
                        int remainder = bubble.ageMillis - bubbleVisibleDuration; // will catch up
                        bubble.y -= bubble.speed * remainder;
                        bubble.size = bubble.baseSize;
                        bubble.bubbleState = BubbleState.MOVING;
                    } else {
                        // Age 100, baseSize 40 and a 400 ms duration give size 10.
                        bubble.size = bubble.ageMillis * bubble.baseSize / bubbleVisibleDuration;
                    }
                    break;
                case MOVING:
                    bubble.y -= bubble.speed * delta;
                    if (bubble.y <= 0) {
                        bubble.y = 0;
                        bubble.bubbleState = BubbleState.WAITING_TO_POP;
                        // Popping is timed on the wall clock, not on frame deltas: the bubble is
                        // removed 650 ms from now.
                        bubble.popTime = System.currentTimeMillis() + 650;
                    }
                    break;
                case WAITING_TO_POP:
                    break;
            }
            // Also runs for a bubble that reached the surface this frame; removal goes through the
            // iterator so the iteration over the Vector stays valid.
            if (bubble.bubbleState == BubbleState.WAITING_TO_POP) {
                if (System.currentTimeMillis() - bubble.popTime >= 0) {
                    it.remove();
                }
            }
        }
    }
}
