package drawable;

import engine.ImageSprite;

/**
 * A script's handle to one frame of an image, or to an image used as a sprite font with its text
 * style (bold, spacing, align).
 */
public final class ImageFrame {
    public final String imageName;
    public int frame;
    public boolean bold;
    public float spacing;
    public int align;

    public ImageFrame(String imageName, int frame) {
        this.imageName = imageName;
        this.frame = frame;
    }

    public ImageFrame(String imageName, boolean bold, float spacing, int align) {
        this.imageName = imageName;
        this.bold = bold;
        this.spacing = spacing;
        this.align = align;
    }

    public ImageSprite getImage() {
        return ImageSprite.loadImage(imageName);
    }
}
