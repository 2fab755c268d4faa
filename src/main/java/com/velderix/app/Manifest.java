package com.velderix.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Custom permission names, namespaced under the app package.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="com.velderix.app.permission.C2D_MESSAGE";
    /** Permission to receive Amazon ADM messages.  */
    public static final String RECEIVE_ADM_MESSAGE="com.velderix.app.permission.RECEIVE_ADM_MESSAGE";
  }
}
