package com.jaltalor.novalinx;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric's WebView has no provider, so it supports none of androidx.webkit's features. */
@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
  @Implementation
  public static boolean isFeatureSupported(String feature) { return false; }
}
