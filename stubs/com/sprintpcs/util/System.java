/*
 * Stand-in for the Sprint PCS phone API com.sprintpcs.util.System: keeps the exit URI it is given.
 */
package com.sprintpcs.util;

public class System {
  public static String exitURI;

  public static void setExitURI(String uri) {
    exitURI = uri;
  }
}
