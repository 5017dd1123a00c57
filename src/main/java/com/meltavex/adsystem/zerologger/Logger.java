/*
 * Ships log messages to a changing set of gateways over ZeroMQ, through one shared instance. init
 * resolves the given gateways, connects a PUSH socket to each data port, and starts a sync thread.
 * That thread first registers the log types to get a code for each, then keeps asking one gateway
 * for the current gateway list and reconnects to match it. send prefixes a message with its type's
 * code and offers it to a persistent queue, which a send thread drains into the PUSH socket.
 * msgSocketLock serialises that thread's sends with the sync thread's connects and disconnects and
 * with close. Log types must be registered before init.
 */
package com.meltavex.adsystem.zerologger;

import com.meltavex.adsystem.PersistentQueue.QueueException;
import com.meltavex.adsystem.PersistentQueue.internalqueue.IBlokingPollQueue;
import com.meltavex.adsystem.PersistentQueue.internalqueue.QueueFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.zeromq.ZMQ;

public class Logger implements ICommunication {
  private static Log logger = LogFactory.getLog(Logger.class);


  private ZMQ.Context context;

  // lifecycle
  private volatile boolean isRunning = false;

  // gateway manager
  private static final String GATEWAYLIST_SEP = ",";
  private static final String PORT_SEP = ":";
  /**
   * Keyed by "host:syncPort"; the sync thread adds and removes entries as gateway lists arrive,
   * and the keys also serve as the addresses the sync socket connects to.
   */
  private Map<String, Endpoint> gateways;

  // sender
  private ZMQ.Socket msgSocket;
  private ZMQ.Socket syncSocket;
  private Lock msgSocketLock;

  // register
  private static final String SYNC_MSG = "sync";
  private static final String REG_SEP = ",";
  private static final String REG_KV_SEP = ":";
  /**
   * Maps each registered log type to the code a gateway assigned it; a null value means no code
   * yet, and send drops messages of such types.
   */
  private Map<String, String> logTypeMap;

  // sync worker
  private Thread syncThread;
  /**
   * -1 until the first pick, then the list position chooseRandomNode used last.
   */
  private int randomIndex = -1;

  /**
   * Counted down once, after the first gateway sync succeeds; init waits on it.
   */
  private CountDownLatch latch;

  // queue
  private IBlokingPollQueue queue;
  private Thread sendThread;

  // timestamp prefix
  private SimpleDateFormat logTimeStampFormat = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss.SSSZ - ");
  private Date logDate;

  // config
  private int ioThreadNum = 2;
  private int waitFirstSyncTimeout = 10000;// 10sec
  private int syncTimeout = 1500;// 1.5sec
  private int syncDuration = 5000;// 5sec
  private int memQueueSize = 10000;
  /**
   * Send high-water mark of the PUSH socket; once it is reached, a send waits up to dataSndTimeout
   * and then returns false, and SendWorker re-queues that message.
   */
  private int dataSndHWM = 1;
  private int dataSndLinger = 3000; // 3seconds
  private int dataSndTimeout = 1000;// 1sec

  /**
   * Created by the first getInstance call; later calls return it and ignore their argument.
   */
  private static Logger instance;

  private Logger() {
    this(QueueFactory.getQueue("doubleDisk"));
  }

  private Logger(IBlokingPollQueue queue) {
    gateways = new HashMap<String, Endpoint>();
    logTypeMap = new HashMap<String, String>();
    this.latch = new CountDownLatch(1);
    this.msgSocketLock = new ReentrantLock();
    this.queue = queue;
  }

  public static synchronized Logger getInstance() {
    if (instance == null) {
      instance = new Logger();
      instance.queue = QueueFactory.getQueue("doubleDisk");
    }
    return instance;
  }

  public static synchronized Logger getInstance(final String homedir) {
    if (instance == null) {
      instance = new Logger();
      instance.queue = QueueFactory.getQueue("doubleDisk", homedir);
    }
    return instance;
  }

  public static synchronized Logger getInstance(IBlokingPollQueue queue) {
    if (instance == null) {
      instance = new Logger();
      instance.queue = queue;
    }
    return instance;
  }

  @Override
  public void init(String initGwList) throws LogException {
    if (isRunning) {
      throw new LogException("Dumplicated init(), already running.");
    }

    Utils.checkNull("Nodes", initGwList);

    if (queue == null) {
      throw new IllegalStateException("The msg queue should not be null.");
    }
    try {
      queue.init(memQueueSize);
    } catch (QueueException e) {
      throw new LogException("QueueException", e);
    }

    // Each comma-separated entry is "host:syncPort"; the host is resolved to an IP, and the map
    // key is that IP joined to the port text as given.
    String[] eps = Utils
        .spliteStr("endpoints", initGwList, GATEWAYLIST_SEP, -1);
    if (eps.length == 0) {
      throw new IllegalArgumentException("InitGws should be more than 0.");
    }

    for (String epStr : eps) {
      try {
        String[] addr = Utils.spliteStr("endpoint address", epStr, PORT_SEP, 2);
        String ip = InetAddress.getByName(addr[0]).getHostAddress();
        Endpoint ep = new Endpoint(ip, Integer.parseInt(addr[1]));
        gateways.put(ip + PORT_SEP + addr[1], ep);
      } catch (IllegalArgumentException e) {
        logger.error("Cannot split gateway addr:" + epStr);
      } catch (UnknownHostException e) {
        logger.error("Cannot parse host:" + epStr);
      }
    }

    context = ZMQ.context(ioThreadNum);

    try {
      msgSocket = context.socket(ZMQ.PUSH);
      msgSocket.setSndHWM(dataSndHWM);
      msgSocket.setLinger(dataSndLinger);
      msgSocket.setSendTimeOut(dataSndTimeout);
    } catch (Throwable e) {
      throw new ZMQException("Can not create zmq socket.", e);
    }
    // Connected before the sync thread starts, which connects the gateways that syncing adds.
    for (Endpoint ep : gateways.values()) {
      connect(ep.getDataZmqAddr(), msgSocket);
    }

    // Must be set before the sync thread starts, because SyncWorker's gateway loop runs only while
    // this flag is true.
    isRunning = true;

    syncThread = new Thread(new SyncWorker());
    syncThread.start();

    try {
      // A timeout does not stop init; the check below decides, and it fails only if registration
      // has not filled in every code.
      if (!latch.await(waitFirstSyncTimeout, TimeUnit.MILLISECONDS)) {
        logger.fatal("Can not get list from syncer when initializing.");
      }
      for (Map.Entry<String, String> logType : logTypeMap.entrySet()) {
        // Any registered type still without a code means registration did not finish, so init
        // fails; with no types registered, this check passes.
        if (logType.getValue() == null) {
          isRunning=false;
          throw new LogException("Register LogType Error.");
        }
      }
    } catch (InterruptedException e) {
      logger.fatal("Can not get list from syncer.", e);
      isRunning = false;
      throw new LogException("Sync Error.", e);
    }
    sendThread = new Thread(new SendWorker());
    sendThread.start();
  }

  @Override
  public void registLogType(String logtypes) {
    // Types are added without a code; codes come only from the sync thread's registration, which
    // runs once, so types added after init stay without one.
    String[] splits = Utils.spliteStr("logTypes", logtypes.trim(), REG_SEP, -1);
    for (String k : splits) {
      logTypeMap.put(k, null);
    }
  }

  @Override
  public void registLogType(Set<String> logtypes) {
    for (String k : logtypes) {
      logTypeMap.put(k, null);
    }
  }

  @Override
  public void send(String logType, String msg) throws LogException {
    if (isRunning) {
      String logTypeCode = logTypeMap.get(logType);
      if (logTypeCode == null) {
        logger.error("Cannot send logtype: " + logType);
        return;
      }
      try {
        queue.offer((logTypeCode + msg).getBytes());
      } catch (QueueException e) {
        throw new LogException("QueueException", e);
      }
    } else {
      throw new LogException("LogEstuary not running");
    }
  }

  public void sendWithTimestamp(String logType, String msg)
      throws LogException {
    String timestamp;
    // SimpleDateFormat is not thread-safe and logDate is a shared field, so both are used only
    // under this lock.
    synchronized (logTimeStampFormat) {
      logDate = Calendar.getInstance().getTime();
      timestamp = logTimeStampFormat.format(logDate);
    }
    send(logType, timestamp + msg);
  }

  public void send(String loggerName, int loggerParentLen, String msg)
      throws LogException {
    // Strips the parent logger's name plus one separator character, e.g. name "app.ads" with
    // parent length 3 gives type "ads".
    String logType = loggerName.substring(loggerParentLen + 1);
    send(logType, msg);
  }

  @Override
  public void close() {
    // Holding the lock keeps SendWorker from sending while the socket is closed; the interrupt ends
    // its wait on the queue. The context is terminated after the lock is released.
    msgSocketLock.lock();
    try {
      isRunning = false;
      msgSocket.close();
      sendThread.interrupt();
    } catch (Throwable e) {
      logger.error("Close Error.", e);
    } finally {
      msgSocketLock.unlock();
      context.term();
    }
  }

  public boolean isRunning() {
    return isRunning;
  }

  private String chooseRandomNode(List<String> nodes) {
    // The first call picks a random position; each later call moves one forward and wraps to 0,
    // e.g. with 3 nodes and a first pick of 2, the next picks are 0 and then 1.
    if (randomIndex == -1) {
      randomIndex = (int) (Math.random() * nodes.size());
    } else {
      if (randomIndex + 1 < nodes.size()) {
        randomIndex++;
      } else {
        randomIndex = 0;
      }
    }

    return nodes.get(randomIndex);
  }

  private void connect(String zmqAddr, ZMQ.Socket socket) throws ZMQException {
    try {
      socket.connect(zmqAddr);
    } catch (Throwable e) {
      throw new ZMQException("Can not connet to:" + zmqAddr, e);
    }
  }

  private void disconnect(String zmqAddr, ZMQ.Socket socket)
      throws ZMQException {
    try {
      socket.disconnect(zmqAddr);
    } catch (Throwable e) {
      throw new ZMQException("Can not disconnet to:" + zmqAddr, e);
    }
  }

  private ZMQ.Socket getSyncSocket(Set<String> nodes) throws SyncException {

    if (nodes != null && !nodes.isEmpty()) {
      // choose between nodes
      String syncGateway = chooseRandomNode(new ArrayList<String>(nodes));

      logger.debug("Get random gateway: " + syncGateway);

      try {
        // A REQ socket must alternate send and receive, so after a failed receive the callers
        // close this socket and build a new one; linger 0 lets close drop an unsent request at
        // once.
        syncSocket = context.socket(ZMQ.REQ);
        syncSocket.setSendTimeOut(syncTimeout);
        syncSocket.setReceiveTimeOut(syncTimeout);
        syncSocket.setLinger(0);
      } catch (Throwable e) {
        throw new SyncException("Can not create zmq socket.", e);
      }

      try {
        // Node keys are "host:syncPort", so this socket reaches the gateway's sync port, while the
        // PUSH socket uses the data port.
        connect("tcp://" + syncGateway, syncSocket);
      } catch (ZMQException e) {
        throw new SyncException("Setup Sync Zmq Socket Exception:", e);
      }

      return syncSocket;

    } else {
      throw new SyncException("No node available to sync.");
    }
  }

  private void addToGateway(Collection<String> addrs) throws ZMQException {
    msgSocketLock.lock();

    try {
      for (String addr : addrs) {
        Endpoint ep = new Endpoint(addr);
        connect(ep.getDataZmqAddr(), msgSocket);
        gateways.put(addr, ep);
        logger.info("Added Gateway:" + addr + ", now gateways: "
            + gateways.keySet());
      }
    } finally {
      msgSocketLock.unlock();
    }

  }

  private void delFromGateway(Collection<String> addrs) throws ZMQException {
    msgSocketLock.lock();
    try {
      for (String addr : addrs) {
        Endpoint ep = new Endpoint(addr);
        gateways.remove(addr);
        disconnect(ep.getDataZmqAddr(), msgSocket);
        logger.info("Deled Gateway:" + addr + ", now gateways: " + gateways);
      }
    } finally {
      msgSocketLock.unlock();
    }

  }

  /**
   * Compare the address in gateways and addrs, create and delete connections
   * 
   * @param addrs
   *          the new gateway list to compare
   * @throws ZMQException
   */
  private void refreshGatewayList(String[] addrs) throws ZMQException {
    Set<String> newAddrSet = new HashSet<String>(addrs.length);
    Set<String> oldAddrSetCopy = new HashSet<String>(gateways.keySet());

    for (String addr : addrs) {
      newAddrSet.add(addr);
    }

    // Example: old {a, b} and new {b, c} leave c to add and a to delete, while b stays connected
    // untouched.
    oldAddrSetCopy.removeAll(newAddrSet);
    newAddrSet.removeAll(gateways.keySet());

    if (!newAddrSet.isEmpty()) {
      addToGateway(newAddrSet);
    }
    if (!oldAddrSetCopy.isEmpty()) {
      delFromGateway(oldAddrSetCopy);
    }
  }

  /**
   * Drains the queue until close. A send that times out or fails is re-offered to the queue, so
   * that message moves behind newer ones.
   */
  private class SendWorker implements Runnable {

    @Override
    public void run() {
      int i = 0;
      while (isRunning) {
        byte[] msg = null;
        boolean ret = true;
        try {
          msg = queue.poll();
          if (logger.isDebugEnabled()) {
            i++;
            if (i % 10000 == 0)
              logger.debug("[POLL]: " + i);
          }
        } catch (QueueException e) {
          if (isRunning) {
            logger.error("Poll from queue exception", e);
          }
          continue;
        }
        msgSocketLock.lock();
        try {
          // With a send timeout set, a send that cannot finish in time returns false instead of
          // blocking.
          ret = msgSocket.send(msg, 0);
        } catch (Throwable e) {
          logger.error("Send Gateway Data Exception:", e);
          ret = false;
        } finally {
          msgSocketLock.unlock();
        }
        if (!ret) {
          logger.warn("send timeout");
          try {
            // If this offer fails, the message is dropped after logging.
            queue.offer(msg);
          } catch (QueueException e) {
            logger.error("offer to queue failed: ", e);
            continue;
          }
        }
      }
    }

  }

  private void syncRegisters() throws SyncException {
    if (syncSocket == null) {
      syncSocket = getSyncSocket(gateways.keySet());
    }

    // The request is the comma-joined type names; the reply must hold exactly one "name:code" pair
    // per registered type, or a SyncException is thrown.
    String regStr = StringUtils.join(logTypeMap.keySet().toArray(),
        REG_SEP);

    syncSocket.send(regStr.getBytes(), 0);
    logger.info("Sent Reg to Gateway: " + regStr);

    byte[] resp = syncSocket.recv(0);
    // A null reply means the receive timed out; clearing the socket makes the next attempt build a
    // fresh one, since a REQ socket cannot send again before its reply arrives.
    if (resp == null) {
      syncSocket.close();
      syncSocket = null;
      throw new SyncException("REGISTER Response: null or timeout");
    }

    String respStr = new String(resp);
    logger.debug("SYNC Response: " + respStr);
    try {
      String[] pairs = Utils.spliteStr("regResps", respStr.trim(), REG_SEP,
          logTypeMap.size());
      for (String pair : pairs) {
        String[] kv = Utils.spliteStr("regResp", pair, REG_KV_SEP, 2);
        logTypeMap.put(kv[0], kv[1]);
      }
    } catch (IllegalArgumentException e) {
      throw new SyncException("Parse response logtypes register size error!");
    }
  }

  /**
   * Send sync messager to DataGateway
   * 
   */
  private void syncGateways() throws SyncException {

    if (syncSocket == null) {
      syncSocket = getSyncSocket(gateways.keySet());
    }
    // The reply is a comma-separated list of "host:syncPort" entries, which becomes the whole
    // gateway set.
    syncSocket.send(SYNC_MSG.getBytes(), 0);

    byte[] resp = syncSocket.recv(0);
    if (resp == null) {
      logger.error("SYNC Response: null or timeout");
      syncSocket.close();
      syncSocket = null;
      throw new SyncException("SYNC Response: null or timeout");
    }
    String respStr = new String(resp);
    logger.debug("SYNC Response: " + respStr);
    String[] eps = Utils.spliteStr("syncResp", respStr.trim(), GATEWAYLIST_SEP,
        -1);

    try {
      refreshGatewayList(eps);
    } catch (ZMQException e) {
      throw new SyncException("refreshGatewayList exception", e);
    }

    // Only the first successful sync releases init; later syncs skip the count.
    if (latch.getCount() > 0) {
      latch.countDown();
    }
  }

  private class SyncWorker implements Runnable {

    @Override
    public void run() {
      syncSocket = null;
      logger.info("Start Register LogTypes...");
      // Registration gets four attempts in a row with no pause: failures at retry 3, 2 and 1 loop
      // again, and the failure at 0 returns, which leaves init waiting for its full timeout.
      int retry = 3;
      while (true) {
        try {
          syncRegisters();
          logger.info("Sync Register Finished");
          break;
        } catch (SyncException e) {
          logger.fatal("Sync Register LogTypes ERROR.", e);
          if (retry-- == 0) {
            return;
          }
        }
      }
      logger.info("Start Sync Gateways...");
      while (isRunning) {
        try {
          syncGateways();
        } catch (SyncException e) {
          logger.error("Sync Gateways ERROR.", e);
        } catch (org.zeromq.ZMQException e) {
          // close() terminated the context mid-request; the socket is closed below so term returns.
          if (isRunning) {
            logger.error("Sync Gateways ERROR.", e);
          }
        }
        // Utils.sleep swallows interrupts, so the loop sees that close was called only after this
        // pause.
        Utils.sleep(syncDuration);
      }
      if (syncSocket != null) {
        syncSocket.close();
        syncSocket = null;
      }
    }

  }

  /**
   * Socket, queue and first-wait settings are read only in init, so they must be set before it;
   * syncTimeout and syncDuration are read again on each use.
   */
  public int getWaitFirstSyncTimeout() {
    return waitFirstSyncTimeout;
  }

  public void setWaitFirstSyncTimeout(int waitFirstSyncTimeout) {
    this.waitFirstSyncTimeout = waitFirstSyncTimeout;
  }

  public int getSyncTimeout() {
    return syncTimeout;
  }

  public void setSyncTimeout(int syncTimeout) {
    this.syncTimeout = syncTimeout;
  }

  public int getSyncDuration() {
    return syncDuration;
  }

  public void setSyncDuration(int syncDuration) {
    this.syncDuration = syncDuration;
  }

  public int getMemQueueSize() {
    return memQueueSize;
  }

  public void setMemQueueSize(int memQueueSize) {
    this.memQueueSize = memQueueSize;
  }

  public int getDataSndHWM() {
    return dataSndHWM;
  }

  public void setDataSndHWM(int dataSndHWM) {
    this.dataSndHWM = dataSndHWM;
  }

  public int getDataSndLinger() {
    return dataSndLinger;
  }

  public void setDataSndLinger(int dataSndLinger) {
    this.dataSndLinger = dataSndLinger;
  }
}
