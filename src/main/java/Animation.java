import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animations read from /spr. A sheet is an image record (GMIDlet.readImage); an animation is
 * byte sheet, short frame time in ms, short frameCount, then per frame six shorts:
 * x, y, width, height of its region in the sheet and the x, y offset it is drawn at.
 */
public final class Animation {

    public static Image[] sheets;
    public static Animation[] animations;

    public int id;
    public int x, y, frameIndex;
    public boolean looping;
    private Image sheet;
    private short[] frames;
    private int frameTime, firstFrame;
    private boolean running;
    private long nextFrameTime;

    public Animation() {
    }

    /** A copy that shares the frames and keeps its own position and frame. */
    public Animation(Animation source) {
        // firstFrame, looping, running, x and y are not copied, so the copy starts stopped at
        // frame 0.
        id = source.id;
        sheet = source.sheet;
        frames = source.frames;
        frameTime = source.frameTime;
    }

    public static final void initSheets(int count) {
        sheets = new Image[count];
    }

    public static final void readSheets(DataInputStream dis) throws IOException {
        for (int i = 0; i < sheets.length; i++) sheets[i] = GMIDlet.readImage(dis, -1);
    }

    public static final void initAnimations(int count) {
        animations = new Animation[count];
    }

    public final void read(DataInputStream dis) throws IOException {
        // The sheet index is a signed byte; initSheets and readSheets must have run first.
        sheet = sheets[dis.readByte()];
        frameTime = dis.readShort();
        // Six shorts per frame.
        frames = new short[dis.readShort() * 6];
        for (int i = 0; i < frames.length; i++) frames[i] = dis.readShort();
    }

    public final void reset() {
        frameIndex = firstFrame;
        running = false;
    }

    /** Plays from frame 'from' on; -1 holds the frame that is set by hand. */
    public final void setSequence(int from) {
        running = from >= 0;
        // firstFrame is kept so start, reset and looping return to the same frame.
        if (running) frameIndex = firstFrame = from;
    }

    public final void start() {
        setSequence(firstFrame);
    }

    /** Steps one frame; at the end it loops back or stops. */
    public final void update() {
        if (!running) return;
        // frames.length / 6 is the frame count.
        if (++frameIndex >= frames.length / 6) {
            // Looping goes back to firstFrame, not 0; otherwise the animation stays on its last
            // frame and stops.
            if (looping) frameIndex = firstFrame;
            else { frameIndex--; running = false; }
        }
    }

    /** Steps a frame when its frame time has passed. */
    public final void tick() {
        long now = System.currentTimeMillis();
        if (now >= nextFrameTime) {
            update();
            // The next step is timed from now, so a late tick skips time rather than catching up
            // over several frames.
            nextFrameTime = now + frameTime;
        }
    }

    public final void release() {
        sheet = null;
        frames = null;
    }

    /** Draws the frame at frameIndex, at (x + dx, y + dy) plus the frame's offset. */
    public final void draw(int dx, int dy) {
        // release clears sheet as well, so this returns before touching the cleared frames.
        if (sheet == null || frameIndex < 0 || frameIndex * 6 >= frames.length) return;
        int f = frameIndex * 6;
        GMIDlet.gfx.drawRegion(sheet, frames[f], frames[f + 1], frames[f + 2], frames[f + 3], 0,
                x + dx + frames[f + 4], y + dy + frames[f + 5], Graphics.TOP | Graphics.LEFT);
    }

    public final int getWidth() {
        return frames[frameIndex * 6 + 2];
    }

    public final int getFrameHeight() {
        return frames[frameIndex * 6 + 3];
    }

    public final int getFrameOffset() {
        return frames[frameIndex * 6 + 5];
    }
}
