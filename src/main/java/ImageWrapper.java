/*
 * Wraps a MIDP Image and passes size queries and ARGB pixel reads through to it; TextRenderer
 * keeps its font images in this form.
 */
import javax.microedition.lcdui.Image;

public class ImageWrapper {
    public Image image;

    public ImageWrapper(Image image) {
        this.image = image;
    }

    public int getWidth() {
        return this.image.getWidth();
    }

    public int getHeight() {
        return this.image.getHeight();
    }

    public void getRgb(int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
        this.image.getRGB(rgb, offset, scanlength, x, y, width, height);
    }
}
