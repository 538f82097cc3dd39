/*
 * The host activity: a WebView filling a FrameLayout, with HardwareBridge exposed to the page as
 * `SmartScaleNative`. It is the LifecycleOwner that camera preview binds to, and it forwards
 * permission results, key events and teardown to the bridge. The page to load is given as the
 * intent's data URI.
 */
package com.elvano.smartscale.uniapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public class HostActivity extends Activity implements LifecycleOwner {
  private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
  private HardwareBridge bridge;

  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout root = new FrameLayout(this);
    WebView webView = new WebView(this);
    root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    webView.getSettings().setJavaScriptEnabled(true);
    bridge = new HardwareBridge(this, webView, root);
    webView.addJavascriptInterface(bridge, "SmartScaleNative");
    if (getIntent().getData() != null) webView.loadUrl(getIntent().getDataString());
    lifecycle.setCurrentState(Lifecycle.State.CREATED);
  }

  @Override
  protected void onResume() {
    super.onResume();
    lifecycle.setCurrentState(Lifecycle.State.RESUMED);
  }

  @Override
  protected void onPause() {
    lifecycle.setCurrentState(Lifecycle.State.STARTED);
    super.onPause();
  }

  @Override
  protected void onStop() {
    lifecycle.setCurrentState(Lifecycle.State.CREATED);
    super.onStop();
  }

  @Override
  public Lifecycle getLifecycle() {
    return lifecycle;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    bridge.onCameraPermissionResult(requestCode, grantResults);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    return bridge.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
  }

  @Override
  protected void onDestroy() {
    bridge.destroy();
    lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
    super.onDestroy();
  }
}
