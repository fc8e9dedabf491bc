/*
 * Runs a live wallpaper that paints one drawable resource, scaled to the surface, as the whole
 * background. The image is first decoded at a reduced sample size to save memory and then scaled
 * to the exact surface width and height. onSurfaceChanged records the size and reloads when no
 * bitmap is held or its size differs, loadBackground draws right after loading, and
 * onVisibilityChanged redraws when the wallpaper becomes visible. A lock serializes replacing the
 * bitmap with drawing it, and onSurfaceDestroyed drops the bitmap so the next surface change
 * reloads it.
 */
package com.torneto.virtualwater;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class WaterWallpaperService extends WallpaperService {

    /**
     * Decodes in two passes: the first reads only the size, the second decodes pixels at a sample
     * size derived from it, giving a bitmap near but not exactly width by height.
     */
    private static Bitmap decodeSampled( Resources res, int resId, int width, int height) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, width, height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Divides the image's shorter side by the matching target when either dimension is too big: a
     * 4000x2000 image for a 1000x500 target gives round(2000/500) = 4, while 2000x1000 for
     * 1080x1920 gives round(1000/1920) = 1. A result of 0 is treated by BitmapFactory as 1.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int width, int height) {
        // Raw height and width of image
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        int inSampleSize = 1;

        if (imageHeight > height || imageWidth > width) {
            if (imageWidth > imageHeight) {
                inSampleSize = Math.round((float) imageHeight / height);
            } else {
                inSampleSize = Math.round((float) imageWidth / width);
            }
        }
        return inSampleSize;
    }

    /**
     * Loads and scales the image
     * @param res - resources from context
     * @param resId - drawable resource to load
     * @param width - new dimension
     * @param height - new dimension
     * @return The scaled image.
     */
    public static Bitmap loadScaledBitmap(Resources res, int resId, int width, int height) {
        // Filtered scaling stretches the sampled bitmap to exactly width by height, so the aspect
        // ratio is not kept.
        return Bitmap.createScaledBitmap(decodeSampled(res, resId, width, height), width, height, true);
    }

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    private class WallpaperEngine extends Engine {
        private Bitmap background;
        private int resId;
        /**
         * Guards background so it is not replaced while drawBackground draws it.
         */
        private Object lock = new Object();

        private int surfaceWidth;
        private int surfaceHeight;

        public WallpaperEngine() {
            super();
        }

        private void drawBackground( ) {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // lockCanvas may return null when the surface is not ready; then nothing is drawn
                // or posted.
                c = holder.lockCanvas();
                synchronized (lock) {
                    if (c != null && background != null) {
                        c.drawBitmap(background, 0, 0, null);
                    }
                }
            } finally {
                // Only a canvas that was actually locked may be unlocked and posted.
                if (c != null)
                    holder.unlockCanvasAndPost(c);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;
            // Loads when no bitmap is held or the size has changed, so the bitmap always fits.
            if (background == null || background.getWidth() != width
                    || background.getHeight() != height) {
                loadBackground(resId);
            }
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing the bitmap makes the next onSurfaceChanged reload it.
            this.background = null;
            System.gc();
        }

        @Override
        public void onVisibilityChanged( boolean visible ) {
            if ( visible ) {
                // Redraws only on becoming visible; hiding draws nothing.
                drawBackground();
            }
        }

        private void loadBackground( int resourceId ) {
            synchronized (lock) {
                Resources res = WaterWallpaperService.this.getResources();
                // Uses the size stored by onSurfaceChanged, so that must be set first.
                this.background = loadScaledBitmap( res, R.drawable.water_bg,
                        surfaceWidth, surfaceHeight );
            }
            // Draws right after loading so the new bitmap shows without waiting for a visibility
            // change; drawBackground takes the lock itself.
            drawBackground();
        }
    }
}
