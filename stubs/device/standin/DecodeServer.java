package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;

import cn.com.ralvivan.sdkdefault.helper.CardCommands;
import cn.com.ralvivan.sdkdefault.net.socket.ByteUtils;
import cn.jalrenix.plugin.SydM71Reader;

import com.senter.encryptjni.AESUtils;

/**
 * Server stand-in (stubs/): the ID-card decode server (senter-online.cn, which stubs/hosts points
 * at this machine), listening on localhost. It answers the packets the readers build (see
 * CardCommands): a public key (type 0) gets a new session key, card number and server data,
 * RSA-encrypted with it; a card packet (type 2: sim, device, card data, card number, server data,
 * key, each with a 2-byte length, AES-encrypted with the session key) gets the card decoded from
 * its raw data (RawCard fields; sex code 1/2 as 男/女, nation code as its name). A card packet it
 * can't take gets two packets at once: a message, then an empty card answer.
 */
public class DecodeServer implements Closeable {
	private static final SecureRandom RANDOM = new SecureRandom();

	private final ServerSocket server;
	private final Thread accepting;

	public DecodeServer(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		accepting = new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					Thread serving = new Thread(() -> serve(client), "decode server client");
					serving.setDaemon(true);
					serving.start();
				}
			} catch (IOException e) {
				// closed
			}
		}, "decode server " + port);
		accepting.setDaemon(true);
		accepting.start();
	}

	@Override
	public void close() throws IOException {
		server.close();
		try {
			accepting.join(); // the port is free only once its accept() has ended
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void serve(Socket client) {
		AESUtils aes = new AESUtils();
		byte[] sessionKey = null, cardNumber = null, serverData = null;
		try (Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] header = new byte[8];
				in.readFully(header);
				byte[] body = new byte[ByteUtils.bytesToInt(Arrays.copyOfRange(header, 4, 8))];
				in.readFully(body);
				if (header[2] == CardCommands.TYPE_KEY) {
					sessionKey = random(32);
					cardNumber = random(9);
					serverData = ByteUtils.concat(random(8), new byte[] { 1 });
					Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(body)));
					out.write(CardCommands.packet(CardCommands.TYPE_KEY,
							rsa.doFinal(ByteUtils.concat(ByteUtils.concat(sessionKey, cardNumber), serverData))));
				} else if (header[2] == CardCommands.TYPE_CARD && sessionKey != null) {
					List<byte[]> fields = CardCommands.fields(aes.decrypt(sessionKey, body, body.length), 0);
					byte[] card = null;
					String error = "session not known";
					if (fields.size() == 6 && Arrays.equals(fields.get(3), cardNumber)
							&& Arrays.equals(fields.get(4), Arrays.copyOf(serverData, serverData.length - 1))) {
						card = decode(cardData(fields.get(2)));
						error = "card data incomplete";
					}
					byte[] answer = card == null ? new byte[0] : card;
					byte[] reply = CardCommands.packet(CardCommands.TYPE_CARD, aes.encrypt(sessionKey, answer, answer.length));
					if (card == null) {
						byte[] text = error.getBytes(StandardCharsets.UTF_8);
						reply = ByteUtils.concat(CardCommands.packet(CardCommands.TYPE_MESSAGE,
								aes.encrypt(sessionKey, text, text.length)), reply);
					}
					out.write(reply);
				} else {
					return;
				}
				out.flush();
			}
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			// the reader closed the connection, or sent what this server does not take
		}
	}

	/** The raw card data of a card packet, as it is or in hex text (as the USB reader's session sends it). */
	private static byte[] cardData(byte[] field) {
		String text = new String(field, StandardCharsets.ISO_8859_1);
		return text.matches("([0-9A-Fa-f]{2})+") ? HexFormat.of().parseHex(text) : field;
	}

	/** The answer's fields for the raw card data, or null when the data is short. */
	private static byte[] decode(byte[] raw) throws GeneralSecurityException {
		if (raw.length < RawCard.TEXT_LENGTH + RawCard.PHOTO_LENGTH) {
			return null;
		}
		RawCard card = new RawCard(raw);
		String sex = card.field(RawCard.SEX);
		String nation = card.field(RawCard.NATION);
		String dn = ByteUtils.toHexString(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(card.text()), 8));
		String[] text = { card.field(RawCard.NAME), "1".equals(sex) ? "男" : "2".equals(sex) ? "女" : sex,
				nation.matches("\\d+") ? SydM71Reader.GetNationString(Integer.parseInt(nation)) : nation,
				card.field(RawCard.BIRTH), card.field(RawCard.ADDRESS), card.field(RawCard.NUMBER),
				card.field(RawCard.AUTHORITY), card.field(RawCard.VALID_FROM), card.field(RawCard.VALID_TO), dn,
				"stand-in decode server" };
		byte[] fields = {};
		for (String value : text) {
			fields = ByteUtils.concat(fields, field(value.getBytes(StandardCharsets.UTF_8)));
		}
		return ByteUtils.concat(fields, field(card.photo()));
	}

	private static byte[] field(byte[] value) {
		return ByteUtils.concat(ByteUtils.intToShortBytes(value.length), value);
	}

	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}
