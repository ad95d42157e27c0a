package cn.com.shptbm.idcr;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in (stubs/) for the ID-card photo codec (.wlt to .bmp). It does not decode the photo: it
 * writes a plain BMP of the photo's size (102 x 126, 24-bit) whose gray levels are the .wlt bytes
 * in turn. Gives 1, or -1 when the .wlt file can't be read or is shorter than 1024 bytes.
 */
public class DecodeWlt {
    private static final int WIDTH = 102, HEIGHT = 126, ROW = (WIDTH * 3 + 3) / 4 * 4;

    public int Wlt2Bmp(String wltPath, String bmpPath) {
        try {
            byte[] wlt = Files.readAllBytes(Paths.get(wltPath));
            if (wlt.length < 1024) {
                return -1;
            }
            ByteBuffer bmp = ByteBuffer.allocate(54 + ROW * HEIGHT).order(ByteOrder.LITTLE_ENDIAN);
            bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
            bmp.putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 24)
                    .putInt(0).putInt(ROW * HEIGHT).putInt(2835).putInt(2835).putInt(0).putInt(0);
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    byte gray = wlt[(y * WIDTH + x) % wlt.length];
                    bmp.put(gray).put(gray).put(gray);
                }
                bmp.position(bmp.position() + ROW - WIDTH * 3);
            }
            Files.write(Paths.get(bmpPath), bmp.array());
            return 1;
        } catch (IOException e) {
            return -1;
        }
    }
}
