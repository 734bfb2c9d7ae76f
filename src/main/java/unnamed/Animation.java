package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Steps through the frames of a horizontal image strip of equal-width frames. */
public class Animation {
    private final int frames;
    private int frame;

    public Animation(int frames) {
        this.frames = frames;
    }

    /** Steps to the next frame; after the last one it starts again at firstFrame. */
    public void play(int firstFrame) {
        if (++this.frame >= this.frames) {
            this.frame = firstFrame;
        }
    }

    public void draw(Graphics g, Image strip, int x, int y, boolean mirrorX, boolean mirrorY) {
        int width = strip.getWidth() / this.frames;
        int transform = Sprite.TRANS_NONE;
        if (mirrorX && mirrorY) {
            transform = Sprite.TRANS_ROT180;
        } else if (mirrorX) {
            transform = Sprite.TRANS_MIRROR;
        } else if (mirrorY) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(strip, this.frame * width, 0, width, strip.getHeight(), transform, x, y, 0);
    }
}
