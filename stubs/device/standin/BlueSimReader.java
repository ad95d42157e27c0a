package standin;

import static com.sunnada.bluetooth.SYDBlueReaderHelper.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Device stand-in (stubs/): the Bluetooth ID card reader and SIM writer behind
 * com.sunnada.bluetooth.SYDBlueReaderHelper, answering its framed commands. The card is
 * READER_CARD, the SIM READER_SIM (its imsi and smsc are written there); put in reach with
 * ShadowReaderDevice.putInReach(mac, new BlueSimReader()).
 */
public class BlueSimReader implements ShadowReaderDevice.Reader {
	@Override
	public void serve(InputStream fromPhone, OutputStream toPhone) throws IOException {
		DataInputStream in = new DataInputStream(fromPhone);
		DataOutputStream out = new DataOutputStream(toPhone);
		int command;
		while ((command = in.read()) >= 0) {
			byte[] data = new byte[in.readUnsignedShort()];
			in.readFully(data);
			byte[] answer = answer(command, data);
			out.writeByte(answer == null ? NO_CARD : OK);
			out.writeShort(answer == null ? 0 : answer.length);
			out.write(answer == null ? new byte[0] : answer);
			out.flush();
		}
	}

	private static byte[] answer(int command, byte[] data) throws IOException {
		if (command == HANDSHAKE) {
			return data;
		}
		if (command == READ_CARD) {
			RawCard card = RawCard.onReader();
			return card == null ? null : card.bytes();
		}
		SimFile sim = SimFile.inReader();
		if (sim == null) {
			return null;
		}
		String text = new String(data, StandardCharsets.US_ASCII);
		switch (command) {
		case READ_ICCID:
			return sim.get("iccid").getBytes(StandardCharsets.US_ASCII);
		case READ_IMSI:
			return sim.get("imsi").getBytes(StandardCharsets.US_ASCII);
		case WRITE_IMSI:
			sim.put("imsi", text);
			return data;
		case WRITE_SMSC:
			sim.put("smsc", text);
			return data;
		default:
			return null;
		}
	}
}
