package com.jaltalor.novalinx;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

public class NovaWidget extends AppWidgetProvider {

  /**
   * Each button needs its own request code so that FLAG_UPDATE_CURRENT on one never rewrites
   * another. FLAG_IMMUTABLE is required when targeting Android 12 and later.
   */
  static PendingIntent launch(Context ctx, String action, int req) {
    Intent i = new Intent(ctx, MainActivity.class);
    i.setAction(Intent.ACTION_VIEW);
    // The command travels in the data URI on the site's home, e.g. "?action=ask", and reaches the
    // main activity as ACTION_VIEW.
    i.setData(Uri.parse(MainActivity.HOME + "?action=" + action));
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return PendingIntent.getActivity(ctx, req, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    for (int id : ids) {
      RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_pill);
      // Ask and voice open the main activity with an action; assist opens AssistActivity.
      v.setOnClickPendingIntent(R.id.btn_ask, launch(ctx, "ask", 1));
      v.setOnClickPendingIntent(R.id.btn_voice, launch(ctx, "voice", 2));
      Intent a = new Intent(ctx, AssistActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Code 4 stays clear of codes 1–3, which the other widget buttons use.
      PendingIntent ap = PendingIntent.getActivity(ctx, 4, a,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      v.setOnClickPendingIntent(R.id.btn_assist, ap);
      mgr.updateAppWidget(id, v);
    }
  }
}
