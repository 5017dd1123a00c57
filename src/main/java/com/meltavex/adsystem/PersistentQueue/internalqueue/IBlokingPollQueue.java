package com.meltavex.adsystem.PersistentQueue.internalqueue;

import com.meltavex.adsystem.PersistentQueue.QueueException;

/**
 * FIFO of messages. offer never blocks; poll blocks until a message is there.
 */
public interface IBlokingPollQueue {
  /**
   * Opens the queue's storage. Up to memQueueSize messages are held in memory.
   */
  public void init(int memQueueSize) throws QueueException;

  public void offer(byte[] msg) throws QueueException;

  public byte[] poll() throws QueueException;
}
