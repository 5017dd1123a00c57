/*
 * Static helpers for null and empty checks, for string splitting with an expected part count, and
 * for sleeping or closing while ignoring the checked exception.
 */
package com.meltavex.adsystem.zerologger;

import java.io.Closeable;
import java.io.IOException;

public class Utils {

  public static void checkNull(String name, Object obj) {
    if (obj == null) {
      throw new IllegalArgumentException(name + " is null!");
    }
  }

  public static void checkNullOrEmptyString(String name, String str) {
    checkNull(name, str);
    if (str.isEmpty())
      throw new IllegalArgumentException(name + " is empty!");
  }

  public static String[] spliteStr(String name, String str, String sep,
      int expectNum) {

    checkNullOrEmptyString(name, str);
    // split treats sep as a regular expression and drops trailing empty parts, so "a:" yields one
    // part; a negative expectNum skips the count check.
    String[] items = str.split(sep);

    if (expectNum >= 0 && items.length != expectNum) {
      throw new IllegalArgumentException(name
          + " is not valid. Should be contains " + expectNum
          + " part splited by " + sep + ". But just contain " + items.length
          + " parts.");
    }

    return items;
  }

  public static void sleep(int millsecs) {
    try {
      // An interrupt ends the sleep early and is swallowed, leaving the thread's interrupt flag
      // cleared.
      Thread.sleep(millsecs);
    } catch (InterruptedException e) {

    }
  }

  public static void close(Closeable val) {
    if (val != null) {
      try {
        val.close();
      } catch (IOException e) {

      }
    }
  }
}
