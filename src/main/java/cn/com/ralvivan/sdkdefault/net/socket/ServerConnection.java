package cn.com.ralvivan.sdkdefault.net.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import cn.com.ralvivan.sdkdefault.callback.BlueCardCallback;

/**
 * TCP client to the decode server. A thread reads what the server sends and hands it to the
 * callback once it holds whole packets ([2, 0, type, 32], 4-byte body length, body).
 */
public class ServerConnection {
    private static final int TIMEOUT = 5000;

    private Socket socket;
    private volatile BlueCardCallback callback;
    private volatile boolean closed;

    public boolean connect(String host, int port) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
        } catch (IOException e) {
            return false;
        }
        Thread receiver = new Thread(this::receive, "server " + host + ":" + port);
        receiver.setDaemon(true);
        receiver.start();
        return true;
    }

    public void setCallback(BlueCardCallback callback) {
        this.callback = callback;
    }

    /**
     * @return true when the packet could not be sent
     */
    public boolean send(byte[] packet) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(packet);
            out.flush();
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    public void close() throws IOException {
        closed = true;
        socket.close();
    }

    private void receive() {
        byte[] pending = {};
        byte[] buffer = new byte[4096];
        try {
            InputStream in = socket.getInputStream();
            for (int count; (count = in.read(buffer)) > 0; ) {
                pending = ByteUtils.concat(pending, Arrays.copyOf(buffer, count));
                if (wholePackets(pending) && callback != null) {
                    byte[] data = pending;
                    pending = new byte[0];
                    callback.onReceive(data);
                }
            }
        } catch (Exception e) {
            // the socket closed or broke, or an answer could not be handled
            if (!closed) {
                android.util.Log.w("ServerConnection", e);
            }
        }
        if (!closed && callback != null) {
            callback.onClosed();
        }
    }

    private static boolean wholePackets(byte[] data) {
        int at = 0;
        while (at + 8 <= data.length) {
            int length = ByteUtils.bytesToInt(Arrays.copyOfRange(data, at + 4, at + 8));
            if (length < 0) {
                return false;
            }
            at += 8 + length;
        }
        return at == data.length;
    }
}
