package com.garrovan.myspd;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
