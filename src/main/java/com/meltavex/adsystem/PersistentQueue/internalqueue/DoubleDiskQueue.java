package com.meltavex.adsystem.PersistentQueue.internalqueue;

import com.meltavex.adsystem.PersistentQueue.QueueException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;

/**
 * Two-tier FIFO: up to memQueueSize messages in memory, the rest appended to a data file as
 * length-prefixed records, with the read position kept in an index file. While anything waits on
 * disk, new messages go to disk behind it, so memory always holds the oldest ones. A disk backlog
 * left by an earlier process is delivered after init; once it is drained, both files start over.
 */
public class DoubleDiskQueue implements IBlokingPollQueue {
  private static final String DATA_SUFFIX = ".data";

  private final File dataFile;
  private final File indexFile;
  private final ArrayDeque<byte[]> memQueue = new ArrayDeque<byte[]>();
  private int memQueueSize;
  private RandomAccessFile data;
  private RandomAccessFile index;
  private long readPos;

  DoubleDiskQueue(String filenamePrefix, String homeDir, String indexFilename,
      String indexDir) {
    this.dataFile = new File(homeDir, filenamePrefix + DATA_SUFFIX);
    this.indexFile = new File(indexDir, indexFilename);
  }

  @Override
  public synchronized void init(int memQueueSize) throws QueueException {
    this.memQueueSize = memQueueSize;
    try {
      mkdirs(dataFile);
      mkdirs(indexFile);
      data = new RandomAccessFile(dataFile, "rw");
      index = new RandomAccessFile(indexFile, "rw");
      readPos = index.length() >= 8 ? index.readLong() : 0;
      if (!onDisk()) {
        reset();
      }
    } catch (IOException e) {
      throw new QueueException("Can not open queue files: " + dataFile, e);
    }
  }

  @Override
  public synchronized void offer(byte[] msg) throws QueueException {
    try {
      if (!onDisk() && memQueue.size() < memQueueSize) {
        memQueue.add(msg);
      } else {
        data.seek(data.length());
        data.writeInt(msg.length);
        data.write(msg);
      }
    } catch (IOException e) {
      throw new QueueException("Can not write to " + dataFile, e);
    }
    notifyAll();
  }

  @Override
  public synchronized byte[] poll() throws QueueException {
    try {
      while (memQueue.isEmpty() && !onDisk()) {
        wait();
      }
      if (!memQueue.isEmpty()) {
        return memQueue.poll();
      }
      data.seek(readPos);
      byte[] msg = new byte[data.readInt()];
      data.readFully(msg);
      readPos = data.getFilePointer();
      if (onDisk()) {
        index.seek(0);
        index.writeLong(readPos);
      } else {
        reset();
      }
      return msg;
    } catch (InterruptedException e) {
      throw new QueueException("Interrupted while polling", e);
    } catch (IOException e) {
      throw new QueueException("Can not read from " + dataFile, e);
    }
  }

  private boolean onDisk() throws IOException {
    return readPos < data.length();
  }

  private void reset() throws IOException {
    data.setLength(0);
    index.setLength(0);
    readPos = 0;
  }

  private static void mkdirs(File file) {
    File dir = file.getAbsoluteFile().getParentFile();
    if (dir != null) {
      dir.mkdirs();
    }
  }
}
