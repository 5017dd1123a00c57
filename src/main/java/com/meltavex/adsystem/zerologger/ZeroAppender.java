/*
 * A log4j appender that forwards each formatted event to the shared Logger. activateOptions, which
 * log4j calls once the configured properties are set, builds a disk queue, gets the Logger
 * singleton with it, copies the timing and socket settings, registers the log types and starts the
 * Logger. append then sends each event under a log type taken from its logger name. Because the
 * Logger is a singleton, whichever caller creates it first decides its queue, and close shuts that
 * shared Logger down.
 */
package com.meltavex.adsystem.zerologger;

import com.meltavex.adsystem.PersistentQueue.internalqueue.IBlokingPollQueue;
import com.meltavex.adsystem.PersistentQueue.internalqueue.QueueFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class ZeroAppender extends AppenderSkeleton {
  private String initGatewayList;
  private String pqueueFilenamePrefix = "pqueue";
  private String pqueueFileindex = "pindex";
  private String homeDir;
  private String registerLogTypes;
  // Logger's defaults, kept for any option the config leaves out.
  private int waitFirstSyncTimeout = 10000;
  private int syncTimeout = 1500;
  private int syncDuration = 5000;
  private int memQueueSize = 10000;
  private int dataSndHWM = 1;
  private int dataSndLinger = 3000;
  private Logger logger;

  private static Log programLog = LogFactory.getLog(ZeroAppender.class);

  @Override
  public void close() {
    logger.close();
  }

  @Override
  public boolean requiresLayout() {
    return true;
  }

  @Override
  protected void append(LoggingEvent event) {
    // Events that arrive while the Logger is not running are logged as errors and dropped.
    if (logger.isRunning()) {
      try {
        // The log type is the logger name minus its parent's name and one separator, e.g.
        // "ads.click" under "ads" is sent as type "click"; Logger.send then prefixes that type's
        // code.
        logger.send(
            event.getLoggerName(),
            event.getLogger().getParent().getName().length(),
            layout.format(event));
      } catch (LogException e) {
        programLog.error("Error:Can not send the message.", e);
      }
    } else {
      programLog.error("logger is not running.");
    }
  }

  public void activateOptions() {
    if (logger == null) {
      IBlokingPollQueue queue = QueueFactory.getQueue("doubleDisk",
          pqueueFilenamePrefix, homeDir, pqueueFileindex, homeDir);
      logger = Logger.getInstance(queue);

      // These values must be applied before init reads them.
      this.logger.setWaitFirstSyncTimeout(waitFirstSyncTimeout);
      this.logger.setSyncDuration(syncDuration);
      this.logger.setSyncTimeout(syncTimeout);
      this.logger.setMemQueueSize(memQueueSize);
      this.logger.setDataSndHWM(dataSndHWM);
      this.logger.setDataSndLinger(dataSndLinger);

      // Registration has to come before init, because the sync thread registers types only once.
      logger.registLogType(registerLogTypes);
    }

    // A Logger that is not running, including one whose earlier init failed, gets init called
    // again; a LogException is rethrown unchecked, so activation fails.
    if (!logger.isRunning()) {
      try {
        logger.init(initGatewayList);
      } catch (LogException e) {
        programLog.error("Logger cannot be initialized");
        throw new IllegalStateException("Logger can not be initialized.", e);
      }
    }
  }

  public String getInitGatewayList() {
    return initGatewayList;
  }

  public void setInitGatewayList(String initGatewayList) {
    this.initGatewayList = initGatewayList;
  }

  public String getRegisterLogTypes() {
    return registerLogTypes;
  }

  public void setRegisterLogTypes(String registerLogTypes) {
    this.registerLogTypes = registerLogTypes;
  }

  public String getHomeDir() {
    return homeDir;
  }

  public void setHomeDir(String homeDir) {
    this.homeDir = homeDir;
  }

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
