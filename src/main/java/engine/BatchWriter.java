package engine;

import core.HashMap;
import core.ObjVector;

/** Puts the resources a sequence of a composite needs this frame into the frame's upload map. */
public interface BatchWriter {
    void fill(HashMap batch, int index, ObjVector data);
}
