package com.sunnada.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;


import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import standin.RawCard;

/**
 * Replacement (stubs/) for the reader SDK's Bluetooth helper (the SDK can't be had): connects to
 * the ID card reader and SIM writer at an address over Bluetooth's serial profile, handshakes,
 * reads the card and the SIM, writes IMSI and SMS centre, and posts the read results to the
 * plugin's handler. Each command goes out as [command][2-byte length][data]; the reader answers
 * [status][2-byte length][data], status OK or NO_CARD (no card, or no SIM). It connects to no
 * server: setTheServer is taken and ignored.
 */
public class SYDBlueReaderHelper {
	public static final int HANDSHAKE = 1, READ_CARD = 2, READ_ICCID = 3, READ_IMSI = 4, WRITE_IMSI = 5,
			WRITE_SMSC = 6;
	public static final int OK = 0, NO_CARD = 1;
	/** The IMSI record of a blank SIM. */
	private static final String BLANK_IMSI = "FFFFFFFFFFFFFFF";
	private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String TAG = "SYDBlueReaderHelper";

	private final Handler handler;
	/** The link of the last registration: a reader takes one link at a time. */
	private static BluetoothSocket link;
	private DataInputStream in;
	private DataOutputStream out;

	public SYDBlueReaderHelper(Handler handler, Activity activity) {
		this.handler = handler;
	}

	public void setTheServer(String server, int port) {
		// no server: this replacement decodes the card itself
	}

	/** Connects to the reader at the address; false when it is not in reach. */
	public boolean registerBlueCard(String mac) {
		try {
			if (link != null) {
				link.close();
			}
			link = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL);
			link.connect();
			in = new DataInputStream(link.getInputStream());
			out = new DataOutputStream(link.getOutputStream());
			return true;
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "no reader at " + mac + ": " + e);
			return false;
		}
	}

	/** The reader must send back the challenge: 1 when it does. */
	public int Mini_handshake_mid() {
		byte[] challenge = new byte[8];
		new Random().nextBytes(challenge);
		return Arrays.equals(challenge, ask(HANDSHAKE, challenge)) ? 1 : -1;
	}

	/** Posts 3 then 6 with the card, -4 when there is no card, 7 with the reason when the link fails. */
	public void readCard() {
		try {
			byte[] raw = command(READ_CARD, new byte[0]);
			if (raw == null) {
				handler.sendEmptyMessage(-4);
			} else {
				handler.sendEmptyMessage(3);
				handler.obtainMessage(6, new RawCard(raw).toIdentityCardZ()).sendToTarget();
			}
		} catch (IOException | RuntimeException e) {
			handler.obtainMessage(7, "读卡失败：" + e.getMessage()).sendToTarget();
		}
	}

	/** The ICCID's length, its digits in iccid; -1 when there is no SIM. */
	public int readSimICCID(byte[] iccid) {
		byte[] answer = ask(READ_ICCID, new byte[0]);
		if (answer == null) {
			return -1;
		}
		System.arraycopy(answer, 0, iccid, 0, Math.min(answer.length, iccid.length));
		return answer.length;
	}

	/**
	 * Reads the SIM's IMSI record into both the 2G and 3G buffers (all F on a blank SIM);
	 * checkOut[0] is 0 when blank, 1 when written. -1 when there is no SIM.
	 */
	public int Mini_sim_blank_check_mid(byte type, byte[] checkOut, byte[] sim2gLen, byte[] sim2g,
			byte[] sim3gLen, byte[] sim3g) {
		byte[] imsi = ask(READ_IMSI, new byte[] { type });
		if (imsi == null) {
			return -1;
		}
		checkOut[0] = (byte) (imsi.length == 0 ? 0 : 1);
		byte[] record = imsi.length == 0 ? BLANK_IMSI.getBytes() : imsi;
		fill(record, sim2gLen, sim2g);
		fill(record, sim3gLen, sim3g);
		return 1;
	}

	private static void fill(byte[] record, byte[] length, byte[] buffer) {
		Arrays.fill(buffer, (byte) 0);
		System.arraycopy(record, 0, buffer, 0, Math.min(record.length, buffer.length));
		length[0] = (byte) (record.length >> 8);
		length[1] = (byte) record.length;
	}

	/** The SIM keeps one IMSI: the 2G one is written. */
	public int Mini_sim_imsi_write_mid(byte[] imsi2g, byte[] imsi3g) {
		return ask(WRITE_IMSI, imsi2g) == null ? -1 : 1;
	}

	public int Mini_sim_smsc_write_mid(byte[] smsc) {
		return ask(WRITE_SMSC, smsc) == null ? -1 : 1;
	}

	/** A command's answer, or null when the reader has no card or SIM or the link fails. */
	private byte[] ask(int command, byte[] data) {
		try {
			return command(command, data);
		} catch (IOException e) {
			Log.e(TAG, "reader link: " + e);
			return null;
		}
	}

	private byte[] command(int command, byte[] data) throws IOException {
		out.writeByte(command);
		out.writeShort(data.length);
		out.write(data);
		out.flush();
		int status = in.readUnsignedByte();
		byte[] answer = new byte[in.readUnsignedShort()];
		in.readFully(answer);
		return status == OK ? answer : null;
	}
}
