package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drawable showing one frame of a sprite sheet. Frames are width x height cells counted row by
 * row across an image and on into the next image of the array, so with three frames per image
 * frame 4 is the second frame of the second image. A frame sequence can be played over time.
 */
public class ImageSprite extends BaseWidget {
    private Image[] images;
    private int framesPerRow;
    private int framesPerImage;
    private int frame;
    /**
     * Pairs of (end time in ms, frame): each frame shows until its time has passed since start.
     */
    private int[] sequence;
    private boolean looping;
    private boolean running;
    private long startTime;
    private int regionX;
    private int regionY;
    private int regionWidth;
    private int regionHeight;

    public ImageSprite(Image image, int frameWidth, int frameHeight) {
        // The single image is wrapped in an array of one.
        this(new Image[] { image }, frameWidth, frameHeight);
    }

    public ImageSprite(Image[] images, int frameWidth, int frameHeight) {
        super(frameWidth, frameHeight);
        setImages(images);
        resetRegion();
    }

    /**
     * All images are laid out like the first one.
     */
    public void setImages(Image[] images) {
        this.images = images;
        // Extra pixels at the edges are ignored. A 96 x 64 image with 32 x 32 frames gives 3
        // frames per row and 6 per image. The image must be at least one frame wide and high, or
        // paint divides by zero.
        this.framesPerRow = images[0].getWidth() / this.width;
        this.framesPerImage = this.framesPerRow * (images[0].getHeight() / this.height);
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    /**
     * Flag 2 makes the sequence loop and flag 128 starts it at once; the game passes 130, or 129
     * for a single pass.
     */
    public void setAnimation(int[] sequence, int flags) {
        this.sequence = sequence;
        this.looping = (flags & 2) != 0;
        // Without flag 128 the sprite stays on its current frame until start is called.
        this.running = false;
        if ((flags & 128) != 0) {
            start();
        }
    }

    /**
     * Plays the sequence from its first frame.
     */
    public void start() {
        // Time is taken from the frame clock, so the animation moves on per drawn frame, not while
        // no frame is drawn.
        this.startTime = Bootstrap.lastFrameTime;
        this.running = true;
    }

    /**
     * Ends playing and goes back to the first frame of the sequence.
     */
    public void stop() {
        this.running = false;
        // sequence[1] is the frame of the first pair, so a sequence must be set before stop or
        // hide.
        this.frame = this.sequence[1];
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Pauses or resumes the sequence where it is, without going back to its start.
     */
    public void setAnimating(boolean animating) {
        this.running = animating;
    }

    public void show() {
        setVisible(true);
        start();
    }

    public void hide() {
        setVisible(false);
        stop();
    }

    /**
     * Draws only the part of the frame inside this rectangle, given relative to the frame.
     */
    public void setRegion(int x, int y, int w, int h) {
        this.regionX = x;
        this.regionY = y;
        this.regionWidth = w;
        this.regionHeight = h;
    }

    public void resetRegion() {
        setRegion(0, 0, this.width, this.height);
    }

    /**
     * A new sprite on the same images, showing the frame this one shows.
     */
    public ImageSprite createSprite() {
        // The region and the animation are not copied; the new sprite shows the whole frame and
        // has no sequence.
        ImageSprite sprite = new ImageSprite(this.images, this.width, this.height);
        sprite.setFrame(this.frame);
        return sprite;
    }

    public void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        if (this.running) {
            int time = (int) (Bootstrap.lastFrameTime - this.startTime);
            // The end time of the last pair is the length of the sequence.
            int total = this.sequence[this.sequence.length - 2];
            // A sequence whose times are all 0 has no length to loop over and stays on its last
            // frame, as does a single pass once it is over.
            if (this.looping && total > 0) {
                time %= total;
            }
            int i = 0;
            // The loop stops at the last pair, so a time past the total shows the last frame. With
            // {100, 0, 200, 1}, time 150 shows frame 1, and when looping, time 250 becomes 50 and
            // shows frame 0.
            while (i < this.sequence.length - 2 && time >= this.sequence[i]) {
                i += 2;
            }
            this.frame = this.sequence[i + 1];
        }
        int cell = this.frame % this.framesPerImage;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The image is drawn shifted so the frame's cell lands at (x, y), and the clip lets only
        // the region of that cell through.
        g.clipRect(this.x + this.regionX, this.y + this.regionY, this.regionWidth, this.regionHeight);
        g.drawImage(this.images[this.frame / this.framesPerImage], this.x - cell % this.framesPerRow * this.width,
                this.y - cell / this.framesPerRow * this.height, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
