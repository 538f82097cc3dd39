/*
 * Connects a web page running in a WebView to the scale hardware SDK for serial weighing, USB
 * permission, cameras, printers and barcode scanners. The page calls `call` with a method name,
 * JSON parameters and a numeric call id; each call runs in turn on one worker thread, and its
 * result goes back to the page as a JSON envelope through `window.__smartScaleNativeResolve`. SDK
 * listeners turn weight, raw serial, state and barcode data into events for
 * `window.__smartScaleNativeEvent`, held in a bounded buffer until the page calls `subscribe`.
 * Camera preview is a `PreviewView` laid over the WebView at page-supplied bounds. The host
 * activity must forward permission results, key events and teardown to `onCameraPermissionResult`,
 * `dispatchKeyEvent` and `destroy`.
 */
package com.elvano.smartscale.uniapp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;

import com.elvano.smartscale.sdk.HexCommandParser;
import com.elvano.smartscale.sdk.SdkResult;
import com.elvano.smartscale.sdk.SerialConfig;
import com.elvano.smartscale.sdk.SerialFlowControl;
import com.elvano.smartscale.sdk.SerialParity;
import com.elvano.smartscale.sdk.SerialProtocol;
import com.elvano.smartscale.sdk.SmartScaleHardwareSdk;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

import org.json.JSONObject;

final class HardwareBridge {
  private static final String TAG = "SmartScaleUniapp";
  /**
   * Request code passed to `requestPermissions`; `onCameraPermissionResult` ignores results
   * carrying any other code.
   */
  private static final int CAMERA_PERMISSION_REQUEST = 41;
  private final Activity activity;
  private final WebView webView;
  private final ViewGroup overlayRoot;
  /**
   * A single thread, so bridge calls reach the SDK one at a time and in arrival order.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Maps call id to method name only so `resolve` can log it; `resolve` removes the entry.
   */
  private final ConcurrentHashMap<Integer, String> pendingMethods = new ConcurrentHashMap<>();
  /**
   * Holds events already encoded as JS string literals until the page subscribes.
   */
  private final ConcurrentLinkedQueue<String> pendingEvents = new ConcurrentLinkedQueue<>();
  private final SmartScaleHardwareSdk sdk;
  /**
   * Read and written only inside UI-thread runnables.
   */
  private PreviewView previewView;
  /**
   * Set on the worker by `openCamera` and read later on the UI thread, so the preview can start
   * after an asynchronous permission grant.
   */
  private String pendingCameraId;
  private JSONObject pendingCameraBounds;
  /**
   * Volatile because the worker writes it and the UI thread reads it in `dispatchKeyEvent`.
   */
  private volatile boolean scannerEnabled;
  /**
   * Volatile because the worker, `destroy` and SDK callbacks may read it from different threads.
   */
  private volatile boolean released;
  private volatile boolean eventSubscribed;

  HardwareBridge(Activity activity, WebView webView, ViewGroup overlayRoot) {
    this.activity = activity;
    this.webView = webView;
    this.overlayRoot = overlayRoot;
    this.sdk = new SmartScaleHardwareSdk(activity.getApplicationContext());
    sdk.setRawDataListener(data -> { emit("serialRaw", data); return Unit.INSTANCE; });
    sdk.setWeightListener(data -> {
      long bridgeNs = System.nanoTime();
      JSONObject nativeTiming = new JSONObject();
      try {
        // Ages from receive and from parse to this point, clamped at zero and converted to
        // milliseconds; for example, a gap of 3_500_000 ns becomes 3.5.
        nativeTiming.put("rxToBridgeMs", Math.max(0L, bridgeNs - data.getReceivedElapsedNanos()) / 1_000_000d);
        nativeTiming.put("parseToBridgeMs", Math.max(0L, bridgeNs - data.getParsedElapsedNanos()) / 1_000_000d);
      } catch (Exception ignored) { }
      emit("weight", data, nativeTiming);
      android.util.Log.d(TAG, "WEIGHT_BRIDGE rxNs=" + data.getReceivedElapsedNanos()
        + " parsedNs=" + data.getParsedElapsedNanos() + " bridgeNs=" + bridgeNs
        + " weight=" + data.getWeightKg());
      return Unit.INSTANCE;
    });
    sdk.setSerialStateListener(data -> { emit("serialState", data); return Unit.INSTANCE; });
    sdk.setBarcodeListener(data -> { emit("barcode", data); return Unit.INSTANCE; });
    sdk.setScannerDevicesChangedListener(data -> { emit("scannerDevicesChanged", data); return Unit.INSTANCE; });
  }

  /**
   * WebView calls this from JavaScript on a thread that is not the UI thread. The method name is
   * recorded before parsing, so even a parse failure logs it.
   */
  @JavascriptInterface
  public void call(String method, String paramsJson, int callId) {
    pendingMethods.put(callId, method);
    android.util.Log.i(TAG, "NATIVE_CALL method=" + method + " callId=" + callId);
    final JSONObject params;
    // A null parameter string is treated as an empty object. Malformed JSON is resolved with
    // INVALID_PARAMS straight away and never reaches the worker.
    try { params = new JSONObject(paramsJson == null ? "{}" : paramsJson); }
    catch (Exception error) { resolve(callId, NativeJson.error("INVALID_PARAMS", error)); return; }
    worker.execute(() -> execute(method, params, callId));
  }

  private void execute(String method, JSONObject params, int callId) {
    // Once released, every method except `release` is answered with SDK_RELEASED; `release` may
    // still run again.
    if (released && !"release".equals(method)) {
      resolve(callId, NativeJson.envelope(false, "SDK_RELEASED", "Native SDK has been released", new JSONObject(), System.currentTimeMillis()));
      return;
    }
    try {
      switch (method) {
        case "subscribe":
          eventSubscribed = true;
          // The reply is posted before the buffered events are flushed, so the page sees the
          // subscribe result before any backlog.
          resolve(callId, NativeJson.envelope(true, "OK", "", new JSONObject(), System.currentTimeMillis()));
          flushPendingEvents();
          break;
        case "listSerialEndpoints":
          resolve(callId, NativeJson.fromSdk(sdk.listSerialEndpoints())); break;
        case "openSerial":
          openSerial(params, callId); break;
        case "requestUsbSerialPermission":
          // With no follow-up action, the caller receives the permission result itself.
          requestUsbPermission(params.optString("endpointId"), callId, null); break;
        case "closeSerial":
          resolve(callId, NativeJson.fromSdk(sdk.closeSerial())); break;
        case "getSerialState":
          resolve(callId, NativeJson.envelope(true, "OK", "", sdk.getSerialState(), System.currentTimeMillis())); break;
        case "sendHexCommand":
          resolve(callId, NativeJson.fromSdk(sendHexCommand(params.optString("command")))); break;
        case "zero":
          resolve(callId, NativeJson.fromSdk(sdk.zero())); break;
        case "tare":
          resolve(callId, NativeJson.fromSdk(sdk.tare())); break;
        case "listCameras":
          resolve(callId, NativeJson.fromSdk(sdk.listCameras())); break;
        case "openCameraPreview":
          openCamera(params, callId); break;
        case "updateCameraPreviewBounds":
          updateCameraPreviewBounds(params, callId); break;
        case "stopCameraPreview":
          stopCamera(callId); break;
        case "getCameraState":
          resolve(callId, NativeJson.envelope(true, "OK", "", sdk.getCameraState(), System.currentTimeMillis())); break;
        case "capturePhoto":
          // The call stays open until the SDK's callback fires; the worker moves on at once.
          sdk.capturePhoto(
            params.optBoolean("includeBase64", false),
            result -> { resolve(callId, NativeJson.fromSdk(result)); return Unit.INSTANCE; });
          break;
        case "capturePhotoStandalone": {
          String cameraId = params.optString("cameraId");
          // `optString` gives "" for a missing key, so an absent or empty id is passed to the SDK
          // as null.
          if (cameraId == null || cameraId.isEmpty()) cameraId = null;
          sdk.capturePhotoStandalone(
            cameraId,
            params.optBoolean("includeBase64", false),
            result -> { resolve(callId, NativeJson.fromSdk(result)); return Unit.INSTANCE; });
          break;
        }
        case "listPrinters":
          resolve(callId, NativeJson.fromSdk(sdk.listPrinters())); break;
        case "connectPrinter":
          sdk.connectPrinter(params.optString("deviceId"), result -> {
            resolve(callId, NativeJson.fromSdk(result));
            // After each connect attempt, success or failure, the printer state is pushed as an
            // event so listeners stay in sync.
            emit("printerState", sdk.getPrinterState());
            return Unit.INSTANCE;
          });
          break;
        case "disconnectPrinter": {
          resolve(callId, NativeJson.fromSdk(sdk.disconnectPrinter()));
          emit("printerState", sdk.getPrinterState());
          break;
        }
        case "printTestPage":
          resolve(callId, NativeJson.fromSdk(sdk.printTestPage())); break;
        case "getPrinterState":
          resolve(callId, NativeJson.envelope(true, "OK", "", sdk.getPrinterState(), System.currentTimeMillis())); break;
        case "listScannerDevices":
          resolve(callId, NativeJson.scannerDevices(sdk.listScannerDevices())); break;
        case "setScannerCaptureEnabled":
          // `optBoolean` without a default yields false, so omitting `enabled` turns capture off.
          scannerEnabled = params.optBoolean("enabled");
          resolve(callId, NativeJson.envelope(true, "OK", "", new JSONObject(), System.currentTimeMillis())); break;
        case "resetScanner":
          resolve(callId, NativeJson.fromSdk(sdk.resetScanner())); break;
        case "release":
          // The flag is set before releasing, so calls already queued behind this one get
          // SDK_RELEASED.
          released = true;
          sdk.release();
          resolve(callId, NativeJson.envelope(true, "OK", "", new JSONObject(), System.currentTimeMillis())); break;
        default:
          resolve(callId, NativeJson.envelope(false, "UNKNOWN_METHOD", method, new JSONObject(), System.currentTimeMillis()));
      }
    } catch (Throwable error) {
      android.util.Log.e(TAG, "Native call failed: " + method, error);
      resolve(callId, NativeJson.error("SDK_ERROR", error));
    }
  }

  /**
   * Missing fields default to 9600 baud, 8 data bits, 1 stop bit, no parity, no flow control and
   * AUTO protocol. Enum fields must match the constant names exactly.
   */
  private void openSerial(JSONObject params, int callId) {
    SerialConfig config = new SerialConfig(
      params.optString("endpointId"),
      params.optInt("baudRate", 9600),
      params.optInt("dataBits", 8),
      (float) params.optDouble("stopBits", 1.0),
      SerialParity.valueOf(params.optString("parity", "NONE")),
      SerialFlowControl.valueOf(params.optString("flowControl", "NONE")),
      SerialProtocol.valueOf(params.optString("protocol", "AUTO")));
    JSONObject result = NativeJson.fromSdk(sdk.openSerial(config));
    // When USB permission is missing, it is requested and the open is retried once on grant. The
    // caller receives the retry's result, or the permission result if permission was refused.
    if (!result.optBoolean("ok") && "USB_PERMISSION_REQUIRED".equals(result.optString("code"))) {
      requestUsbPermission(config.getEndpointId(), callId, () -> resolve(callId, NativeJson.fromSdk(sdk.openSerial(config))));
    } else resolve(callId, result);
  }

  /**
   * A parse failure is returned as the parse result and nothing is written to the port.
   */
  private Object sendHexCommand(String command) {
    SdkResult<byte[]> parsed = HexCommandParser.INSTANCE.parse(command);
    if (!parsed.getOk()) return parsed;
    return sdk.sendRaw(parsed.getData());
  }

  private void requestUsbPermission(String endpointId, int callId, Runnable onGranted) {
    if (endpointId == null || endpointId.isEmpty()) {
      resolve(callId, NativeJson.envelope(false, "ENDPOINT_ID_REQUIRED", "USB endpointId is required", new JSONObject(), System.currentTimeMillis()));
      return;
    }
    sdk.requestUsbSerialPermission(endpointId, result -> {
      JSONObject json = NativeJson.fromSdk(result);
      // Without `onGranted`, or when the result is not ok, the permission result itself resolves
      // the call.
      if (onGranted != null && json.optBoolean("ok")) {
        onGranted.run();
      } else {
        resolve(callId, json);
      }
      return Unit.INSTANCE;
    });
  }

  /**
   * Answers OK with state OPENING before the preview exists; the real outcome comes later as
   * `cameraState` events from the permission and preview callbacks.
   */
  private void openCamera(JSONObject params, int callId) {
    String cameraId = params.optString("cameraId");
    if (cameraId == null || cameraId.isEmpty()) {
      resolve(callId, NativeJson.envelope(false, "CAMERA_ID_REQUIRED", "请选择摄像头", new JSONObject(), System.currentTimeMillis()));
      return;
    }
    JSONObject bounds = params.optJSONObject("bounds");
    if (!hasValidBounds(bounds)) {
      resolve(callId, NativeJson.envelope(false, "CAMERA_PREVIEW_BOUNDS_REQUIRED", "Preview bounds are required", new JSONObject(), System.currentTimeMillis()));
      return;
    }
    pendingCameraId = cameraId;
    pendingCameraBounds = bounds;
    // View work must run on the UI thread, so only the pending id and bounds are stored here.
    activity.runOnUiThread(this::openCameraOnUi);
    JSONObject state = new JSONObject();
    try { state.put("state", "OPENING"); } catch (Exception ignored) { }
    emit("cameraState", state);
    resolve(callId, NativeJson.envelope(true, "OK", "", state, System.currentTimeMillis()));
  }

  private void openCameraOnUi() {
    // Removes any earlier overlay so no more than one preview view is attached.
    if (previewView != null) {
      overlayRoot.removeView(previewView);
      previewView = null;
    }
    if (activity.checkSelfPermission(Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      // The start is deferred; `onCameraPermissionResult` picks it up using the stored pending id
      // and bounds.
      activity.requestPermissions(
        new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
      return;
    }
    startCameraOnUi();
  }

  private void startCameraOnUi() {
    String cameraId = pendingCameraId;
    JSONObject bounds = pendingCameraBounds;
    // The pending fields are null if `removePreviewView` ran in the meantime, for example a stop
    // before the permission answer, so nothing is started.
    if (cameraId == null || bounds == null) return;
    previewView = new PreviewView(activity);
    // COMPATIBLE mode renders through a TextureView, so the preview composes normally inside the
    // overlay rather than as a separate surface.
    previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    previewView.setClickable(false);
    overlayRoot.addView(previewView, boundsLayoutParams(bounds));
    previewView.bringToFront();
    // The cast throws unless the host activity implements `LifecycleOwner`.
    startCameraPreview(cameraId, previewView, (LifecycleOwner) activity);
  }

  /**
   * Bounds are checked on the worker, but the view lookup runs on the UI thread, where
   * `previewView` is owned.
   */
  private void updateCameraPreviewBounds(JSONObject params, int callId) {
    JSONObject bounds = params.optJSONObject("bounds");
    if (!hasValidBounds(bounds)) {
      resolve(callId, NativeJson.envelope(false, "CAMERA_PREVIEW_BOUNDS_REQUIRED", "Preview bounds are required", new JSONObject(), System.currentTimeMillis()));
      return;
    }
    activity.runOnUiThread(() -> {
      PreviewView view = previewView;
      if (view == null) {
        resolve(callId, NativeJson.envelope(false, "CAMERA_PREVIEW_NOT_OPEN", "Camera preview is not open", new JSONObject(), System.currentTimeMillis()));
        return;
      }
      view.setLayoutParams(boundsLayoutParams(bounds));
      resolve(callId, NativeJson.envelope(true, "OK", "", sdk.getCameraState(), System.currentTimeMillis()));
    });
  }

  /**
   * The view is removed asynchronously on the UI thread; the call resolves without waiting for
   * that.
   */
  private void stopCamera(int callId) {
    Object result = sdk.stopPreview();
    activity.runOnUiThread(this::removePreviewView);
    resolve(callId, NativeJson.fromSdk(result));
  }

  void onCameraPermissionResult(int requestCode, int[] grantResults) {
    if (requestCode != CAMERA_PERMISSION_REQUEST) return;
    activity.runOnUiThread(() -> {
      // Only the first grant result is checked, since the request asks for the camera alone.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startCameraOnUi();
      } else {
        handleCameraPreviewError("CAMERA_PERMISSION_DENIED", "Camera permission was denied");
      }
    });
  }

  /**
   * When capture is off, the key is reported as not consumed and follows normal handling.
   */
  boolean dispatchKeyEvent(KeyEvent event) {
    return scannerEnabled && sdk.handleKeyEvent(event);
  }

  void destroy() {
    activity.runOnUiThread(this::removePreviewView);
    // `shutdownNow` discards calls still queued on the worker, so those call ids are never
    // resolved.
    if (!released) sdk.release();
    released = true;
    worker.shutdownNow();
  }

  /**
   * Can be called from the worker, SDK callbacks or the UI thread; `webView.post` moves the script
   * onto the UI thread.
   */
  private void resolve(int callId, JSONObject envelope) {
    String method = pendingMethods.remove(callId);
    android.util.Log.i(
      TAG,
      "NATIVE_RESULT method=" + method + " callId=" + callId
        + " ok=" + envelope.optBoolean("ok") + " code=" + envelope.optString("code"));
    // `quote` turns the envelope text into a JavaScript string literal, so the page receives a
    // JSON string to parse; the call id is spliced in as a number.
    String encoded = JSONObject.quote(envelope.toString());
    webView.post(() -> webView.evaluateJavascript(
      "window.__smartScaleNativeResolve(" + callId + "," + encoded + ")", null));
  }

  private void emit(String event, Object data) {
    emit(event, data, null);
  }

  /**
   * Every event is wrapped as event, data and a wall-clock timestamp; only weight events add
   * `nativeTiming`.
   */
  private void emit(String event, Object data, JSONObject nativeTiming) {
    JSONObject envelope = new JSONObject();
    try {
      envelope.put("event", event);
      envelope.put("data", NativeJson.value(data));
      envelope.put("timestamp", System.currentTimeMillis());
      if (nativeTiming != null) envelope.put("nativeTiming", nativeTiming);
    } catch (Exception ignored) { }
    String encoded = JSONObject.quote(envelope.toString());
    if (!eventSubscribed) {
      while (pendingEvents.size() >= 64) pendingEvents.poll();
      pendingEvents.offer(encoded);
      // subscribe may have flushed between the check and the offer.
      if (eventSubscribed) flushPendingEvents();
      return;
    }
    dispatchEvent(encoded);
  }

  private void flushPendingEvents() {
    String encoded;
    while ((encoded = pendingEvents.poll()) != null) dispatchEvent(encoded);
  }

  private void dispatchEvent(String encoded) {
    // If the page has not defined the handler yet, the script does nothing and the event is lost.
    String script = "if(typeof window.__smartScaleNativeEvent==='function'){"
      + "window.__smartScaleNativeEvent(" + encoded + ");}";
    webView.post(() -> webView.evaluateJavascript(script, null));
  }

  void handleCameraPreviewResult(Object result) {
    JSONObject json = NativeJson.fromSdk(result);
    if (!json.optBoolean("ok")) {
      handleCameraPreviewError(json.optString("code"), json.optString("message"));
      return;
    }
    Object data = json.opt("data");
    JSONObject state = new JSONObject();
    try {
      // Missing or JSON-null data means the preview is running; otherwise the data's text is used
      // as the state.
      state.put("state", data == null || data == JSONObject.NULL
        ? "PREVIEWING" : String.valueOf(data));
      state.put("code", "");
      state.put("message", json.optString("message"));
    } catch (Exception ignored) { }
    emit("cameraState", state);
  }

  void handleCameraPreviewError(String code, String message) {
    JSONObject data = new JSONObject();
    try {
      data.put("state", "ERROR");
      data.put("code", code);
      data.put("message", message);
    } catch (Exception ignored) { }
    emit("cameraState", data);
  }

  void handleCameraPreviewStopped() {
    JSONObject data = new JSONObject();
    try { data.put("state", "STOPPED"); } catch (Exception ignored) { }
    emit("cameraState", data);
  }

  /**
   * Preview results arrive through the SDK callback and are forwarded to the page as `cameraState`
   * events.
   */
  void startCameraPreview(String cameraId, PreviewView previewView, LifecycleOwner lifecycleOwner) {
    sdk.startPreview(cameraId, previewView, lifecycleOwner, result -> {
      handleCameraPreviewResult(result);
      return Unit.INSTANCE;
    });
  }

  void stopCameraPreview() {
    sdk.stopPreview();
    activity.runOnUiThread(this::removePreviewView);
  }

  private void removePreviewView() {
    if (previewView != null) {
      overlayRoot.removeView(previewView);
      previewView = null;
    }
    // Clearing the pending fields stops a later permission grant from starting a preview that was
    // already stopped.
    pendingCameraId = null;
    pendingCameraBounds = null;
  }

  /**
   * Only width and height are required to be positive; `left` and `top` default to 0.
   */
  private boolean hasValidBounds(JSONObject bounds) {
    return bounds != null
      && bounds.optDouble("width", 0) > 0
      && bounds.optDouble("height", 0) > 0;
  }

  private ViewGroup.LayoutParams boundsLayoutParams(JSONObject bounds) {
    // Converts page coordinates to WebView pixels. With a 1080 px wide WebView and `viewportWidth`
    // 360, `scaleX` is 3, so left 20 and width 100 become a 60 px margin and a 300 px width. A
    // missing viewport size falls back to the WebView's own size, giving a scale of 1; the floor
    // of 1 prevents division by zero.
    float viewportWidth = (float) Math.max(1, bounds.optDouble("viewportWidth", webView.getWidth()));
    float viewportHeight = (float) Math.max(1, bounds.optDouble("viewportHeight", webView.getHeight()));
    float scaleX = webView.getWidth() / viewportWidth;
    float scaleY = webView.getHeight() / viewportHeight;
    int left = Math.round((float) bounds.optDouble("left", 0) * scaleX);
    int top = Math.round((float) bounds.optDouble("top", 0) * scaleY);
    // Clamped to at least 1 px, because a WebView that has not been laid out yet has zero size and
    // would scale every length to 0.
    int width = Math.max(1, Math.round((float) bounds.optDouble("width", 0) * scaleX));
    int height = Math.max(1, Math.round((float) bounds.optDouble("height", 0) * scaleY));
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
    params.leftMargin = left;
    params.topMargin = top;
    return params;
  }
}
