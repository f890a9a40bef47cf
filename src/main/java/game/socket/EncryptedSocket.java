/*
 * Carries UTF-8 text over a TcpClient connection and holds the shared AES key for its traffic:
 * send hands encoded bytes to the client's queue, the client's network thread calls the static
 * encrypt and decrypt around each frame, and receive turns the next decrypted frame back into
 * text. The key is static and every cipher call locks the class, so setAesKey applies to all
 * connections at once and never changes the key mid-operation.
 */
package game.socket;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedSocket {
    private static String aesKey = "";
    private TcpClient connection;

    /**
     * If the client cannot be created, connection stays null and the instance degrades: getState
     * gives -1, send false and receive null.
     */
    public EncryptedSocket(final String host, final int port, final int connectTimeout, final int heartbeatInterval) {
        try {
            this.connection = new TcpClient(host, port, connectTimeout, heartbeatInterval);
        }
        catch (Exception e) {
            this.connection = null;
        }
    }

    public void close() {
        if (this.connection != null) {
            this.connection.stop();
        }
    }

    public int getState() {
        if (this.connection != null) {
            return this.connection.getState();
        }
        return -1;
    }

    /**
     * Exceptions, such as an unsupported encoding, are printed and reported as false; a true
     * result only means the message was queued.
     */
    public boolean send(final String data) {
        if (this.connection == null) {
            return false;
        }
        try {
            final byte[] src = data.getBytes("UTF-8");
            final byte[] dest = new byte[src.length];
            System.arraycopy(src, 0, dest, 0, dest.length);
            return this.connection.send(dest);
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
            return false;
        }
    }

    /**
     * null means the client saw no data within its timeout; "{}" stands for an empty receive
     * queue, detected by comparing against the client's EMPTY_DATA array by reference.
     */
    public String receive() {
        if (this.connection != null) {
            final byte[] data = this.connection.receive();
            if (data != null) {
                if (data == TcpClient.EMPTY_DATA) {
                    return "{}";
                }
                try {
                    return new String(data, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace(System.out);
                    return "{}";
                }
            }
        }
        return null;
    }

    public static String decryptToString(final byte[] bytes) throws Exception {
        final byte[] result = decrypt(bytes);
        if (result == null) {
            throw new Exception("decryption failed");
        }
        return new String(result, "utf-8");
    }

    public static synchronized void setAesKey(final String key) {
        EncryptedSocket.aesKey = key;
    }

    /**
     * The key bytes come from getBytes in the platform charset and must be 16, 24 or 32 bytes long
     * for AES, or the InvalidKeyException is caught and null returned. Mode 1 is
     * Cipher.ENCRYPT_MODE.
     */
    public static synchronized byte[] encrypt(final byte[] src) {
        try {
            final byte[] raw = EncryptedSocket.aesKey.getBytes();
            final SecretKeySpec key = new SecretKeySpec(raw, "AES");
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(1, key);
            return cipher.doFinal(src);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace(System.out);
        }
        catch (NoSuchPaddingException e2) {
            e2.printStackTrace(System.out);
        }
        catch (InvalidKeyException e3) {
            e3.printStackTrace(System.out);
        }
        catch (IllegalBlockSizeException e4) {
            e4.printStackTrace(System.out);
        }
        catch (BadPaddingException e5) {
            e5.printStackTrace(System.out);
        }
        return null;
    }

    public static synchronized byte[] decrypt(final byte[] encrypted) {
        try {
            final byte[] raw = EncryptedSocket.aesKey.getBytes();
            final SecretKeySpec key = new SecretKeySpec(raw, "AES");
            // The bare "AES" transformation uses the provider's default mode and padding, which
            // must match the explicit AES/ECB/PKCS5Padding used by encrypt; mode 2 is
            // Cipher.DECRYPT_MODE.
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(2, key);
            return cipher.doFinal(encrypted);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace(System.out);
        }
        catch (NoSuchPaddingException e2) {
            e2.printStackTrace(System.out);
        }
        catch (InvalidKeyException e3) {
            e3.printStackTrace(System.out);
        }
        catch (IllegalBlockSizeException e4) {
            e4.printStackTrace(System.out);
        }
        catch (BadPaddingException e5) {
            e5.printStackTrace(System.out);
        }
        return null;
    }

    /**
     * Two uppercase hex digits per byte, zero-padded: {0x0A, 0xFF} becomes "0AFF". Null or empty
     * input gives null.
     */
    public static String toHexString(final byte[] bytes) {
        final StringBuilder hexString = new StringBuilder("");
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; ++i) {
                final String hex = Integer.toHexString(bytes[i] & 0xFF);
                if (hex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(hex.toUpperCase());
            }
            return hexString.toString();
        }
        return null;
    }

    /**
     * Null, empty or odd-length input gives null; each digit pair becomes one byte, high nibble
     * first, so "0AFF" gives {0x0A, 0xFF}.
     */
    public static byte[] fromHexString(final String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        final int len = hexString.length() / 2;
        if (hexString.length() % 2 != 0) {
            return null;
        }
        final byte[] d = new byte[len];
        for (int i = 0; i < len; ++i) {
            final int pos = i * 2;
            d[i] = (byte) (charToByte(hexString.charAt(pos)) << 4 | charToByte(hexString.charAt(pos + 1)));
        }
        return d;
    }

    /**
     * Only 0-9 and uppercase A-F are found; any other character yields -1, so input must be
     * uppercase.
     */
    private static byte charToByte(final char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Encrypts a sample JSON message under a fixed demo key and prints it in Base64, then decrypts
     * a fixed Base64 ciphertext and prints the text.
     */
    public static void main(final String[] args) throws UnsupportedEncodingException {
        setAesKey("1234567890abcdef");
        final byte[] bytes = encrypt("{\"code\":10,\"mi\":101001, \"extra\":\"明文\"}".getBytes("UTF-8"));
        final String encStr = Base64.getEncoder().encodeToString(bytes);
        System.out.println("编码明文得到密文:" + encStr);
        final byte[] origin = decrypt(Base64.getDecoder().decode("+jlNsnBD0E361u5a005DMlSCP7QVaZkkRvM5eUCQvW4FiKPPWfemvepk6G+eJ5WV".getBytes()));
        String originStr = new String(origin, "UTF-8");
        System.out.println("解密密文得到明文:" + originStr);
    }
}
