/*
 * Holds the custom permission name string used for JPush messages.
 */
package com.talvira.vehiclepurifier;

public final class Manifest {

  public static final class permission {
    public static final String JPUSH_MESSAGE="com.talvira.vehiclepurifier.permission.JPUSH_MESSAGE";
  }
}
