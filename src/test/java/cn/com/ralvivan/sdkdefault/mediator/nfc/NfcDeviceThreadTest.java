/*
 * Drives OCardRead end to end, with OtgIdReader attached and a DecodeServer on port 10002, and
 * also tests NfcDeviceThread's packet parser. Results arrive as messages on a main-looper handler.
 * 30000003 carries the IdentityCard, 40000004 the photo bytes, and 90000009 a failure code in
 * arg1. The server lives only inside its try block.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.CardCommands;
import cn.com.ralvivan.sdkdefault.mediator.OCardRead;
import cn.com.ralvivan.sdkdefault.net.socket.ByteUtils;
import cn.jalrenix.plugin.TestCards;

import com.senter.encryptjni.AESUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.DecodeServer;
import standin.OtgIdReader;

@RunWith(RobolectricTestRunner.class)
public class NfcDeviceThreadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Message.obtain copies each message, because the looper recycles the original once
     * handleMessage returns.
     */
    private final List<Message> received = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(Message.obtain(msg));
        }
    };

    /**
     * Clears READER_CARD after every test so that a card left by one test does not carry into the
     * next.
     */
    @After
    public void takeCardAway() {
        System.clearProperty("READER_CARD");
    }

    /**
     * Grants READ_PHONE_STATE and attaches the reader before OCardRead is built, and requires
     * registerOTGCard to succeed.
     */
    private OCardRead attachedReader() {
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        OtgIdReader.attach();
        OCardRead reader = new OCardRead(handler, app);
        reader.setTheServer("senter-online.cn", 10002);
        assertTrue(reader.registerOTGCard());
        return reader;
    }

    /**
     * Polls for up to 3000 rounds of 10 ms, about 30 s, idling the main looper each round so that
     * posted messages reach the handler. The first message of the wanted kind wins, and a timeout
     * fails with everything received so far.
     */
    private Message await(int what) throws InterruptedException {
        for (int i = 0; i < 3000; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message msg : received) {
                if (msg.what == what) {
                    return msg;
                }
            }
        }
        throw new AssertionError("no " + what + " in " + received);
    }

    @Test
    public void readCardGivesTheCardAndItsPhoto() throws Exception {
        TestCards.put(1024);
        OCardRead reader = attachedReader();
        try (DecodeServer server = new DecodeServer(10002)) {
            reader.readCard();
            IdentityCard c = (IdentityCard) await(30000003).obj;
            assertEquals("张三|男|汉族|19900102|北京市东城区景山前街4号|110101199001021234|北京市公安局东城分局|20150102|20350102",
                    String.join("|", c.name, c.sex, c.ehtnic, c.birthday, c.address, c.number, c.signedBy, c.startDate, c.endDate));
            // The photo bytes must decode as an image, here 102 pixels wide.
            byte[] photo = (byte[]) await(40000004).obj;
            assertEquals(102, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
        }
    }

    @Test
    public void registerOTGCardFailsWithoutReaderOrPermission() throws Exception {
        OCardRead reader = new OCardRead(handler, app);
        assertFalse(reader.registerOTGCard());
        // With no reader attached, registration fails and reports -1.
        assertEquals(-1, await(90000009).arg1);

        // With the device attached but its permission revoked, registration still fails. A
        // broadcast PendingIntent for ACTION_USB_DEVICE_ATTACHED must then exist, since
        // FLAG_NO_CREATE returns null when there is none.
        shadowOf(app.getSystemService(UsbManager.class)).revokePermission(OtgIdReader.attach(), app.getPackageName());
        assertFalse(reader.registerOTGCard());
        assertNotNull(PendingIntent.getBroadcast(app, 0,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), PendingIntent.FLAG_NO_CREATE));
    }

    private static byte[] packet(NfcDeviceThread thread, int type, String text) {
        // Uses the default charset and takes text.length() as the byte count. The two agree for
        // the ASCII texts used here.
        return CardCommands.packet(type, thread.aesUtils.encrypt(thread.aesKey, text.getBytes(), text.length()));
    }

    @Test
    public void processPacketDecryptsWholePacketsAndKeepsTheCardOfTwo() {
        NfcDeviceThread thread = new NfcDeviceThread(null, app);
        thread.aesUtils = new AESUtils();
        Arrays.fill(thread.aesKey, (byte) 7);
        byte[] card = packet(thread, 2, "card");
        byte[] message = packet(thread, 3, "card data incomplete");

        // Same rules as BlueCardWorker's decoder: a whole type 2 packet decodes to a header plus
        // its text, a cut one gives null, and a type 3 packet's text goes to errorMessage.
        assertArrayEquals(new byte[]{2, 0, 2, 32, 0, 0, 0, 4, 'c', 'a', 'r', 'd'}, thread.processPacket(card));
        assertNull(thread.processPacket(Arrays.copyOf(card, 7)));
        assertNull(thread.processPacket(Arrays.copyOf(card, card.length - 1)));

        assertEquals("card", new String(thread.processPacket(ByteUtils.concat(message, card)), 8, 4));
        assertEquals("card data incomplete", thread.errorMessage);
        thread.errorMessage = "";
        assertEquals("card", new String(thread.processPacket(ByteUtils.concat(card, message)), 8, 4));
        assertEquals("card data incomplete", thread.errorMessage);
    }

    @Test
    public void failedReadsAreRetriedThreeTimesThenReported() throws Exception {
        OCardRead reader = attachedReader(); // no card on it
        try (DecodeServer server = new DecodeServer(10002)) {
            reader.readCard();
            // With no card on the reader, every try fails and the read ends with -4.
            assertEquals(-4, await(90000009).arg1);
        }
        // Only the non-empty stage-log messages are compared, which gives one entry per try,
        // counted down to 0.
        assertEquals("[3, 2, 1, 0]", ShadowLog.getLogsForTag("SENTER.STAGE_LOG").stream().map(item -> item.msg)
                .filter(msg -> !msg.isEmpty()).collect(Collectors.toList()).toString());
        // Cleared so that await cannot find the earlier -4.
        received.clear();
        // The try block has already closed the server, so this read fails with -10.
        reader.readCard(); // the server is gone
        assertEquals(-10, await(90000009).arg1);
    }
}
