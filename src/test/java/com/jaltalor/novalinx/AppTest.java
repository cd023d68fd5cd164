package com.jaltalor.novalinx;

import static com.jaltalor.novalinx.Nova.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's launch, theme, back and state, and the app facts the page reads. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test public void launchLoadsSiteUnderOpeningOverlay() throws Exception {
    MainActivity a = launch(launcher());
    WebView web = web(a);
    assertEquals("https://portal.example/", shadowOf(web).getLastLoadedUrl());
    assertNotNull(bridge(a));
    // The system splash is held until the overlay starts.
    assertFalse(get(a, "ready"));
    WebView splash = get(a, "splashWeb");
    assertTrue(shadowOf(splash).getLastLoadDataWithBaseURL().data.contains("NovaSplash"));
    Object overlay = shadowOf(splash).getJavascriptInterface("NovaSplash");
    call(overlay, "started");
    assertTrue(get(a, "ready"));
    call(overlay, "done");
    assertSame(splash, get(a, "splashWeb"));
    // The page commits; the overlay fades out over it and is removed.
    shadowOf(web).getWebViewClient().onPageCommitVisible(web, "https://portal.example/");
    idle(1000);
    assertNull(get(a, "splashWeb"));
    assertEquals(1, ((FrameLayout) get(a, "rootView")).getChildCount());
    // Without document-start scripts the bridge script is injected when a page starts.
    shadowOf(web).getWebViewClient().onPageStarted(web, "https://portal.example/", null);
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.NovaNative"));
    // Notification permission is asked on the first start only.
    ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
    assertNull(shadowOf(launch(launcher())).getLastRequestedPermission());
  }

  @Test public void setThemeColoursBarsAndNextSplash() {
    MainActivity a = launch(launcher());
    call(bridge(a), "setTheme", true, "dark");
    assertEquals(Color.BLACK, a.getWindow().getStatusBarColor());
    assertEquals(Color.BLACK, a.getWindow().getNavigationBarColor());
    assertEquals(Color.BLACK, shadowOf(web(a)).getBackgroundColor());
    MainActivity next = launch(launcher());
    WebView splash = get(next, "splashWeb");
    assertEquals(Color.BLACK, shadowOf(splash).getBackgroundColor());
    assertEquals(true, call(shadowOf(splash).getJavascriptInterface("NovaSplash"), "dark"));
    call(bridge(next), "setTheme", false, "light");
    assertEquals(Color.parseColor("#F7F8FA"), next.getWindow().getStatusBarColor());
  }

  @Test public void backClosesPopupThenHistoryThenLeavesAndStateRestoresHistory() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
    MainActivity a = c.get();
    shadowOf(web(a)).pushEntryToHistory("https://portal.example/");
    shadowOf(web(a)).pushEntryToHistory("https://portal.example/chats");
    Dialog popup = openPopup(a);
    a.onBackPressed();
    assertFalse(popup.isShowing());
    assertEquals("https://portal.example/chats", web(a).getUrl());
    a.onBackPressed();
    assertEquals("https://portal.example/", web(a).getUrl());
    assertFalse(a.isFinishing());

    shadowOf(web(a)).pushEntryToHistory("https://portal.example/settings");
    Bundle saved = new Bundle();
    c.saveInstanceState(saved);
    MainActivity again = Robolectric.buildActivity(MainActivity.class, launcher()).setup(saved).get();
    assertEquals("https://portal.example/settings", web(again).getUrl());
    assertNull(get(again, "splashWeb"));
    again.onBackPressed();
    assertEquals("https://portal.example/", web(again).getUrl());
    again.onBackPressed();
    assertTrue(again.isFinishing());
  }

  @Test public void appFactsForThePage() {
    MainActivity a = launch(launcher());
    Object b = bridge(a);
    assertEquals(true, call(b, "isApp"));
    assertEquals(true, call(b, "screenSupported"));
    assertEquals(15L, (long) call(b, "appVersionCode"));
    assertTrue(web(a).getSettings().getUserAgentString().endsWith(" NovaLinxApp/1.5.0"));
  }
}
