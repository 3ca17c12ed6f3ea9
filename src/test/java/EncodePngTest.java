/*
 * Checks GameMidlet.encodePng by reading its output with ImageIO. A 100×130 image of seeded random
 * ARGB4444 pixels must come back at the same size, with every pixel matching.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;

public class EncodePngTest {

    @Test
    public void decodesToThePixelsGivenAcrossSeveralStoredBlocks() throws Exception {
        int width = 100;
        int height = 130; // more rows than one stored deflate block holds
        short[] pixels = new short[width * height];
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (short) random.nextInt(65536);
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(GameMidlet.encodePng(pixels, width, height)));
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Multiplying a nibble by 17 repeats it in both halves of a byte, so 0xa becomes 0xaa.
            int argb = (p >> 12 & 15) * 17 << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
            assertEquals("pixel " + i, argb, image.getRGB(i % width, i / width));
        }
    }
}
