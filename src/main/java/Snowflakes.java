/*
 * Animates a fixed pool of 20 snowflakes that fall and sway across the screen. init or setLarge
 * creates the shared pool and picks either three separate large images or a four-frame strip of
 * small ones. updateAll then moves and draws every flake on each call and respawns those that fall
 * past the bottom. pause, resume and reset gate updateAll, and reset drops the pool so the next
 * setLarge rebuilds it.
 */
import java.util.Random;

public final class Snowflakes
{
    private int baseX;
    private int y;
    private int maxSpeed;
    private int speed;
    private int swing;
    private int swingDir;
    private int swingRange;
    private int frame = 0;
    /**
     * Whether the sway speed is currently ramping down; each flake starts ramping down from
     * maxSpeed.
     */
    private boolean slowing = true;

    private static int frameWidth = 0;
    private static int frameHeight = 0;
    private static Snowflakes[] flakes = null;
    public static boolean useLarge = false;
    private static boolean paused = false;

    public static final void pause()
    {
        paused = true;
    }

    public static final void resume()
    {
        paused = false;
    }

    public static final void reset()
    {
        paused = true;
        flakes = null;
    }

    public static final void init(boolean large)
    {
        useLarge = large;
        flakes = new Snowflakes[20];

        for (int i = 0; i < 20; i++)
        {
            flakes[i] = new Snowflakes();
        }

        if (useLarge)
        {
            frameWidth = GMIDlet.images[36].getWidth();
            frameHeight = GMIDlet.images[36].getHeight();
        }
        else
        {
            // Image 7 is a strip of four equal frames, so one frame is a quarter of its width.
            frameWidth = GMIDlet.images[7].getWidth() / 4;
            frameHeight = GMIDlet.images[7].getHeight();
        }

        paused = false;
    }

    public static final void setLarge(boolean large)
    {
        if (flakes != null)
        {
            // An unchanged size keeps the flakes as they are; a change re-picks every frame
            // because the frame count differs (3 large, 4 small).
            if (useLarge == large)
            {
                return;
            }

            useLarge = large;

            for (int i = 0; i < 20; i++)
            {
                flakes[i].randomizeFrame();
            }

            if (useLarge)
            {
                frameWidth = GMIDlet.images[36].getWidth();
                frameHeight = GMIDlet.images[36].getHeight();
            }
            else
            {
                frameWidth = GMIDlet.images[7].getWidth() / 4;
                frameHeight = GMIDlet.images[7].getHeight();
            }

            paused = false;
        }
        else
        {
            init(large);
        }
    }

    public static final void updateAll()
    {
        if (flakes != null && !paused)
        {
            for (int i = 0; i < flakes.length; i++)
            {
                flakes[i].move();

                // A flake is respawned only once its top passes below the screen height.
                if (flakes[i].y > GameCanvas.screenHeight)
                {
                    flakes[i].respawn();
                }
            }
        }
    }

    private Snowflakes()
    {
        respawn();
    }

    private final void randomizeFrame()
    {
        frame = Math.abs(random.nextInt()) % (useLarge ? 3 : 4);
    }

    private final void respawn()
    {
        // Example: a random percent of 50 on a 240-pixel-wide screen gives baseX 120.
        baseX = Math.abs(random.nextInt()) % 100 * GameCanvas.screenWidth / 100;
        // Unary minus applies before %, giving -99 to 0, so a flake starts up to a third of the
        // screen above the top; -50 on a 320-pixel screen gives -50 * 106 / 100 = -53.
        y = -Math.abs(random.nextInt()) % 100 * (GameCanvas.screenHeight / 3) / 100;
        maxSpeed = Math.abs(random.nextInt()) % 3 + 1;
        speed = maxSpeed;
        swingDir = Math.abs(random.nextInt()) % 2 == 0 ? 1 : -1;
        swing = 0;
        swingRange = Math.abs(random.nextInt()) % 8 + 8;
        frame = Math.abs(random.nextInt()) % (useLarge ? 3 : 4);
    }

    // Advance one flake and draw it
    private final void move()
    {
        // Falling speed stays at maxSpeed; only the sideways swing uses the varying speed.
        y += maxSpeed;

        if (swingDir < 0)
        {
            swing -= speed;

            if (swing < -swingRange)
            {
                swingDir = 1;
            }
        }
        else
        {
            swing += speed;

            if (swing > swingRange)
            {
                swingDir = -1;
            }
        }

        // speed ramps from maxSpeed down to 0 and back, so the sway slows at each turn; with
        // maxSpeed 3 the steps run 3, 2, 1, 0, 1, 2, 3.
        if (slowing)
        {
            speed--;

            if (speed <= 0)
            {
                speed = 0;
                slowing = false;
            }
        }
        else
        {
            speed++;

            if (speed >= maxSpeed)
            {
                speed = maxSpeed;
                slowing = true;
            }
        }

        if (useLarge)
        {
            // Large mode draws image 34, 35 or 36 by frame; small mode cuts the frame out of the
            // strip in image 7.
            int icon = frame == 0 ? 34 : frame == 1 ? 35 : 36;

            GMIDlet.drawImage(icon, baseX + swing, y, 0);

            return;
        }
        else
        {
            GMIDlet.drawRegion(7, baseX + swing, y, frame * frameWidth, 0, frameWidth, frameHeight, 0);
            return;
        }
    }

    private static Random random = new Random();
}
