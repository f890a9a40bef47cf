/*
 * Color as four floats in 0..1, white and opaque by default.
 */
package common;

public final class Color2 {
    public float red = 1, green = 1, blue = 1, a = 1;

    public Color2(){}

    public Color2(int argb){
        setArgb(argb);
    }

    public void setArgb(int v){
        // The top byte is ignored, and alpha is always 100, which becomes 1.
        setRgba(v >>> 16 & 0xFF, v >>> 8 & 0xFF, v >>> 0 & 0xFF, 100);
    }

    public void setRgba(int r, int g, int b, int a){
        this.red = r / 255F;
        this.green = g / 255F;
        this.blue = b / 255F;
        this.a = a / 100F;
    }
}
