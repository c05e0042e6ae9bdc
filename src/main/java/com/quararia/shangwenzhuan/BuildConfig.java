package com.quararia.shangwenzhuan;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
