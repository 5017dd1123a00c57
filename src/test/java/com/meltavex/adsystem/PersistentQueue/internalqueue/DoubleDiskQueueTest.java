/*
 * Checks DoubleDiskQueue, made through QueueFactory in a temporary directory. It covers FIFO order
 * across the memory and disk tiers, truncation of the data file once disk is drained, a second
 * queue on the same files picking up the disk backlog, and a poll that blocks until an offer
 * arrives.
 */
package com.meltavex.adsystem.PersistentQueue.internalqueue;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DoubleDiskQueueTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Every call opens the same home dir, so a second queue in one test sees the files the first one
   * wrote.
   */
  private IBlokingPollQueue open(int memQueueSize) throws Exception {
    IBlokingPollQueue queue = QueueFactory.getQueue("doubleDisk",
        tmp.getRoot().getPath() + "/home");
    queue.init(memQueueSize);
    return queue;
  }

  private static void offer(IBlokingPollQueue queue, int from, int to) throws Exception {
    for (int i = from; i < to; i++) {
      queue.offer(("m" + i).getBytes());
    }
  }

  private static void assertPolls(IBlokingPollQueue queue, int from, int to) throws Exception {
    for (int i = from; i < to; i++) {
      assertEquals("m" + i, new String(queue.poll()));
    }
  }

  @Test
  public void staysFifoAcrossMemoryAndDisk() throws Exception {
    IBlokingPollQueue queue = open(2);
    // With two memory slots, m0 and m1 stay in memory and m2 to m4 go to disk, so the third poll
    // reads m2 from disk.
    offer(queue, 0, 5);
    assertPolls(queue, 0, 3);
    // Disk still holds m3 and m4: m5 goes behind them, not into free memory.
    offer(queue, 5, 6);
    assertPolls(queue, 3, 6);
    // Drained: memory is used again and the files start over.
    offer(queue, 6, 9);
    assertPolls(queue, 6, 9);
    // m6 and m7 filled memory and m8 went to disk; reading m8 drained the disk, which truncates
    // the data file.
    assertEquals(0, tmp.getRoot().toPath().resolve("home/pqueue.data").toFile().length());
  }

  @Test
  public void newQueueDeliversDiskBacklog() throws Exception {
    IBlokingPollQueue first = open(1);
    // m0 fits the single memory slot and m1 to m3 go to disk.
    offer(first, 0, 4);
    assertPolls(first, 0, 2);
    // m1 was read from disk and its position kept: only m2 and m3 wait there.
    IBlokingPollQueue second = open(1);
    offer(second, 4, 5);
    assertPolls(second, 2, 5);
  }

  @Test
  public void pollWaitsForLaterOffer() throws Exception {
    IBlokingPollQueue queue = open(1);
    ExecutorService exec = Executors.newSingleThreadExecutor();
    Future<byte[]> polled = exec.submit(queue::poll);
    Thread.sleep(200);
    assertEquals(false, polled.isDone());
    // The poll is waiting on the queue's monitor, and the notifyAll in offer wakes it; m0 goes to
    // memory and is returned.
    offer(queue, 0, 1);
    assertEquals("m0", new String(polled.get(5, TimeUnit.SECONDS)));
    exec.shutdown();
  }
}
