/*
 * Exercises the Logger singleton against a GatewayStub on free ports. Registered types reach the
 * gateway, which decodes them back to "type: text", and the tests also cover registration from a
 * set and delivery to a gateway named in a sync reply. Other tests check that init, close and send
 * follow the running state, and that init skips bad entries or fails when no gateway answers.
 * setUp shortens the timings, and tearDown closes both ends so each test starts fresh.
 */
package com.meltavex.adsystem.zerologger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gateway.GatewayStub;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class LoggerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Bounds each test, so an init or close that blocks fails the test instead of hanging the run.
   */
  @Rule
  public Timeout timeout = Timeout.seconds(30);

  private GatewayStub gateway;
  private Logger logger;

  @Before
  public void setUp() throws Exception {
    gateway = GatewayStub.startOnFreePort(null);
    logger = Logger.getInstance(tmp.getRoot().getPath());
    logger.setSyncTimeout(300);
    logger.setWaitFirstSyncTimeout(3000);
    logger.setSyncDuration(100);
  }

  @After
  public void tearDown() throws Exception {
    if (logger.isRunning()) {
      logger.close();
    }
    gateway.close();
    // Logger is a process-wide singleton: let the next test get a new one.
    java.lang.reflect.Field instance = Logger.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  private String address(int syncPort) {
    return "127.0.0.1:" + syncPort;
  }

  @Test
  public void sendsRegisteredTypesAndDropsOthers() throws Exception {
    logger.registLogType("a,b");
    logger.init(address(gateway.syncPort));
    logger.send("c", "unregistered");
    logger.send("a", "one");
    logger.send("b", "two");
    assertEquals("a: one", gateway.take(5000));
    assertEquals("b: two", gateway.take(5000));
    // Nothing else within 300 ms shows that the event for unregistered "c" never reached the
    // gateway, even though send returned normally.
    assertNull(gateway.take(300));
  }

  @Test
  public void registersTypesGivenAsSet() throws Exception {
    logger.registLogType(new HashSet<String>(Arrays.asList("a", "b")));
    logger.init(address(gateway.syncPort));
    logger.send("b", "two");
    assertEquals("b: two", gateway.take(5000));
  }

  @Test
  public void sendWithTimestampPrefixesTime() throws Exception {
    logger.registLogType("a");
    logger.init(address(gateway.syncPort));
    logger.sendWithTimestamp("a", "hello");
    String line = gateway.take(5000);
    assertTrue(line, line.matches(
        "a: \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4} - hello"));
  }

  @Test
  public void gatewayNamedInSyncReplyReceivesMessages() throws Exception {
    try (GatewayStub second = GatewayStub.startOnFreePort(null)) {
      // The fixture gateway is replaced by one started with the second's address, so its sync
      // reply lists both; the logger is told only of the first.
      gateway.close();
      gateway = GatewayStub.startOnFreePort(address(second.syncPort));
      logger.registLogType("a");
      logger.init(address(gateway.syncPort));
      for (int i = 0; i < 20; i++) {
        logger.send("a", "m" + i);
      }
      // Only the first line the second gateway gets is checked. It can decode "a" because
      // GatewayStub keeps names in a static registry shared by all instances in the process.
      assertTrue(second.take(5000).startsWith("a: m"));
    }
  }

  @Test
  public void secondInitFailsAndCloseStopsSending() throws Exception {
    logger.registLogType("a");
    logger.init(address(gateway.syncPort));
    try {
      logger.init(address(gateway.syncPort));
      fail("second init");
    } catch (LogException expected) {
    }
    // Reads the private worker thread so the test can check that it ends after close.
    java.lang.reflect.Field sendThread = Logger.class.getDeclaredField("sendThread");
    sendThread.setAccessible(true);
    Thread worker = (Thread) sendThread.get(logger);
    logger.close();
    assertFalse(logger.isRunning());
    worker.join(5000);
    assertFalse("send thread still runs after close", worker.isAlive());
    try {
      logger.send("a", "late");
      fail("send after close");
    } catch (LogException expected) {
    }
  }

  @Test
  public void closeReturnsWhenNoGatewayTakesData() throws Exception {
    logger.registLogType("a");
    logger.setDataSndLinger(0);
    logger.init(address(gateway.syncPort));
    // With the gateway gone these events can't be delivered, and the test passes only if close
    // still returns before the Timeout rule fires.
    gateway.close();
    for (int i = 0; i < 5; i++) {
      logger.send("a", "m" + i);
    }
    Thread.sleep(500);
    logger.close();
  }

  @Test
  public void initFailsWhenNoGatewayAnswers() throws Exception {
    logger.registLogType("a");
    logger.setWaitFirstSyncTimeout(500);
    try {
      // freeSyncPort returns a port nothing listens on, and the shortened first-sync wait lets
      // init fail quickly.
      logger.init(address(GatewayStub.freeSyncPort()));
      fail("init without gateway");
    } catch (LogException expected) {
    }
    assertFalse(logger.isRunning());
  }

  @Test
  public void badInitEntriesAreSkipped() throws Exception {
    logger.registLogType("a");
    // The first entry has no port and the second's port is not a number; init must still connect
    // through the third.
    logger.init("127.0.0.1,127.0.0.1:port," + address(gateway.syncPort));
    logger.send("a", "one");
    assertEquals("a: one", gateway.take(5000));
  }
}
