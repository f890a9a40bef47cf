package common;

import adapter.AdaGL;

/**
 * Renderable that also draws through AdaGL via render2 and reports readiness.
 */
public interface Renderable2 extends Renderable {

    int render2(AdaGL gl);

    boolean isReady();
}
