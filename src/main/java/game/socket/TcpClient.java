/*
 * Runs one TCP connection on its own thread: after connecting, the loop queues a heartbeat every
 * heartbeatInterval ms, writes each queued message encrypted and prefixed with its 4-byte
 * big-endian length, reads complete frames, decrypts them into the receive queue, and sleeps 10
 * ms. Other threads only touch the two deques, under their own locks, through send and receive.
 * state is 0 while connecting, 1 once the streams are open and -1 after the loop ends;
 * lastRecvTime is a liveness clock that send and receive check against connectTimeout.
 */
package game.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Deque;
import java.util.LinkedList;

final class TcpClient implements Runnable {
    public static final byte[] PING_DATA = new String("{\"mi\":100001}").getBytes();
    public static final byte[] EMPTY_DATA = new String("{}").getBytes();
    private Socket socket;
    private DataOutputStream output;
    private DataInputStream input;
    private Deque<byte[]> sendQueue;
    private Deque<byte[]> receiveQueue;
    private volatile boolean running;
    private volatile int state;
    private String host;
    private int port;
    private long connectTimeout;
    private long heartbeatInterval;
    private long lastSendTime;
    private long lastRecvTime;
    private Thread thread;

    /**
     * The thread starts only after every field is set, with a 256 KiB stack. lastRecvTime starts
     * at now, so sends made within connectTimeout of construction are queued and flushed once the
     * connection opens.
     */
    public TcpClient(final String serverHost, final int serverPort, final int connectTimeout, final int heartbeatIntervel) throws SecurityException, IOException {
        this.sendQueue = (Deque<byte[]>) new LinkedList();
        this.receiveQueue = (Deque<byte[]>) new LinkedList();
        this.running = true;
        this.state = 0;
        this.host = serverHost;
        this.port = serverPort;
        this.connectTimeout = connectTimeout;
        this.heartbeatInterval = heartbeatIntervel;
        this.lastSendTime = System.currentTimeMillis();
        this.lastRecvTime = this.lastSendTime;
        this.state = 0;
        (this.thread = new Thread(null, this, "AdaGameTCP", 262144L)).start();
    }

    /**
     * running=false ends the loop at its next check and the interrupt cuts short a pending sleep;
     * join waits until the socket is closed.
     */
    public void stop() {
        this.running = false;
        this.thread.interrupt();
        try {
            this.thread.join();
        }
        catch (Exception ex) {}
    }

    /**
     * Returns false once no data has arrived for longer than connectTimeout, and at once after the
     * loop has failed, since lastRecvTime is then 0.
     */
    public boolean send(final byte[] data) {
        if (System.currentTimeMillis() - this.lastRecvTime > this.connectTimeout) {
            return false;
        }
        this.lastSendTime = System.currentTimeMillis();
        synchronized (this.sendQueue) {
            this.sendQueue.addLast(data);
        }
        return true;
    }

    /**
     * Returns null on the same timeout as send, the shared EMPTY_DATA array when nothing is
     * queued, and otherwise the oldest decrypted frame.
     */
    public byte[] receive() {
        if (System.currentTimeMillis() - this.lastRecvTime > this.connectTimeout) {
            return null;
        }
        byte[] data = null;
        synchronized (this.receiveQueue) {
            if (this.receiveQueue.size() > 0) {
                data = this.receiveQueue.removeFirst();
            }
        }
        if (data != null) {
            return data;
        }
        return TcpClient.EMPTY_DATA;
    }

    /**
     * Big-endian, matching DataInputStream.readInt on the read side: 300 is written as 00 00 01
     * 2C.
     */
    private void writeInt(final byte[] buffer, int start, final int val) {
        buffer[start++] = (byte) (val >>> 24 & 0xFF);
        buffer[start++] = (byte) (val >>> 16 & 0xFF);
        buffer[start++] = (byte) (val >>> 8 & 0xFF);
        buffer[start++] = (byte) (val >>> 0 & 0xFF);
    }

    private void flushSendQueue() throws IOException {
        byte[] data;
        while (true) {
            synchronized (this.sendQueue) {
                if (this.sendQueue.size() <= 0) {
                    return;
                }
                data = this.sendQueue.removeFirst();
            }
            // Encryption runs outside the queue lock; a null result from encrypt makes data.length
            // throw, which ends the connection loop.
            data = EncryptedSocket.encrypt(data);
            final int size = data.length;
            final byte[] packet = new byte[size + 4];
            this.writeInt(packet, 0, size);
            System.arraycopy(data, 0, packet, 4, size);
            try {
                this.output.write(packet);
                this.output.flush();
            }
            catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Formats the first len bytes as, e.g., "[0x0A,0xFF]"; len must not exceed data.length.
     */
    public static String dumpBytes(final byte[] data, final int len) {
        final StringBuffer sb = new StringBuffer(len);
        sb.append('[');
        for (int i = 0; i < len; ++i) {
            sb.append("0x");
            final String hex = Integer.toHexString(data[i] & 0xFF);
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex.toUpperCase());
            if (i < len - 1) {
                sb.append(',');
            }
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * headerRead and frameLength survive between readFrames calls, so a header read in one pass
     * waits for its body in later passes.
     */
    private boolean headerRead;
    private int frameLength;
    private static final int MAX_FRAME_LENGTH = 0x500000;

    private void readFrames() throws IOException {
        while (this.input.available() > 0) {
            // Any available byte refreshes the liveness clock, even before a whole frame is in.
            this.lastRecvTime = System.currentTimeMillis();
            if (!this.headerRead && this.input.available() >= 4) {
                this.frameLength = this.input.readInt();
                // Lengths outside 1..0x500000 (5 MiB) throw, which ends the connection loop and
                // closes the socket.
                if (this.frameLength <= 0 || this.frameLength > MAX_FRAME_LENGTH) {
                    final Error e = new Error(String.format("warnning:invalid length:%d", this.frameLength));
                    System.out.println(e);
                    throw new RuntimeException(e);
                }
                this.headerRead = true;
            }
            if (!this.headerRead) {
                break;
            }
            // The body is read only once it is fully buffered, so the blocking reads below
            // normally complete at once; the inner loop covers short reads with 10 ms pauses.
            if (this.input.available() < this.frameLength) {
                break;
            }
            final byte[] data = new byte[this.frameLength];
            int recvSize = 0;
            recvSize = this.input.read(data);
            if (recvSize <= -1) {
                this.headerRead = false;
                System.out.println("warnning:reach eof");
                break;
            }
            while (recvSize < this.frameLength) {
                int readCount = this.input.read(data, recvSize, this.frameLength - recvSize);
                if (readCount <= -1) {
                    System.out.println("warnning:reach eof again");
                    break;
                }
                if (readCount == 0) {
                    System.out.println("warnning:read 0 byte");
                }
                recvSize += readCount;
                if (recvSize == this.frameLength) {
                    break;
                }
                System.out.println(String.format("request more data:recv:%d size:%d", recvSize, this.frameLength));
                try {
                    Thread.sleep(10L);
                }
                catch (InterruptedException ex) {}
            }
            if (recvSize < this.frameLength) {
                this.headerRead = false;
                System.out.println(String.format("warnning:recesize:%d < size:%d", recvSize, this.frameLength));
                break;
            }
            byte[] result = null;
            // decrypt the data body
            if ((result = EncryptedSocket.decrypt(data)) == null) {
                this.headerRead = false;
                System.out.println("warnning:cann't decode data");
                break;
            }
            if (result != null) {
                synchronized (this.receiveQueue) {
                    this.receiveQueue.addLast(result);
                }
            }
            this.headerRead = false;
        }
    }

    public int getState() {
        return this.state;
    }

    @Override
    public void run() {
        Socket socket = null;
        try {
            final InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(this.host), this.port);
            socket = (this.socket = new Socket());
            final int BUFFER_SIZE = 262144;
            socket.setSendBufferSize(BUFFER_SIZE);
            socket.setReceiveBufferSize(BUFFER_SIZE);
            socket.setTcpNoDelay(true);
            // connectTimeout also becomes SO_TIMEOUT, so a blocking read waiting longer than that
            // throws SocketTimeoutException and ends the loop.
            final int timeout = (int) this.connectTimeout;
            socket.setSoTimeout(timeout);
            socket.connect(address, timeout);
            this.output = new DataOutputStream(socket.getOutputStream());
            this.input = new DataInputStream(socket.getInputStream());
            this.state = 1;
            // The first heartbeat goes out heartbeatInterval ms after connecting.
            long lastPingTime = System.currentTimeMillis();
            while (this.running) {
                final long curTime = System.currentTimeMillis();
                if (curTime - lastPingTime >= this.heartbeatInterval) {
                    this.lastSendTime = curTime;
                    final Deque<byte[]> sendQueue = this.sendQueue;
                    synchronized (sendQueue) {
                        this.sendQueue.addLast(TcpClient.PING_DATA);
                    }
                    lastPingTime = curTime;
                }
                this.flushSendQueue();
                this.readFrames();
                Thread.sleep(10L);
            }
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
            // Zeroing the clocks makes send and receive fail at once after any error, including a
            // failed connect.
            this.lastSendTime = 0L;
            this.lastRecvTime = 0L;
        }
        finally {
            this.state = -1;
            try {
                if (this.socket != null) {
                    this.socket.close();
                }
            }
            catch (Exception e2) {
                e2.printStackTrace(System.out);
            }
            this.socket = null;
            this.output = null;
            this.input = null;
        }
        System.out.println("exit network thread");
    }
}
