package com.meltavex.adsystem.zerologger;

import java.util.Set;

/**
 * Client side of the gateway logger. Log types must be registered before init, because
 * registration runs once when syncing starts.
 */
public interface ICommunication {
  /**
   * Initialize the logger, connect to gateways
   * 
   * @param initGatewayList,
   *        "${host1}:${syncPort1},${host2}:${sycnPort2},${host3}:${sycnPort3}..."
   * @throws LogException
   */
  public void init(String initGatewayList) throws LogException;

  /**
   * Register the logtypes
   * 
   * @param logtypes,
   *        "${logtype1},${logtype2},${logtype3}"
   */
  public void registLogType(String logtypes);

  /**
   * Same as the string form, without splitting.
   */
  public void registLogType(Set<String> logtypes);

  /**
   * Send msg to remote
   * 
   * @param logType
   * @param msg
   * @throws LogException
   */
  public void send(String logType, String msg) throws LogException;

  /**
   * Same as send, with a formatted time prefix added to msg.
   */
  public void sendWithTimestamp(String logType, String msg)
      throws LogException;

  /**
   * Close the logger, shutdown zmq
   * 
   * @throws LogException
   */
  public void close() throws LogException;

}
