/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.calvitro.ok;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE="com.calvitro.ok.permission.C2D_MESSAGE";
  }
}
