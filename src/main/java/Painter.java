/*
 * Forwards drawing calls to a MIDP Graphics held in the public field g. ImageWrapper arguments are
 * unwrapped to their image, and fonts are looked up by index in Platform.fonts. The field must be
 * assigned before any method runs, since every one goes through it.
 */
import javax.microedition.lcdui.Graphics;

public class Painter {
    
    /**
     * Calls change this Graphics' own color, clip, translation and font, so those settings carry
     * over to later calls.
     */
    public Graphics g;
    
    public int getOriginX() {
	return g.getTranslateX();
    }
    
    public int getOriginY() {
	return g.getTranslateY();
    }
    
    public void drawImage(ImageWrapper image, int x, int y, int anchor) {
	g.drawImage(image.image, x, y, anchor);
    }
    
    public void drawRegion(ImageWrapper image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
	g.drawRegion(image.image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }
    
    public void setColor(int rgb) {
	g.setColor(rgb);
    }
    
    public void drawLine(int x1, int y1, int x2, int y2) {
	g.drawLine(x1, y1, x2, y2);
    }
    
    public void drawRect(int x, int y, int width, int height) {
	g.drawRect(x, y, width, height);
    }
    
    public void fillRect(int x, int y, int width, int height) {
	g.fillRect(x, y, width, height);
    }
    
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
	g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
    
    public void setClip(int x, int y, int width, int height) {
	g.setClip(x, y, width, height);
    }
    
    public void translate(int x, int y) {
	g.translate(x, y);
    }
    
    public void drawString(int font, String text, int x, int y, int anchor) {
	// The font is set on the Graphics on each call and stays set after the call returns.
	g.setFont(Platform.fonts[font]);
	g.drawString(text, x, y, anchor);
    }
    
    public void drawChars(int font, char[] data, int offset, int length, int x, int y, int anchor) {
	g.setFont(Platform.fonts[font]);
	g.drawChars(data, offset, length, x, y, anchor);
    }
}
