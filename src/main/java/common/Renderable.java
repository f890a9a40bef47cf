/*
 * Callback that RenderPool.render draws before its scene passes.
 */
package common;

import adapter.AdaGL;

public interface Renderable {
    void render(AdaGL g);
}
