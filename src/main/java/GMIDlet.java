import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it creates GameCanvas and sets its loop going,
 * and holds the images of /l with the drawing helpers the other classes share.
 * An image record is: byte span (how many consecutive slots share the image), short length, PNG bytes.
 */
public final class GMIDlet extends MIDlet {

    public static GMIDlet midlet;
    public static Display display;
    /** Set by GameCanvas.paint before anything is drawn. */
    public static Graphics gfx;
    public static Image[] images;
    private static final Random random = new Random();
    private GameCanvas canvas;

    public GMIDlet() {
        midlet = this;
    }

    protected void startApp() {
        // startApp runs again when the host resumes, and only the first call builds the canvas and
        // starts the loop.
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
            canvas.setFullScreenMode(true);
            canvas.runGameLoop();
        } else canvas.showNotify();
    }

    /** The host pauses the MIDlet when the phone is minimised: pause the game as a hidden canvas does. */
    protected void pauseApp() {
        if (canvas != null) canvas.hideNotify();
    }

    /** Ends the game loop; GameCanvas.run then calls notifyDestroyed. */
    public void destroyApp(boolean unconditional) {
        if (canvas != null) canvas.gamePhase = -1;
    }

    public final void quit() {
        destroyApp(true);
    }

    public static final void initImages(int count) {
        images = new Image[count];
    }

    /** Reads one image record; stores it at index i unless i is negative. */
    public static final Image readImage(DataInputStream dis, int i) throws IOException {
        // The span byte is read and ignored; a single image is returned.
        dis.readByte();
        Image img = readPng(dis);
        if (i >= 0) images[i] = img;
        return img;
    }

    /** Reads one image record into target[i] and the span that follows it; spans[i] is the span (at least 1). */
    public static final void readImages(DataInputStream dis, Image[] target, byte[] spans, int i, int unusedTint, boolean unusedMutable) throws IOException {
        // A span of 0 or less counts as 1.
        int span = Math.max(1, dis.readByte());
        Image img = readPng(dis);
        // One image fills span consecutive slots, stopping at the end of target.
        for (int k = 0; k < span && i + k < target.length; k++) target[i + k] = img;
        // Only the first slot of a span records its length.
        spans[i] = (byte) span;
    }

    private static Image readPng(DataInputStream dis) throws IOException {
        // Masked so the length reads unsigned, up to 65535, as the builders write it.
        byte[] data = new byte[dis.readShort() & 0xFFFF];
        dis.readFully(data);
        return Image.createImage(data, 0, data.length);
    }

    public static final int imageWidth(int i) {
        return images[i] == null ? 0 : images[i].getWidth();
    }

    public static final int imageHeight(int i) {
        return images[i] == null ? 0 : images[i].getHeight();
    }

    public static final void drawImage(int i, int x, int y, int anchor) {
        drawImage(images[i], x, y, anchor);
    }

    public static final void drawImage(Image img, int x, int y, int anchor) {
        if (img != null) gfx.drawImage(img, x, y, anchor);
    }

    public static final void drawRegion(int i, int x, int y, int sx, int sy, int w, int h, int transform) {
        if (images[i] != null) gfx.drawRegion(images[i], sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws frame 'frame' of image i cut into 'frames' rows of equal height. */
    public static final void drawSpriteFrame(int i, int x, int y, int frame, int frames, int transform, int anchor) {
        // Integer division: a 50-pixel image in 3 frames gives 16-pixel frames, and its last 2
        // rows are never drawn.
        int h = imageHeight(i) / frames;
        // An anchor of 0 stands for TOP | LEFT.
        if (images[i] != null) gfx.drawRegion(images[i], 0, frame * h, images[i].getWidth(), h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** A random number of the given count of bits (32: any int). */
    public static final int randomInt(int bits) {
        // The unsigned shift keeps the top bits, so bits 8 gives 0-255. Java masks shift counts to
        // 5 bits, so bits 32 (and 0) shift by 0 and return the full signed int.
        return random.nextInt() >>> (32 - bits);
    }
}
