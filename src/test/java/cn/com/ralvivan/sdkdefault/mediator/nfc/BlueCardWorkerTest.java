/*
 * Tests three parts of BlueCardWorker: its response decoder on packets encrypted with its own AES
 * helper and session key, the photo decoder given no data, and how ReaderMessageHandler turns a
 * card's dates into display text.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;
import android.os.Message;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.CardCommands;
import cn.com.ralvivan.sdkdefault.net.socket.ByteUtils;

import com.senter.encryptjni.AESUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlueCardWorkerTest {
    private final BlueCardWorker worker = new BlueCardWorker(null, RuntimeEnvironment.getApplication());

    /**
     * Encrypts the UTF-8 text with the worker's session key and wraps it as a packet of the given
     * type.
     */
    private byte[] packet(int type, String text) {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        return CardCommands.packet(type, worker.aesUtils.encrypt(worker.sessionKey, plain, plain.length));
    }

    @Test
    public void decodeResponseDecryptsWholePacketsAndKeepsTheCardOfTwo() {
        worker.aesUtils = new AESUtils();
        Arrays.fill(worker.sessionKey, (byte) 7);
        byte[] card = packet(2, "card");
        byte[] message = packet(3, "card data incomplete");

        // A type 2 packet decodes to an eight-byte header followed by the plain text.
        assertArrayEquals(new byte[]{2, 0, 2, 32, 0, 0, 0, 4, 'c', 'a', 'r', 'd'}, worker.decodeResponse(card));
        // A cut packet yields null, whether it is cut to seven bytes or stops one byte short of
        // its end.
        assertNull(worker.decodeResponse(Arrays.copyOf(card, 7)));
        assertNull(worker.decodeResponse(Arrays.copyOf(card, card.length - 1)));

        // With two packets in one buffer, the card comes back whichever packet is first, and the
        // type 3 text lands in serverMessage.
        assertEquals("card", new String(worker.decodeResponse(ByteUtils.concat(message, card)), 8, 4));
        assertEquals("card data incomplete", worker.serverMessage);
        worker.serverMessage = "";
        assertEquals("card", new String(worker.decodeResponse(ByteUtils.concat(card, message)), 8, 4));
        assertEquals("card data incomplete", worker.serverMessage);
    }

    @Test
    public void aMissingPhotoIsSkipped() {
        // Passes if a null photo goes through without an exception.
        BlueCardWorker.decodePhoto(worker, null);
    }

    @Test
    public void theCardKeepsBirthAndPeriodInTheirReadableForms() {
        ReaderMessageHandler handler = new ReaderMessageHandler(worker, Looper.getMainLooper());
        IdentityCard card = new IdentityCard();
        card.birthday = "19900102";
        card.startDate = "20150102";
        card.endDate = "20350102";
        handler.handleMessage(Message.obtain(null, 30000003, card));
        // The birth date 19900102 is split into year, month and day with 年, 月 and 日 between them.
        // The period joins the dotted start and end dates with a hyphen.
        assertEquals("1990 年 01 月 02 日", worker.identityCard.birth);
        assertEquals("2015.01.02-2035.01.02", worker.identityCard.period);

        // A non-numeric end date is kept as it is after the hyphen.
        card.endDate = "长期";
        handler.handleMessage(Message.obtain(null, 30000003, card));
        assertEquals("2015.01.02-长期", worker.identityCard.period);
    }
}
