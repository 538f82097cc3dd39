package com.elvano.smartscale.uniapp;

public final class R {
  private R() {}
}
