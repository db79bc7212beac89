package de.symetix.base.datacheck;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
