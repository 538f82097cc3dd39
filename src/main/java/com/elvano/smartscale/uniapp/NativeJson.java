package com.elvano.smartscale.uniapp;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeJson {
  private NativeJson() {}

  static JSONObject envelope(boolean ok, String code, String message, Object data, long timestamp) {
    JSONObject response = new JSONObject();
    try {
      response.put("ok", ok);
      response.put("code", code == null ? "" : code);
      response.put("message", message == null ? "" : message);
      response.put("data", value(data));
      response.put("timestamp", timestamp);
    } catch (Exception ignored) {
    }
    return response;
  }

  static JSONObject fromSdk(Object sdkResult) {
    if (sdkResult == null) {
      return envelope(true, "", "", new JSONObject(), System.currentTimeMillis());
    }

    try {
      Class<?> type = sdkResult.getClass();
      boolean ok = (Boolean) type.getMethod("getOk").invoke(sdkResult);
      String code = String.valueOf(type.getMethod("getCode").invoke(sdkResult));
      String message = String.valueOf(type.getMethod("getMessage").invoke(sdkResult));
      Object data = type.getMethod("getData").invoke(sdkResult);
      long timestamp = ((Number) type.getMethod("getTimestamp").invoke(sdkResult)).longValue();
      return envelope(ok, code, message, data, timestamp);
    } catch (Exception error) {
      return envelope(
          false,
          "SDK_RESULT_INVALID",
          error.getMessage(),
          new JSONObject(),
          System.currentTimeMillis());
    }
  }

  static JSONObject scannerDevices(Object sdkResult) {
    JSONObject response = fromSdk(sdkResult);
    if (!response.optBoolean("ok")) return response;

    Object rawData = response.opt("data");
    JSONArray devices = null;
    if (rawData instanceof JSONArray) {
      devices = (JSONArray) rawData;
    } else if (rawData instanceof JSONObject) {
      devices = ((JSONObject) rawData).optJSONArray("devices");
    }
    if (devices == null) {
      return envelope(
          false,
          "SDK_RESULT_INVALID",
          "Scanner device result must be an array",
          new JSONObject(),
          System.currentTimeMillis());
    }

    JSONObject data = new JSONObject();
    try {
      data.put("devices", devices);
      response.put("data", data);
    } catch (Exception error) {
      return envelope(
          false,
          "SDK_RESULT_INVALID",
          error.getMessage(),
          new JSONObject(),
          System.currentTimeMillis());
    }
    return response;
  }

  static JSONObject error(String code, Throwable error) {
    Throwable cause = error.getCause() == null ? error : error.getCause();
    return envelope(false, code, cause.getMessage(), new JSONObject(), System.currentTimeMillis());
  }

  static Object value(Object input) {
    if (input == null) return JSONObject.NULL;
    if (input instanceof JSONObject || input instanceof JSONArray
        || input instanceof String || input instanceof Number || input instanceof Boolean) {
      return input;
    }
    if (input instanceof Enum<?>) return ((Enum<?>) input).name();
    if (input instanceof byte[]) {
      JSONArray output = new JSONArray();
      for (byte item : (byte[]) input) output.put(item & 0xff);
      return output;
    }
    if (input instanceof Map<?, ?>) {
      JSONObject output = new JSONObject();
      ((Map<?, ?>) input).forEach((key, entryValue) -> {
        try {
          output.put(String.valueOf(key), value(entryValue));
        } catch (Exception ignored) {
        }
      });
      return output;
    }
    if (input instanceof Collection<?>) {
      JSONArray output = new JSONArray();
      for (Object item : (Collection<?>) input) output.put(value(item));
      return output;
    }
    if (input.getClass().isArray()) {
      JSONArray output = new JSONArray();
      for (int index = 0; index < Array.getLength(input); index++) {
        output.put(value(Array.get(input, index)));
      }
      return output;
    }

    JSONObject output = new JSONObject();
    for (Method method : input.getClass().getMethods()) {
      if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) continue;
      String property = propertyName(method.getName());
      if (property == null || property.equals("class")) continue;
      try {
        output.put(property, value(method.invoke(input)));
      } catch (Exception ignored) {
        // getters that throw are skipped
      }
    }
    return output;
  }

  private static String propertyName(String methodName) {
    if (methodName.startsWith("get") && methodName.length() > 3) {
      return Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
    }
    if (methodName.startsWith("is") && methodName.length() > 2) {
      return Character.toLowerCase(methodName.charAt(2)) + methodName.substring(3);
    }
    return null;
  }
}
