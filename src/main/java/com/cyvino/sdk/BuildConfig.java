package com.cyvino.sdk;

public final class BuildConfig {
  public static final String SDK_VERSION_NAME = "1.0.0";
}
