import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Logs a few events through ZeroAppender to the gateway at 127.0.0.1:5556 (the stand-in, see
 * README), with the configuration in example/log4j.properties.
 */
public class ZeroAppenderExample {
  public static void main(String[] args) throws InterruptedException {
    PropertyConfigurator.configure("example/log4j.properties");
    Logger click = Logger.getLogger("adlog.click");
    Logger view = Logger.getLogger("adlog.view");
    view.info("ad 42 shown to user 1");
    click.info("user 1 clicked ad 42");
    view.info("ad 7 shown to user 2");
    // "other" is not registered: Logger drops this event and logs an error.
    Logger.getLogger("adlog.other").info("not sent");
    // The send thread pushes asynchronously: give it a moment before the appender closes Logger.
    Thread.sleep(1000);
    LogManager.shutdown();
  }
}
