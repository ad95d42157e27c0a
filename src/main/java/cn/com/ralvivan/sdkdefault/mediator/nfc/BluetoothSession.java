package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The RFCOMM (serial port) link to the Bluetooth card reader.
 */
public final class BluetoothSession {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** What sendCommand gives when the command could not be sent. */
    static final int NOT_SENT = 248;

    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private DataInputStream input;
    private OutputStream output;

    public BluetoothSession(BluetoothDevice device, Handler handler) {
        this.device = device;
    }

    public boolean open() {
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            input = new DataInputStream(socket.getInputStream());
            output = socket.getOutputStream();
            return true;
        } catch (IOException e) {
            DeviceLog.log("SENTER.DEVICE_LOG", "connect " + device.getAddress() + ": " + e.getMessage());
            return false;
        }
    }

    public boolean close() {
        try {
            if (socket != null) {
                socket.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return 0 when the command went out, NOT_SENT when it could not
     */
    public int sendCommand(byte[] command) {
        if (output == null) {
            return NOT_SENT;
        }
        try {
            output.write(command);
            output.flush();
            return 0;
        } catch (IOException e) {
            return NOT_SENT;
        }
    }

    /**
     * The next count bytes from the reader, or null when the link fails.
     */
    public byte[] receive(int count) {
        if (input == null || count < 0) {
            return null;
        }
        try {
            byte[] data = new byte[count];
            input.readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        }
    }
}
