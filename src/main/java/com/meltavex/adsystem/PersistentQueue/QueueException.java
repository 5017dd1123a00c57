package com.meltavex.adsystem.PersistentQueue;

/**
 * Raised when a queue cannot read or write its files, or a poll is interrupted.
 */
public class QueueException extends Exception {

  private static final long serialVersionUID = 1L;

  public QueueException(String msg, Throwable e) {
    super(msg, e);
  }
}
