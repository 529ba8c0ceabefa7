package posserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Stand-in for a network receipt printer: listens on a local port and keeps the bytes it receives. */
public final class NetworkPrinter {
  private final ServerSocket socket;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();

  private NetworkPrinter(int port) throws IOException {
    socket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(() -> {
      while (!socket.isClosed()) {
        try (Socket client = socket.accept(); InputStream in = client.getInputStream()) {
          byte[] buffer = new byte[4096];
          for (int count; (count = in.read(buffer)) != -1; ) {
            synchronized (received) { received.write(buffer, 0, count); }
          }
        } catch (IOException closed) {
          // The next connection, or the end when the socket is closed.
        }
      }
    });
    accept.setDaemon(true);
    accept.start();
  }

  /** Listens on port of the loopback address (0 picks a free one). */
  public static NetworkPrinter start(int port) throws IOException { return new NetworkPrinter(port); }

  public int port() { return socket.getLocalPort(); }

  public byte[] received() { synchronized (received) { return received.toByteArray(); } }
}
