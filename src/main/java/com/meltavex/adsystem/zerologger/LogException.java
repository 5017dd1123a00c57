package com.meltavex.adsystem.zerologger;

/**
 * Raised when the logger cannot be started, used or synced.
 */
public class LogException extends Exception {

  private static final long serialVersionUID = 1L;

  public LogException(String msg) {
    super(msg);
  }

  public LogException(String msg, Throwable e) {
    super(msg, e);
  }
}
