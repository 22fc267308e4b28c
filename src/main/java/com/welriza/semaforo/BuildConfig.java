package com.welriza.semaforo;

/**
 * Constantes de compilación.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welriza.semaforo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "directo";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "0.5.8";
  // Field from the directo product flavor
  public static final boolean TIENDA_PLAY = false;
}
