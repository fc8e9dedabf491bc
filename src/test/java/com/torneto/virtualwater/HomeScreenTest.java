/*
 * Checks the home screen parts declared in the manifest, found the way a launcher would. The live
 * wallpaper is located through the wallpaper service intent, and its engine is driven by hand
 * against Robolectric's canvas description. The widget provider is located through the update
 * broadcast, updated for two ids, and each widget is clicked.
 */
package com.torneto.virtualwater;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperInfo;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void wallpaperDrawsTheScaledBackground() throws Exception {
        // as the wallpaper picker finds, describes and starts it
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Building WallpaperInfo parses the service's wallpaper metadata, so it fails if that
        // metadata is missing or invalid.
        WallpaperInfo info = new WallpaperInfo(context, found.get(0));
        assertEquals(WaterWallpaperService.class.getName(), info.getServiceName());
        WallpaperService service = Robolectric.buildService(WaterWallpaperService.class,
                new Intent(WallpaperService.SERVICE_INTERFACE)).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        // Robolectric attaches the engine to no window, so the framework's mDrawingAllowed flag is
        // set by reflection before any drawing.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        SurfaceHolder holder = engine.getSurfaceHolder();

        // Robolectric's canvas records each drawn bitmap as a line naming the resource and its
        // scaled size; these are the expected draws at each surface size.
        String small = "Bitmap for resource:com.torneto.virtualwater:drawable/water_bg scaled to 480 x 800 with filter true";
        String large = "Bitmap for resource:com.torneto.virtualwater:drawable/water_bg scaled to 720 x 1280 with filter true";

        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        assertEquals(List.of(small), drawn(holder));
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 720, 1280); // rescales to the new size
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        // Becoming visible again draws once more at the current 720 x 1280 size.
        assertEquals(List.of(small, large, large), drawn(holder));
        engine.onSurfaceDestroyed(holder);
        // After the surface is destroyed, a new surface change still draws.
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 720, 1280);
        assertEquals(List.of(small, large, large, large), drawn(holder));
    }

    /** What the engine has drawn on its surface so far. */
    private static List<String> drawn(SurfaceHolder holder) {
        Canvas canvas = holder.lockCanvas();
        // The description keeps building up across locks, so each call returns every draw so far,
        // one per line.
        String description = shadowOf(canvas).getDescription();
        holder.unlockCanvasAndPost(canvas);
        return Arrays.asList(description.split("\n"));
    }

    @Test
    public void widgetsShowTheBottleAndOpenTheMenu() {
        // as the widget host finds the provider
        ActivityInfo receiver = context.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), PackageManager.GET_META_DATA).get(0).activityInfo;
        assertEquals(R.xml.widget_info, receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        ComponentName provider = new ComponentName(receiver.packageName, receiver.name);
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // Two ids check that each bound widget gets its own views with the click wired.
        int[] ids = {7, 8};
        for (int id : ids) shadowOf(widgets).bindAppWidgetId(id, provider);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        // The broadcast is delivered on the main looper, so it is idled before the views exist.
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : ids) {
            View widget = shadowOf(widgets).getViewFor(id);
            widget.findViewById(R.id.iv_widget).performClick();
            // The start is recorded on the application context, not on an activity.
            Intent started = shadowOf(context).getNextStartedActivity();
            assertEquals(MenuActivity.class.getName(), started.getComponent().getClassName());
        }
    }
}
