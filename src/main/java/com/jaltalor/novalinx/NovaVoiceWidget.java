/*
 * Fills each placed voice widget with a layout whose mic button opens the main activity with the
 * voice action built by NovaWidget.launch.
 */
package com.jaltalor.novalinx;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

// Mic button. Tapping launches the main activity with ?action=voice.
public class NovaVoiceWidget extends AppWidgetProvider {
  @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    for (int id : ids) {
      RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_voice);
      // Request code 3 keeps this PendingIntent apart from the pill widget's voice button, which
      // builds the same intent with code 2.
      PendingIntent p = NovaWidget.launch(ctx, "voice", 3);
      v.setOnClickPendingIntent(R.id.btn_voice, p);
      mgr.updateAppWidget(id, v);
    }
  }
}
