package common;

import adapter.AdaGL;

/**
 * Renderable that also gives its GL texture and reports whether it clamps at the edges.
 */
public interface Renderable2 extends Renderable {

    int getTextureId(AdaGL gl);

    boolean isClamped();
}
