/*
 * Drives Logger through log4j using example/log4j.properties, pointed at a GatewayStub and a
 * temporary home dir. Events from adlog.click and adlog.view should arrive typed as click and
 * view, formatted by the configured layout, and the queue files should appear in that dir.
 */
package com.meltavex.adsystem.zerologger;

import static org.junit.Assert.assertTrue;

import gateway.GatewayStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZeroAppenderTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void sendsLaidOutEventsUnderChildLoggerTypes() throws Exception {
    try (GatewayStub gateway = GatewayStub.startOnFreePort(null)) {
      Properties props = new Properties();
      try (InputStream in = new FileInputStream("example/log4j.properties")) {
        props.load(in);
      }
      props.setProperty("log4j.appender.zero.InitGatewayList", "127.0.0.1:" + gateway.syncPort);
      props.setProperty("log4j.appender.zero.HomeDir", tmp.getRoot().getPath());
      props.setProperty("log4j.appender.zero.SyncDuration", "100");
      // Left out: Logger's defaults apply.
      for (String option : new String[] {"WaitFirstSyncTimeout", "SyncTimeout", "MemQueueSize",
          "DataSndHWM", "DataSndLinger"}) {
        props.remove("log4j.appender.zero." + option);
      }
      PropertyConfigurator.configure(props);

      org.apache.log4j.Logger.getLogger("adlog.click").info("clicked");
      org.apache.log4j.Logger.getLogger("adlog.view").warn("viewed");
      // The lines are expected in the order they were logged, click before view.
      String click = gateway.take(5000);
      String view = gateway.take(5000);
      // The level is padded to five characters, hence two spaces after INFO and WARN.
      assertTrue(click,
          click.matches("click: \\d{4}-\\d\\d-\\d\\d [\\d:,]+ INFO  adlog.click - clicked"));
      assertTrue(view,
          view.matches("view: \\d{4}-\\d\\d-\\d\\d [\\d:,]+ WARN  adlog.view - viewed"));
      // pqueue.data and pindex are the names QueueFactory uses when it is given only a home dir,
      // which both files then share.
      assertTrue(new File(tmp.getRoot(), "pqueue.data").isFile());
      assertTrue(new File(tmp.getRoot(), "pindex").isFile());
      // Shuts the appender down while the gateway still runs, before try-with-resources closes the
      // gateway.
      LogManager.shutdown();
    }
  }
}
