package com.jaltalor.novalinx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: start the app as Android would, and reach its private parts as the page would. */
final class Nova {
  private Nova() {}

  static Application app() { return RuntimeEnvironment.getApplication(); }

  static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MainActivity.class);
  }

  static Intent view(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app(), MainActivity.class);
  }

  static MainActivity launch(Intent i) { return Robolectric.buildActivity(MainActivity.class, i).setup().get(); }

  static WebView web(MainActivity a) { return get(a, "web"); }

  /** window.NovaNative as the page sees it. */
  static Object bridge(MainActivity a) { return shadowOf(web(a)).getJavascriptInterface("NovaNative"); }

  /** The last script the app ran in the page, once posted work has run. */
  static String lastJs(MainActivity a) {
    idle(0);
    return shadowOf(web(a)).getLastEvaluatedJavascript();
  }

  static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /** The shown view with that text, as a person finds a button. */
  static TextView find(View v, String text) {
    if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        TextView t = find(((ViewGroup) v).getChildAt(i), text);
        if (t != null) return t;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  static <T> T get(Object o, String name) {
    try {
      for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
        for (Field f : c.getDeclaredFields()) {
          if (f.getName().equals(name)) { f.setAccessible(true); return (T) f.get(o); }
        }
      }
    } catch (IllegalAccessException e) { throw new AssertionError(e); }
    throw new AssertionError("no field " + name);
  }

  @SuppressWarnings("unchecked")
  static <T> T call(Object o, String name, Object... args) {
    for (Method m : o.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        try { m.setAccessible(true); return (T) m.invoke(o, args); }
        catch (Exception e) { throw new AssertionError(e); }
      }
    }
    throw new AssertionError("no method " + name);
  }

  /**
   * The user answers the open permission prompt (grants are given beforehand); Android then
   * takes a new prompt again.
   */
  static void answer(Activity a, int requestCode) {
    dismissPrompt(a);
    a.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
  }

  static void dismissPrompt(Activity a) {
    try {
      Field f = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
      f.setAccessible(true);
      f.setBoolean(a, false);
    } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
  }

  /**
   * FileProvider keeps its roots in a static cache for the process; each test's app has its own
   * folders, as a new process would.
   */
  static void freshFileProvider() {
    try {
      Field f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
      f.setAccessible(true);
      ((Map<?, ?>) f.get(null)).clear();
    } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
  }

  /** window.open from the page: the app's popup dialog. */
  static Dialog openPopup(MainActivity a) {
    WebView web = web(a);
    Message m = Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport());
    if (!shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, m)) throw new AssertionError();
    return ShadowDialog.getLatestDialog();
  }

  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
