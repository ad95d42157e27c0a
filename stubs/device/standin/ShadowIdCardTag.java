package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Device stand-in (stubs/): an ID card brought to the phone's NFC, on Robolectric's NFC shadows
 * (a shadow of IsoDep, registered in robolectric.properties). The card is READER_CARD, read anew
 * on each command: file 0101 holds its 256 text bytes, file 0102 its 1024-byte photo. It takes
 * SELECT (00 A4 00 00 02 id) and READ BINARY (00 B0 offset length) and answers with the data and
 * 90 00. A read past the end of the card file finds the card gone (TagLostException): a short
 * file is a card that stops answering mid-read.
 */
@Implements(IsoDep.class)
public class ShadowIdCardTag extends ShadowIsoDep {
	private static final byte[] OK = { (byte) 0x90, 0 };
	private int fileStart = -1;
	private int fileEnd;

	@Override
	@Implementation
	protected byte[] transceive(byte[] apdu) throws IOException {
		RawCard card = RawCard.onReader();
		if (card == null || apdu.length < 5) {
			throw new TagLostException("no card");
		}
		if (apdu[1] == (byte) 0xA4 && apdu.length == 7 && apdu[5] == 1 && (apdu[6] == 1 || apdu[6] == 2)) {
			fileStart = apdu[6] == 1 ? 0 : RawCard.TEXT_LENGTH;
			fileEnd = apdu[6] == 1 ? RawCard.TEXT_LENGTH : RawCard.TEXT_LENGTH + RawCard.PHOTO_LENGTH;
			return OK;
		}
		if (apdu[1] == (byte) 0xB0 && fileStart >= 0) {
			int from = fileStart + ((apdu[2] & 0xff) << 8 | apdu[3] & 0xff);
			int to = from + (apdu[4] & 0xff);
			if (to > fileEnd) {
				return new byte[] { 0x6B, 0 };
			}
			if (to > card.bytes().length) {
				throw new TagLostException("the card stopped answering");
			}
			byte[] answer = Arrays.copyOfRange(card.bytes(), from, to + 2);
			System.arraycopy(OK, 0, answer, to - from, 2);
			return answer;
		}
		return new byte[] { 0x6A, (byte) 0x82 };
	}

	/** Brings the card to the phone: the activity gets the tag intent in onNewIntent. */
	public static void bringTo(Activity activity) {
		byte[] id = { 0x5A, 0x11, 0x22, 0x33 };
		Tag tag = Tag.createMockTag(id, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0);
		Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
				.putExtra(NfcAdapter.EXTRA_ID, id);
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, intent);
	}

	/** The phone's NFC: "absent" (no adapter), "off" (an adapter switched off), or on. */
	public static void setPhoneNfc(String state) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowNfcAdapter.setNfcHardwareExists(!"absent".equals(state));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, !"absent".equals(state));
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
		if (adapter != null) {
			shadowOf(adapter).setEnabled(!"off".equals(state));
		}
	}
}
