package com.meltavex.adsystem.zerologger;

/**
 * Raised when a zmq socket cannot be created, connected or disconnected.
 */
public class ZMQException extends LogException {

  private static final long serialVersionUID = 1L;

  public ZMQException(String msg, Throwable e) {
    super(msg, e);
  }
}
