package drawable;

import adapter.AdaTask;
import common.Mesh;
import common.Skeleton;
import engine.Animation2;
import engine.Composite;
import engine.ImageSprite;

/**
 * Reads a resource on the background task queue; its type registers it with its cache on a later
 * update. The file extension picks the type.
 */
public final class Preloader {

    public static void load(final String name) {
        AdaTask.appendTask(new Runnable() {
            public void run() {
                if (name.endsWith(".ie")) {
                    ImageSprite.preload(name);
                } else if (name.endsWith(".ee")) {
                    Mesh.preload(name);
                } else if (name.endsWith(".ce")) {
                    Composite.preload(name);
                } else if (name.endsWith(".ae")) {
                    Animation2.preload(name);
                } else if (name.endsWith(".ke")) {
                    Skeleton.preload(name);
                }
            }
        });
    }
}
