package cn.com.ralvivan.sdkdefault.helper;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.mediator.nfc.BluetoothSession;
import cn.com.ralvivan.sdkdefault.net.socket.ByteUtils;

import com.senter.encryptjni.AESUtils;

/**
 * The commands the readers take and the packets of the decode server.
 * <p>
 * Packets are [2, 0, type, 32], the body length in 4 bytes, then the body. Type 0 carries the
 * reader's RSA public key, and back the session key, the card number and the server data,
 * encrypted with it. Type 2 carries the AES-encrypted card packet, and back the card: its fields,
 * each a 2-byte length then UTF-8 text (name, sex, nation, birthday, address, number, authority,
 * valid from, valid to, DN, SAM id), then the photo. Type 3 is a message from the server.
 */
public final class CardCommands {
    public static final int TYPE_KEY = 0;
    public static final int TYPE_CARD = 2;
    public static final int TYPE_MESSAGE = 3;

    /** Bluetooth reader: read the card in the slot; a read has failed (no answer). */
    public static final byte[] CMD_READ_CARD = {(byte) 0xA5, 0x01};
    public static final byte[] CMD_REPORT_FAILURE = {(byte) 0xA5, 0x02};

    /**
     * USB (OTG) reader: reset the card; a command APDU for the card (wrap). Each answer is the
     * 2-byte length of the whole answer, then the card's reply.
     */
    public static final byte[] resetCommand = {(byte) 0xA5, 0x03};

    public static byte[] wrap(byte[] apdu) {
        return ByteUtils.concat(new byte[]{(byte) 0xA5, 0x04}, ByteUtils.concat(ByteUtils.intToShortBytes(apdu.length), apdu));
    }

    /** The card over NFC: the text file and the photo file, chosen by SELECT, read by READ BINARY. */
    public static final int[] FILE_LENGTHS = {256, 1024};
    public static final byte[][] FILE_IDS = {
            {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x01, 0x01},
            {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x01, 0x02}};
    /** READ BINARY: [2] and [3] the offset, [4] the length. */
    public static final byte[] COMMAND_BUFFER = {0x00, (byte) 0xB0, 0x00, 0x00, 0x00};

    private static final byte[] NOTHING = {-1, -1, -1};

    /**
     * The reader's answer to a command: the 2-byte length of the whole answer, then the data;
     * three 0xFF bytes when it has nothing (no card, or the link failed).
     */
    public static byte[] readResponse(BluetoothSession session) {
        byte[] head = session.receive(2);
        if (head == null || (head[0] == -1 && head[1] == -1)) {
            session.receive(1);
            return NOTHING.clone();
        }
        byte[] rest = session.receive(ByteUtils.shortBytesToInt(head) - 2);
        return rest == null ? NOTHING.clone() : ByteUtils.concat(head, rest);
    }

    public static byte[] packet(int type, byte[] body) {
        byte[] header = {2, 0, (byte) type, 32, 0, 0, 0, 0};
        System.arraycopy(ByteUtils.intToBytes(body.length), 0, header, 4, 4);
        return ByteUtils.concat(header, body);
    }

    /**
     * One packet with its body decrypted, the header holding the new length.
     */
    public static byte[] decryptPacket(byte[] packet, AESUtils aes, byte[] key) {
        return packet(packet[2], aes.decrypt(key, Arrays.copyOfRange(packet, 8, packet.length), packet.length - 8));
    }

    public static boolean hasMessage(byte[] packet) {
        return packet != null && packet.length >= 8 && packet[2] == TYPE_MESSAGE;
    }

    public static String extractMessage(byte[] packet) {
        return new String(packet, 8, packet.length - 8, StandardCharsets.UTF_8);
    }

    /**
     * The fields (each a 2-byte length, then its bytes) from the given offset to the end.
     */
    public static List<byte[]> fields(byte[] data, int from) {
        List<byte[]> fields = new ArrayList<>();
        while (from + 2 <= data.length) {
            int end = from + 2 + ByteUtils.shortBytesToInt(new byte[]{data[from], data[from + 1]});
            if (end > data.length) {
                break;
            }
            fields.add(Arrays.copyOfRange(data, from + 2, end));
            from = end;
        }
        return fields;
    }

    /**
     * The card of a decrypted type-2 answer, or null when it holds no card.
     */
    public static IdentityCard toIdentityCard(List<byte[]> fields) {
        if (fields.size() < 12) {
            return null;
        }
        String[] text = new String[11];
        for (int i = 0; i < text.length; i++) {
            text[i] = new String(fields.get(i), StandardCharsets.UTF_8);
        }
        IdentityCard card = new IdentityCard();
        card.name = text[0];
        card.sex = text[1];
        card.ehtnic = text[2];
        card.birthday = text[3];
        card.address = text[4];
        card.number = text[5];
        card.signedBy = text[6];
        card.startDate = text[7];
        card.endDate = text[8];
        card.DN = text[9];
        card.SAMID = text[10];
        return card;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
