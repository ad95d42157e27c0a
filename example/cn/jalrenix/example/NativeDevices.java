/*
 * Runs one group of native terminal calls on `BjniMethod` and `CjniAdvance`, chosen by the first
 * argument, with later arguments as input. Each call's return code and readable result go through
 * `print`. Shared scratch arrays (`buf`, `uid`, `len`, `value`) are reused across the calls of a
 * group. Some groups depend on order: a card search and key check come before block or wallet
 * access. An unknown or missing group prints usage and exits with 2.
 */
package cn.jalrenix.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.Arrays;
import java.util.HexFormat;

import slam.syd.bjni.BjniMethod;
import slam.syd.cjni.CjniAdvance;

/**
 * Calls one group of the terminal's native device calls (BjniMethod, CjniAdvance) with input
 * from the command line and prints what they answer; groups and arguments in README.md.
 */
public class NativeDevices {
	/**
	 * Indexed by the negated return code: -1 gives "bad argument" and -4 gives "device off".
	 */
	private static final String[] ERRORS = { "bad argument", "no card or data", "key refused or no match", "device off" };
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	/**
	 * Six bytes, all 0xFF, passed as the key in each key check of the `m1` and `wallet` groups.
	 */
	private static final byte[] KEY_A = { -1, -1, -1, -1, -1, -1 };

	public static void main(String[] args) {
		// `buf` is the general output buffer, `uid` holds four bytes, and `len` and `value` are
		// out-parameters.
		byte[] buf = new byte[256], uid = new byte[4];
		short[] len = new short[1];
		int[] value = new int[1];
		// With no arguments the switch sees "" and falls to the usage branch.
		switch (args.length > 0 ? args[0] : "") {
		case "version":
			print("cap version", BjniMethod.Mini_get_cap_version(buf), text(buf, buf.length));
			print("protocol version", BjniMethod.Mini_get_ProVer(value), Integer.toHexString(value[0]));
			break;
		case "card":
			// Prints the first four bytes of `buf` as upper-case hex and `uid[0]` as a type
			// character.
			print("search", BjniMethod.Mini_rfid_search((byte) 0, 1000, buf, uid), HEX.formatHex(buf, 0, 4) + " type " + (char) uid[0]);
			uid = Arrays.copyOf(buf, 4);
			print("is find", new BjniMethod().Mini_rfid_card_is_find(100), "found");
			// The APDU comes from the second argument in hex, defaulting to "0084000008". The
			// answer is printed over `len[0]` bytes of `buf`.
			byte[] apdu = HEX.parseHex(args.length > 1 ? args[1] : "0084000008");
			print("apdu", BjniMethod.Mini_rfid_send_apdu(apdu, (short) apdu.length, buf, len), HEX.formatHex(buf, 0, len[0]));
			print("halt", BjniMethod.Mini_rfid_halt(), "halted");
			int r = BjniMethod.Mini_rfid_card_is_remove(uid);
			// A return of 0 is reported as removed and any other non-negative value as still
			// there.
			print("is remove", r, r == 0 ? "removed" : "still there");
			break;
		case "m1":
			int block = Integer.parseInt(args[1]);
			BjniMethod.Mini_rfid_search((byte) 0, 1000, uid, buf);
			// The block number divided by 4 is passed as the sector, so block 9 checks sector 2.
			print("verify key A", BjniMethod.Mini_rfid_m1card_pswd_verify((byte) (block / 4), (byte) 0, KEY_A, uid), "ok");
			if (args.length > 2) {
				// The text is padded with zeros or cut to exactly 16 bytes before the block write.
				print("write", BjniMethod.Mini_rfid_m1card_write((byte) block, Arrays.copyOf(args[2].getBytes(UTF_8), 16)), "ok");
			}
			// Reads the block back whether or not a write happened and shows its first 16 bytes.
			print("read", BjniMethod.Mini_rfid_m1card_read((byte) block, null, buf), text(buf, 16));
			break;
		case "wallet":
			block = Integer.parseInt(args[1]);
			int amount = Integer.parseInt(args[3]);
			BjniMethod.Mini_rfid_search((byte) 0, 1000, uid, buf);
			BjniMethod.Mini_rfid_m1card_pswd_verify((byte) (block / 4), (byte) 0, KEY_A, uid);
			print("init", BjniMethod.Mini_rfid_ewallet_init((byte) block, Integer.parseInt(args[2])), "ok");
			value[0] = Math.abs(amount);
			// A negative amount selects mode 1 and the "deduct" label with its absolute value, so
			// -30 sends 30 in mode 1. A positive amount uses mode 0.
			print(amount < 0 ? "deduct" : "charge", BjniMethod.Mini_rfid_ewallet_charge((byte) (amount < 0 ? 1 : 0), (byte) block, value), "balance " + value[0]);
			print("read", BjniMethod.Mini_rfid_ewallet_read((byte) block, value), "balance " + value[0]);
			break;
		case "psam":
			byte[] master = HEX.parseHex(args[2]), key = HEX.parseHex(args[3]);
			for (int i = 0; i < 2; i++) {
				// Key type 0 is used for an 8-byte key and 1 for any other length. The third
				// argument in hex is passed last.
				print("change key", BjniMethod.Mini_psam_change_deskey_java((byte) (key.length == 8 ? 0 : 1), key, (byte) key.length, Byte.parseByte(args[1]), master), "ok");
			}
			break;
		case "pack":
			byte[] msg = args[2].getBytes(UTF_8), packed = new byte[260], out = new byte[255];
			short type = Short.parseShort(args[1]);
			key = HEX.parseHex(args[3]);
			byte[] iv = new byte[16];
			// `len` receives the packed length, which the unpack below takes as its input length
			// before reusing `len` for its output. The same `iv` array goes to both calls.
			print("pack", BjniMethod.Mini_pack_msg(type, (byte) 1, msg, (byte) msg.length, packed, key, (short) key.length, iv, len), HEX.formatHex(packed, 0, len[0]));
			print("unpack", BjniMethod.Mini_unpack_msg(type, (byte) 1, packed, (byte) len[0], out, key, (short) key.length, iv, len), text(out, len[0]));
			break;
		case "gpio":
			print("gpio", BjniMethod.Mini_gpiod_switch_java(Byte.parseByte(args[1]), on(args[2])), "ok");
			break;
		case "buzzer":
			print("buzzer", BjniMethod.Mini_buzzer_switch_java(on(args[1])), "ok");
			break;
		case "audio":
			print("init", BjniMethod.Mini_audio_init_java(), "ok");
			print("switch", BjniMethod.Mini_audio_switch_java(on(args[1])), "ok");
			print("deinit", BjniMethod.Mini_audio_deinit_java(), "ok");
			break;
		case "scangun":
			msg = args[1].getBytes(UTF_8);
			BjniMethod.Mini_scangun_control_java((byte) 1);
			BjniMethod.Mini_scangun_clear_buffer_java();
			int n = BjniMethod.Mini_scangun_snd_and_rcv_java(msg, (short) msg.length, buf);
			// `n` is the received byte count, so a negative error shows only the error text.
			print("send and receive", n, text(buf, n));
			BjniMethod.Mini_scangun_control_java((byte) 0);
			break;
		case "com":
			msg = args[1].getBytes(UTF_8);
			print("write", BjniMethod.Mini_com_write_java(msg, (short) msg.length), "ok");
			print("read all", BjniMethod.Mini_com_read_all_java(buf, len), text(buf, len[0]));
			break;
		case "finger":
			byte id = Byte.parseByte(args[1]);
			print("detect", CjniAdvance.Mini_fingerprints_detect(), "finger on the sensor");
			n = CjniAdvance.Mini_fingerprints_getimage((byte) 5, buf);
			print("image", n, n + " bytes");
			print("feature", CjniAdvance.Mini_fingerprints_Featclt((byte) 1, (byte) 0, (byte) 0), "in buffer 1");
			print("save", CjniAdvance.Mini_fingerprints_save(id, (byte) 1), "template " + id);
			// `uid` is reused as the count's output, and its second byte is printed.
			print("count", CjniAdvance.Mini_fingerprints_GetCount(uid), "" + uid[1]);
			print("verify", CjniAdvance.Mini_fingerprints_verifycont(id, buf, (byte) Math.min(n, 255)), "match");
			print("delete", CjniAdvance.Mini_fingerprints_del(id, (byte) 1), "ok");
			break;
		case "qrcode":
			print("scan", CjniAdvance.Mini_Scan_Qrcode((byte) 5, buf, len), text(buf, len[0]));
			break;
		case "swipe":
			byte[][] track = new byte[4][1];
			n = CjniAdvance.Mini_magnetic_swipe((byte) 5, buf, track[0], track[1], track[2], track[3]);
			print("swipe", n, "card read");
			// Each track's one-byte length is read as unsigned and added to the offset. With
			// lengths 3 and 5, track 2 starts at offset 3 and track 3 at offset 8. Nothing is
			// printed unless the swipe returned 0.
			for (int i = 0, at = 0; i < 4 && n == 0; at += track[i++][0] & 0xff) {
				System.out.println("track " + (i + 1) + ": " + new String(buf, at, track[i][0] & 0xff, UTF_8));
			}
			break;
		default:
			System.err.println("usage: NativeDevices GROUP [ARGS] (groups in README.md)");
			System.exit(2);
		}
	}

	private static void print(String call, int ret, String result) {
		// Negative returns are shown as the error and its text. Zero and positive returns show
		// `result`.
		System.out.println(call + ": " + (ret < 0 ? "error " + ret + " (" + ERRORS[-ret - 1] + ")" : result));
	}

	private static byte on(String s) {
		// Only the exact word "on" gives 1. Anything else, including "ON", gives 0.
		return (byte) (s.equals("on") ? 1 : 0);
	}

	private static String text(byte[] b, int n) {
		// A negative `n` is clamped to 0. Control characters, including NUL, are removed from the
		// decoded text.
		return new String(b, 0, Math.max(n, 0), UTF_8).replaceAll("\\p{Cntrl}", "");
	}
}
