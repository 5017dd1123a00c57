/*
 * Signals a failure to register log types with a gateway or to sync the gateway list from one.
 */
package com.meltavex.adsystem.zerologger;

public class SyncException extends LogException {

  private static final long serialVersionUID = 1L;

  public SyncException(String msg) {
    super(msg);
  }

  public SyncException(String msg, Throwable e){
    super(msg, e);
  }
}
