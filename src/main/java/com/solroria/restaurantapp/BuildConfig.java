package com.solroria.restaurantapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solroria.elysian_production";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1721134090;
  public static final String VERSION_NAME = "1721134090";
}
