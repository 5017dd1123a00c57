package com.meltavex.adsystem.PersistentQueue.internalqueue;

/**
 * Makes queues by type name. Only "doubleDisk" is known. No file is touched until init.
 */
public class QueueFactory {
  private static final String DOUBLE_DISK = "doubleDisk";
  private static final String FILENAME_PREFIX = "pqueue";
  private static final String INDEX_FILENAME = "pindex";

  /**
   * Files in the working directory.
   */
  public static IBlokingPollQueue getQueue(String type) {
    return getQueue(type, null);
  }

  public static IBlokingPollQueue getQueue(String type, String homeDir) {
    return getQueue(type, FILENAME_PREFIX, homeDir, INDEX_FILENAME, homeDir);
  }

  public static IBlokingPollQueue getQueue(String type, String filenamePrefix,
      String homeDir, String indexFilename, String indexDir) {
    if (!DOUBLE_DISK.equals(type)) {
      throw new IllegalArgumentException("Unknown queue type: " + type);
    }
    return new DoubleDiskQueue(filenamePrefix, homeDir, indexFilename, indexDir);
  }
}
