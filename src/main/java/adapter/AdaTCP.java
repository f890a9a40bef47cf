/*
 * Runs a framed TCP client on a background thread that the constructor starts. The thread
 * connects, then loops: it queues a heartbeat when keepTime ms pass without a send, flushes
 * sendQueue, and parses available input into complete frames on receQueue. Callers on other
 * threads exchange data only through the two synchronized queues and the send and rece timestamps;
 * once nothing has arrived for overTime ms, receMessage and sendMessage report the link as dead.
 */
package adapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Deque;
import java.util.LinkedList;

public final class AdaTCP implements Runnable {
  private static boolean slowMode;

  /**
   * Eight zero bytes, which form a frame with type 0 and size 0.
   */
  public static final byte[] Heart = new byte[8];
  public static final byte[] Empty = new byte[0];

  private DataInputStream dis;
  private DataOutputStream dos;

  private Deque<byte[]> sendQueue = new LinkedList<>();
  private Deque<byte[]> receQueue = new LinkedList<>();

  private Socket socket;
  private String address;
  private int port;

  /**
   * True after a frame header is read while its payload is still awaited, so parsing resumes
   * across calls.
   */
  private boolean state;
  private boolean running = true;

  private int type;
  private int size;

  private long overTime;
  private long keepTime;
  private long send;
  private long rece;

  private Thread thread;

  /**
   * A stack size of 4 << 16 is 262144 bytes. Both timestamps start at construction so the link is
   * not treated as timed out before it connects.
   */
  public AdaTCP(String address, int port, int overTime, int keepTime) throws SecurityException, IOException {
    this.address = address;
    this.port = port;

    this.overTime = overTime;
    this.keepTime = keepTime;

    send = System.currentTimeMillis();
    rece = send;

    thread = new Thread(null, this, "AdaTCP", 4 << 16);
    thread.start();
  }

  /**
   * Frames are a big-endian int type, an int size, then size bytes, and type 0 headers are
   * dropped. Each queued message holds the 8-byte header followed by the payload. The loop stops
   * when a payload is incomplete and keeps type and size for the next call.
   */
  private void receData() throws IOException {
    while (dis.available() > 0) {
      // Any readable byte counts as activity for the timeout.
      rece = System.currentTimeMillis();

      if (!state && dis.available() >= 8) {
        type = dis.readInt();
        size = dis.readInt();

        if (size < 0 || size > Integer.MAX_VALUE - 8) {
          throw new IOException("Invalid message size: " + size);
        }

        if (type == 0) {
          continue;
        }

        state = true;
      }

      if (!state || dis.available() < size) {
        break;
      }

      byte[] buffer = new byte[size + 8];

      writeInt(buffer, 0, type);
      writeInt(buffer, 4, size);
      dis.readFully(buffer, 8, size);

      synchronized (receQueue) {
        receQueue.addLast(buffer);
      }

      state = false;
    }
  }

  private void sendData() throws IOException {
    byte[] buffer;

    while (true) {
      synchronized (sendQueue) {
        if (sendQueue.size() <= 0) {
          break;
        }

        buffer = sendQueue.removeFirst();
      }

      dos.write(buffer);
      dos.flush();
    }
  }

  public static void setSlowMode(boolean flag) {
    slowMode = flag;
  }

  /**
   * Big-endian, matching DataInputStream.readInt: 258 becomes 0, 0, 1, 2.
   */
  private void writeInt(byte[] data, int index, int value) {
    data[index++] = (byte) (value >>> 24 & 255);
    data[index++] = (byte) (value >>> 16 & 255);
    data[index++] = (byte) (value >>> 8 & 255);
    data[index++] = (byte) (value >>> 0 & 255);
  }

  /**
   * The interrupt wakes the loop's sleep, and join waits until the socket is closed.
   */
  public void close() {
    running = false;

    thread.interrupt();

    try {
      thread.join();
    } catch (Exception ex) {
    }
  }

  /**
   * Returns null when timed out, Empty when no message is waiting, and otherwise the oldest frame
   * including its header.
   */
  public byte[] receMessage() {
    if (System.currentTimeMillis() - rece > overTime) {
      return null;
    }

    byte[] buffer = null;

    synchronized (receQueue) {
      if (receQueue.size() > 0) {
        buffer = receQueue.removeFirst();
      }
    }

    if (buffer != null) {
      return buffer;
    }

    return Empty;
  }

  @Override
  public void run() {
    try {
      socket = new Socket(InetAddress.getByName(address), port);
      socket.setSendBufferSize(1 << 16);
      // The send buffer is 65536 bytes and the receive buffer 131072.
      socket.setReceiveBufferSize(2 << 16);
      socket.setTcpNoDelay(true);

      dos = new DataOutputStream(socket.getOutputStream());
      dis = new DataInputStream(socket.getInputStream());

      long now;

      while (running) {
        now = System.currentTimeMillis();

        if (now - keepTime > send) {
          send = now;

          synchronized (sendQueue) {
            sendQueue.addLast(Heart);
          }
        }

        sendData();
        receData();

        if (slowMode) {
          Thread.sleep(5000);
        } else {
          Thread.sleep(10);
        }
      }
    } catch (InterruptedException ex) {
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
      // Zeroed timestamps make every later receMessage and sendMessage see a timeout.
      send = 0;
      rece = 0;
    } finally {
      try {
        if (socket != null) {
          socket.close();
        }
      } catch (Exception ex) {
      }

      socket = null;
      dos = null;
      dis = null;
    }
  }

  /**
   * Queues data as-is, so it must already carry its own header; it is written on the next loop
   * pass. Refreshing send postpones the heartbeat.
   */
  public boolean sendMessage(byte[] data) {
    if (System.currentTimeMillis() - rece > overTime) {
      return false;
    }

    send = System.currentTimeMillis();

    synchronized (sendQueue) {
      sendQueue.addLast(data);
    }

    return true;
  }
}
