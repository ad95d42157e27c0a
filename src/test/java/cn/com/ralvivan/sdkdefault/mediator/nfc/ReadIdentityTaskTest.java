/*
 * Checks ReadIdentityTask.readFiles against an in-memory card. The 256-byte text file and the
 * 1024-byte photo file are read in chunks of up to 80 bytes and cached in CardReader.cache under 0
 * and 1. A failing chunk is retried up to three times.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadIdentityTaskTest {
    private final byte[] card = new byte[1280];
    private final List<String> photoReads = new ArrayList<>();

    /** The card: text file 0101, photo file 0102; the photo's read at the offset fails that often. */
    private CardReader cardFailing(int offset, int failures) {
        int[] left = {failures};
        // A SELECT command (0xA4) picks the file from byte 6. A read takes a big-endian offset
        // from bytes 2 and 3 and a length from byte 4, and gets back the data plus 90 00.
        return new CardReader(null) {
            int file;

            @Override
            byte[] transceive(byte[] command) {
                if (command[1] == (byte) 0xA4) {
                    file = command[6] == 1 ? 0 : 256;
                    return new byte[]{(byte) 0x90, 0};
                }
                int from = (command[2] & 0xff) << 8 | command[3] & 0xff;
                if (file > 0) {
                    photoReads.add(from + "+" + command[4]);
                }
                if (file > 0 && from == offset && left[0]-- > 0) {
                    return null;
                }
                // copyOfRange pads with zeros past the array's end, so the last chunk's two status
                // bytes need no room in card.
                byte[] answer = Arrays.copyOfRange(card, file + from, file + from + command[4] + 2);
                answer[command[4]] = (byte) 0x90;
                answer[command[4] + 1] = 0;
                return answer;
            }
        };
    }

    @Test
    public void readsEachFileIn80ByteChunksRetryingAChunkThreeTimes() {
        for (int i = 0; i < card.length; i++) {
            card[i] = (byte) (i * 31 + i / 256);
        }
        CardReader.cache.clear();
        // Three failures at 160 mean four reads there. The 1024 bytes make twelve 80-byte chunks
        // and one of 64, so there are 13 + 3 = 16 photo reads.
        assertTrue(new ReadIdentityTask(cardFailing(160, 3)).readFiles());
        assertArrayEquals(Arrays.copyOf(card, 256), CardReader.cache.get(0));
        assertArrayEquals(Arrays.copyOfRange(card, 256, 1280), CardReader.cache.get(1));
        assertEquals("0+80, 80+80, 160+80, 160+80, 160+80, 160+80, 240+80", String.join(", ", photoReads.subList(0, 7)));
        assertEquals(16, photoReads.size());
        assertEquals("960+64", photoReads.get(15));

        CardReader.cache.clear();
        photoReads.clear();
        // A fourth failure ends the read after four tries at 160, and the photo is not cached.
        assertFalse(new ReadIdentityTask(cardFailing(160, 4)).readFiles());
        assertEquals("0+80, 80+80, 160+80, 160+80, 160+80, 160+80", String.join(", ", photoReads));
        assertNull(CardReader.cache.get(1));
    }
}
