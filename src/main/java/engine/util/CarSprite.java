package engine.util;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite cut from one image. The .sprite file is read by ConfigReader:
 * width, height = frame size in pixels; ticks = draws per frame; anim<i> = the frame columns of
 * animation i; loop<i>=1 makes animation i repeat, otherwise it plays once and stays on its last
 * frame. The variant picks the image row, so frame f of variant v is at (f*width, v*height).
 */
public final class CarSprite {

    // parsed .sprite files and loaded images, by path
    private static Hashtable cache = new Hashtable();

    private Image image;
    private int width;
    private int height;
    private int ticks;
    private int row;
    private int[][] animations;
    private boolean[] loops;
    private int animation;
    private int frame;
    private int tick;
    private boolean finished;

    public CarSprite(String spritePath, String imagePath) {
        this(spritePath, imagePath, 0);
    }

    public CarSprite(String spritePath, String imagePath, int variant) {
        ConfigReader def = (ConfigReader) cache.get(spritePath);
        if (def == null) {
            def = new ConfigReader(spritePath);
            cache.put(spritePath, def);
        }
        this.width = def.getInt("width");
        this.height = def.getInt("height");
        this.ticks = def.getInt("ticks");
        int count = 0;
        while (def.getIntArray("anim" + count) != null) {
            count++;
        }
        this.animations = new int[count][];
        this.loops = new boolean[count];
        for (int i = 0; i < count; i++) {
            this.animations[i] = def.getIntArray("anim" + i);
            this.loops[i] = def.getInt("loop" + i) == 1;
        }
        this.row = variant;
        if (!imagePath.startsWith("/")) {
            imagePath = "/" + imagePath;
        }
        this.image = (Image) cache.get(imagePath);
        if (this.image == null) {
            try {
                this.image = Image.createImage(imagePath);
                cache.put(imagePath, this.image);
            } catch (IOException e) {
                // missing art: nothing is drawn, but the animation still runs
            }
        }
    }

    /**
     * Draws the current frame centred on (x, y), then advances one tick.
     */
    public void draw(Graphics g, int x, int y) {
        if (this.image != null) {
            g.drawRegion(this.image, this.animations[this.animation][this.frame] * this.width, this.row * this.height,
                    this.width, this.height, 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (++this.tick < this.ticks) {
            return;
        }
        this.tick = 0;
        if (this.frame + 1 < this.animations[this.animation].length) {
            this.frame++;
        } else if (this.loops[this.animation]) {
            this.frame = 0;
        } else {
            this.finished = true;
        }
    }

    /** Jumps to that frame of the current animation; 0 rewinds. */
    public void setFrame(int frame) {
        this.frame = frame;
        this.tick = 0;
        this.finished = false;
    }

    /** Switches to another animation from its first frame; the current one keeps running. */
    public void setAnimation(int animation) {
        if (animation != this.animation) {
            this.animation = animation;
            setFrame(0);
        }
    }

    public int getAnimation() {
        return this.animation;
    }

    /** True once a non-looping animation has shown its last frame. */
    public boolean isFinished() {
        return this.finished;
    }

    public void release() {
        this.image = null;
    }

    public static void clear() {
        cache.clear();
    }

    /** Graphics.drawRegion under the name the callers use. */
    public static void drawImage(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }
}
