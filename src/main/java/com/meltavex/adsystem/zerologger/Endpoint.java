package com.meltavex.adsystem.zerologger;

public class Endpoint {
  private String host;
  private int dataPort;
  private int syncPort;

  private static final String SEP = ":";
  private static final String PROTOCOL = "tcp://";

  public Endpoint(String host, int syncPort) {
    Utils.checkNull("host", host);
    // Requiring a sync port of at least 1 keeps the derived data port at 0 or above; e.g. sync
    // port 7001 gives data port 7000.
    if (syncPort >= 1) {
      this.host = host;
      this.dataPort = syncPort - 1;
      this.syncPort = syncPort;
    } else {
      throw new IllegalArgumentException("SyncPort is not valid: " + syncPort);
    }
  }
  
  public Endpoint(String syncAddr){
    Utils.checkNull("syncAddr", syncAddr);
    // Exactly two parts are required, so "host:" or "a:b:c" throws, and a non-numeric port throws
    // NumberFormatException from valueOf.
    String[] segements = Utils.spliteStr("syncAddr", syncAddr, SEP, 2);
    int port = Integer.valueOf(segements[1]);
    if (port >= 1) {
      this.host = segements[0];
      this.syncPort = port;
      this.dataPort = port - 1;
    } else {
      throw new IllegalArgumentException("SyncPort is not valid: " + port);
    }
  }

  public String getHost() {
    return host;
  }

  public int getDataPort() {
    return dataPort;
  }

  public int getSyncPort() {
    return syncPort;
  }

  public String getSyncZmqAddr() {
    return PROTOCOL + host + SEP + syncPort;
  }

  public String getDataZmqAddr() {
    return PROTOCOL + host + SEP + dataPort;
  }

  public String getSyncAddr() {
    return host + SEP + syncPort;
  }

  public String getDataAddr() {
    return host + SEP + dataPort;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + host.hashCode();
    result = prime * result + syncPort;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Endpoint other = (Endpoint) obj;
    if (!host.equals(other.host))
      return false;
    if (syncPort != other.syncPort)
      return false;
    return true;
  }

}
