/*
 * Places each widget provider through Robolectric's AppWidgetManager shadow and checks two
 * directions. Taps on widget buttons must start the app with the expected intent, and data the
 * page sends over the script bridge must show up in widgets already placed. Each test reads the
 * views returned at placement, so updates must reach those same views.
 */
package com.jaltalor.novalinx;

import static com.jaltalor.novalinx.Nova.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The four home-screen widgets, placed as a launcher places them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

  private static ShadowAppWidgetManager widgets() { return shadowOf(AppWidgetManager.getInstance(app())); }

  /**
   * Clicks the button and pops the next started activity intent, which is null if the click
   * started nothing.
   */
  private static Intent tap(View widget, int button) {
    widget.findViewById(button).performClick();
    return shadowOf(app()).getNextStartedActivity();
  }

  @Test public void pillAsksTalksAndOpensAssistant() {
    View pill = widgets().getViewFor(widgets().createWidget(NovaWidget.class, R.layout.widget_pill));
    MainActivity a = launch(tap(pill, R.id.btn_ask));
    WebView web = web(a);
    assertEquals("https://portal.example/?action=ask", shadowOf(web).getLastLoadedUrl());
    // Robolectric's WebView loads nothing, so page-finished is fired by hand and the looper is
    // advanced 800 ms before the focus script is checked.
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    idle(800);
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("e.focus()"));
    assertEquals("https://portal.example/?action=voice", tap(pill, R.id.btn_voice).getDataString());
    assertEquals(AssistActivity.class.getName(), tap(pill, R.id.btn_assist).getComponent().getClassName());
  }

  @Test public void voiceWidgetOpensAppToTalk() {
    View mic = widgets().getViewFor(widgets().createWidget(NovaVoiceWidget.class, R.layout.widget_voice));
    Intent open = tap(mic, R.id.btn_voice);
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("https://portal.example/?action=voice", open.getDataString());
  }

  /**
   * The id must name a TextView, or the cast throws.
   */
  private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

  @Test public void pageDataShowsOnInfoWidgets() {
    View briefing = widgets().getViewFor(widgets().createWidget(NovaInfoWidgets.Briefing.class, R.layout.widget_briefing));
    View reminders = widgets().getViewFor(widgets().createWidget(NovaInfoWidgets.Reminders.class, R.layout.widget_reminders));
    // Before any page data arrives, the reminders widget shows its empty view.
    assertEquals(View.VISIBLE, reminders.findViewById(R.id.w_empty).getVisibility());
    MainActivity a = launch(launcher());
    call(bridge(a), "setWidgetData",
        "{\"weather\":\"Sunny, 24°\",\"next\":\"10:00 Design review\",\"reminders\":[\"Call mom\",\"Buy milk\"]}");
    assertEquals("Sunny, 24°", text(briefing, R.id.w_weather));
    assertEquals("10:00 Design review", text(briefing, R.id.w_next));
    assertEquals("Call mom", text(reminders, R.id.w_r1));
    assertEquals("Buy milk", text(reminders, R.id.w_r2));
    // Two reminders fill the first two rows; the third row is hidden and the empty view goes away.
    assertEquals(View.GONE, reminders.findViewById(R.id.w_r3).getVisibility());
    assertEquals(View.GONE, reminders.findViewById(R.id.w_empty).getVisibility());
    assertEquals(MainActivity.class.getName(), tap(briefing, R.id.w_root).getComponent().getClassName());

    // A payload without next and with no reminders clears next to empty text and hides the rows
    // again behind the empty view.
    call(bridge(a), "setWidgetData", "{\"weather\":\"Rain\",\"reminders\":[]}");
    assertEquals(View.VISIBLE, reminders.findViewById(R.id.w_empty).getVisibility());
    assertEquals(View.GONE, reminders.findViewById(R.id.w_r1).getVisibility());
    assertEquals("", text(briefing, R.id.w_next));
  }
}
