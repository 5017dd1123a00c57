package gateway;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * STAND-IN for the data gateway server, which is not part of this project. It binds on 127.0.0.1
 * only. Sync port (REP): "sync" is answered with the comma-joined "host:syncPort" gateway list
 * (itself plus the others given at start); any other request, comma-joined log type names, with
 * "name:code" pairs. Data port = syncPort - 1 (PULL): each message is a code and the text; one line
 * "name: text" is printed per message and kept for tests. Codes are three digits, shared by all
 * stand-ins in one process, as gateways share one registry.
 *
 * Usage: GatewayStub syncPort [host:syncPort,...]
 */
public class GatewayStub implements AutoCloseable {
  private static final String HOST = "127.0.0.1";
  private static final int CODE_WIDTH = 3;
  private static final List<String> NAMES = new ArrayList<String>();

  private final ZContext context = new ZContext();
  private final String gatewayList;
  private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
  private final List<Thread> threads = new ArrayList<Thread>();
  private volatile boolean running = true;
  public final int syncPort;

  public GatewayStub(int syncPort, String others) {
    this.syncPort = syncPort;
    this.gatewayList = HOST + ":" + syncPort + (others == null ? "" : "," + others);
    serve(SocketType.REP, syncPort, this::answer);
    serve(SocketType.PULL, syncPort - 1, this::receive);
  }

  /** Starts a stand-in on a sync port whose data port is free too. */
  public static GatewayStub startOnFreePort(String others) throws IOException {
    return new GatewayStub(freeSyncPort(), others);
  }

  public static int freeSyncPort() throws IOException {
    InetAddress host = InetAddress.getByName(HOST);
    while (true) {
      try (ServerSocket sync = new ServerSocket(0, 1, host);
          ServerSocket data = new ServerSocket(sync.getLocalPort() - 1, 1, host)) {
        return sync.getLocalPort();
      } catch (IOException e) {
        // data port taken: try another
      }
    }
  }

  /** The next "name: text" line received, or null after timeoutMs. */
  public String take(long timeoutMs) throws InterruptedException {
    return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
  }

  private void serve(SocketType type, int port, BiConsumer<ZMQ.Socket, String> handler) {
    ZMQ.Socket socket = context.createSocket(type);
    socket.setReceiveTimeOut(100);
    socket.bind("tcp://" + HOST + ":" + port);
    Thread thread = new Thread(() -> {
      while (running) {
        byte[] msg = socket.recv(0);
        if (msg != null) {
          handler.accept(socket, new String(msg));
        }
      }
    });
    threads.add(thread);
    thread.start();
  }

  private void answer(ZMQ.Socket socket, String request) {
    String reply = gatewayList;
    if (!"sync".equals(request)) {
      List<String> pairs = new ArrayList<String>();
      for (String name : request.split(",")) {
        pairs.add(name + ":" + code(name));
      }
      reply = String.join(",", pairs);
    }
    socket.send(reply.getBytes(), 0);
  }

  private void receive(ZMQ.Socket socket, String msg) {
    String line = name(msg.substring(0, CODE_WIDTH)) + ": " + msg.substring(CODE_WIDTH);
    System.out.println(line);
    received.add(line);
  }

  private static String code(String name) {
    synchronized (NAMES) {
      if (!NAMES.contains(name)) {
        NAMES.add(name);
      }
      return String.format("%0" + CODE_WIDTH + "d", NAMES.indexOf(name));
    }
  }

  private static String name(String code) {
    synchronized (NAMES) {
      int index = Integer.parseInt(code);
      return index < NAMES.size() ? NAMES.get(index) : "unknown code " + code;
    }
  }

  @Override
  public void close() throws InterruptedException {
    running = false;
    for (Thread thread : threads) {
      thread.join();
    }
    context.close();
  }

  public static void main(String[] args) throws Exception {
    System.out.println("Gateway STAND-IN (not the real data gateway), test use only.");
    GatewayStub stub = new GatewayStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
    System.out.println("Sync port tcp://" + HOST + ":" + stub.syncPort + ", data port tcp://" + HOST
        + ":" + (stub.syncPort - 1) + ", gateways: " + stub.gatewayList);
  }
}
