package ru.lornelix.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.lornelix.client";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.93";
  public static final int VERSION_CODE = 215;
}
