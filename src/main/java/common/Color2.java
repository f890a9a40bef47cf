package common;

public final class Color2 {
    public float r = 1, g = 1, b = 1, a = 1;

    public Color2(){}

    public Color2(int argb){
        setArgb(argb);
    }

    public void setArgb(int v){
        // The packed alpha byte is ignored, so the colour is always opaque.
        setRgba(v >>> 16 & 0xFF, v >>> 8 & 0xFF, v >>> 0 & 0xFF, 100);
    }

    /**
     * Channels range 0..255; alpha ranges 0..100.
     */
    public void setRgba(int r, int g, int b, int a){
        this.r = r / 255F;
        this.g = g / 255F;
        this.b = b / 255F;
        this.a = a / 100F;
    }
}
