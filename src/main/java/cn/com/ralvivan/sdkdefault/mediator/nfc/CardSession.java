package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import cn.com.ralvivan.sdkdefault.helper.CardCommands;
import cn.com.ralvivan.sdkdefault.net.socket.ByteUtils;

/**
 * The session with the USB (OTG) ID-card reader: the bulk endpoints of its first interface, the
 * reader's commands and the card's APDUs (CardCommands) out, each answer (its 2-byte length, then
 * the data) back. Transfers run one at a time on the session's own thread. The card's files, as
 * ReadFilesTask reads them, are kept in the cache by file index.
 */
final class CardSession {
    private static final int TIMEOUT = 3000;

    static final Map<Integer, byte[]> cache = new ConcurrentHashMap<>();

    private final UsbManager manager;
    private final UsbDevice device;
    private ExecutorService io;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint in, out;
    private UsbRequest request;

    CardSession(UsbManager manager, UsbDevice device) {
        this.manager = manager;
        this.device = device;
        open();
    }

    private synchronized void open() {
        io = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "usb reader");
            thread.setDaemon(true);
            return thread;
        });
        usbInterface = device.getInterface(0);
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        }
        connection = manager.openDevice(device);
        if (in == null || out == null || connection == null || !connection.claimInterface(usbInterface, true)) {
            DeviceLog.log("SENTER.DEVICE_LOG", "usb reader can't be opened");
            if (connection != null) {
                connection.close();
            }
            connection = null;
            return;
        }
        request = new UsbRequest();
        request.initialize(connection, in);
    }

    /**
     * Sends one frame and gives the whole answer, or null when it fails or times out.
     */
    byte[] transceive(byte[] frame) {
        try {
            return io.submit(() -> exchange(frame)).get(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            DeviceLog.log("SENTER.DEVICE_LOG", "usb reader: " + e);
            stop(); // a transfer may still hang: reset() opens the reader anew
            return null;
        }
    }

    private byte[] exchange(byte[] frame) {
        if (connection == null || connection.bulkTransfer(out, frame, frame.length, TIMEOUT) != frame.length) {
            return null;
        }
        byte[] head = receive(2);
        int length = head == null ? 0 : ByteUtils.shortBytesToInt(head);
        byte[] rest = length < 2 ? null : receive(length - 2);
        return rest == null ? null : ByteUtils.concat(head, rest);
    }

    private byte[] receive(int count) {
        ByteBuffer buffer = ByteBuffer.allocate(count);
        while (buffer.hasRemaining()) {
            if (!request.queue(buffer) || connection.requestWait() != request) {
                return null;
            }
        }
        return buffer.array();
    }

    /** A reader command; its answer, or null. */
    byte[] sendCommand(byte[] command) {
        return transceive(command);
    }

    /** The card's files as read, in hex: the card data of the packet for the decode server. */
    String getCardDataHex() {
        byte[] data = {};
        for (int i = 0; i < CardCommands.FILE_LENGTHS.length; i++) {
            if (cache.containsKey(i)) {
                data = ByteUtils.concat(data, cache.get(i));
            }
        }
        return ByteUtils.toHexString(data);
    }

    /** Gets ready for a new read: forgets the files read, and opens the reader again if it was stopped. */
    synchronized void reset() {
        cache.clear();
        if (connection == null || io.isShutdown()) {
            stop();
            close();
            open();
        }
    }

    /** A read that failed: the files read so far are dropped. */
    void abort() {
        cache.clear();
    }

    /** Ends the transfers. */
    void stop() {
        io.shutdownNow();
    }

    /** Lets the reader go. */
    synchronized void close() {
        if (connection != null) {
            request.close();
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }
}
