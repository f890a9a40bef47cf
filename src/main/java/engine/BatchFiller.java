package engine;

import core.HashMap;
import core.ObjVector;

/** Puts the resources a sub-animation needs this frame into the frame's upload map. */
public interface BatchFiller {
    void fill(HashMap batch, int index, ObjVector data);
}
