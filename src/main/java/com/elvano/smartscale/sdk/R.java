package com.elvano.smartscale.sdk;

public final class R {
  private R() {}
}
