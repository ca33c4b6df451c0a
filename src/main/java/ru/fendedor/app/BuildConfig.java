package ru.fendedor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.fendedor.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "website";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.6.0";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final String FENDEDOR_RUSTORE_PUSH_PROJECT_ID = "";
  public static final String REACT_NATIVE_RELEASE_LEVEL = "stable";
}
