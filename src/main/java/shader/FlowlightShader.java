/*
 * Limits program variants to the bone, sortOrder 1 and enabled bits, and draws materials whose
 * name contains flowlight past position 0 with texture names 1 and 2 cleared.
 */
package shader;

import adapter.AdaGL;

import common.Material;
import common.RenderItem;

import engine.ShaderManager;

public final class FlowlightShader extends BaseShader {
    public FlowlightShader() {
        ShaderManager.loadDefinitions(3);
        ShaderManager.loadDefinitions(1);
    }

    @Override
    public int getMode() {
        // 146 is 128 + 16 + 2.
        return 146;
    }

    @Override
    public void draw(AdaGL gl, RenderItem item) {
        Material material = item.material;
        if (material.name.indexOf("flowlight") > 0) {
            // The names are cleared only for the base draw and put back after it.
            String restoreEmission = material.textureNames[1];
            String restoreMask = material.textureNames[2];
            material.textureNames[1] = null;
            material.textureNames[2] = null;
            super.draw(gl, item);
            material.textureNames[1] = restoreEmission;
            material.textureNames[2] = restoreMask;
        } else {
            super.draw(gl, item);
        }
    }
}
