import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Starts the MIDlet Main as MicroEmulator starts it, with no window, and checks what the bundled
 * script drew.
 */
public class MainTest {

    static void start() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
    }

    // The RGB colour of a pixel of what GameCanvas.instance paints.
    static int pixel(int x, int y) {
        Image image = Image.createImage(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        GameCanvas.instance.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void startDrawsTheBundledScript() {
        // the script's comment holds multibyte chars, so it has fewer chars than bytes
        start();
        assertNotNull(GameCanvas.instance);
        // the middle one of the script's vertical lines, and the background beside it
        int x = (int) ((GameCanvas.getScreenWidth() - 1) * 4 / 8.0);
        int y = GameCanvas.getScreenHeight() * 3 / 5;
        assertEquals(0xffff00, pixel(x, y));
        assertEquals(0x000060, pixel(x + 2, y));
    }
}
