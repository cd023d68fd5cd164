package com.jaltalor.novalinx;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

// The briefing and reminders widgets. The page sends their data through setWidgetData as
// {"weather": "...", "next": "...", "reminders": ["...", ...]}; it is kept here and drawn on
// every placed widget.
public final class NovaInfoWidgets {
  private NovaInfoWidgets() {}

  private static final int[] ROWS = {R.id.w_r1, R.id.w_r2, R.id.w_r3};

  static void save(Context ctx, String json) {
    ctx.getSharedPreferences("nova_widgets", Context.MODE_PRIVATE).edit().putString("data", json).apply();
    AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
    mgr.updateAppWidget(mgr.getAppWidgetIds(new ComponentName(ctx, Briefing.class)), briefing(ctx));
    mgr.updateAppWidget(mgr.getAppWidgetIds(new ComponentName(ctx, Reminders.class)), reminders(ctx));
  }

  private static JSONObject data(Context ctx) {
    try {
      return new JSONObject(ctx.getSharedPreferences("nova_widgets", Context.MODE_PRIVATE).getString("data", "{}"));
    } catch (Exception e) { return new JSONObject(); }
  }

  /** A tap anywhere on an info widget opens the app as it is. */
  private static RemoteViews views(Context ctx, int layout) {
    RemoteViews v = new RemoteViews(ctx.getPackageName(), layout);
    Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(ctx, 5, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    return v;
  }

  static RemoteViews briefing(Context ctx) {
    JSONObject d = data(ctx);
    RemoteViews v = views(ctx, R.layout.widget_briefing);
    v.setTextViewText(R.id.w_weather, d.optString("weather", ""));
    v.setTextViewText(R.id.w_next, d.optString("next", ""));
    return v;
  }

  static RemoteViews reminders(Context ctx) {
    JSONArray list = data(ctx).optJSONArray("reminders");
    int n = list == null ? 0 : Math.min(ROWS.length, list.length());
    RemoteViews v = views(ctx, R.layout.widget_reminders);
    for (int i = 0; i < ROWS.length; i++) {
      v.setTextViewText(ROWS[i], i < n ? list.optString(i) : "");
      v.setViewVisibility(ROWS[i], i < n ? View.VISIBLE : View.GONE);
    }
    v.setViewVisibility(R.id.w_empty, n == 0 ? View.VISIBLE : View.GONE);
    return v;
  }

  public static class Briefing extends AppWidgetProvider {
    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
      mgr.updateAppWidget(ids, briefing(ctx));
    }
  }

  public static class Reminders extends AppWidgetProvider {
    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
      mgr.updateAppWidget(ids, reminders(ctx));
    }
  }
}
