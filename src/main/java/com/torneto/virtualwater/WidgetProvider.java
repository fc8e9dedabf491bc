/*
 * Sets up each home-screen widget instance so that tapping its image opens MenuActivity.
 */
package com.torneto.virtualwater;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            Intent intent = new Intent(context, MenuActivity.class);
            // The intent, request code 0 and flags 0 are the same for every widget, so each gets
            // an equal PendingIntent.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            final RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.water_widget);
            view.setOnClickPendingIntent(R.id.iv_widget, pendingIntent);

            // Replaces the widget's whole view with this layout and click action.
            manager.updateAppWidget(appWidgetIds[i], view);
        }
    }
}
