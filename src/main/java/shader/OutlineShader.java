/*
 * Tries an outline draw first and falls back to the base draw, keeping all seven variant bits.
 * tryDrawOutline returns false for sortOrder 2, for translucent color, or for materials that match
 * neither outline case.
 */
package shader;

import adapter.AdaGL;

import common.RenderItem;
import common.SceneNode;

import core.Vector4;

import engine.ShaderManager;

public final class OutlineShader extends BaseShader {
    public OutlineShader() {
        ShaderManager.loadDefinitions(3);
        ShaderManager.loadDefinitions(1);
        ShaderManager.loadDefinitions(2);
    }

    private boolean tryDrawOutline(AdaGL gl, RenderItem item) {
        if (item.material.sortOrder == 2 || gl.getColor()[3] < 1.0f) {
            return false;
        }
        SceneNode node = ShaderManager.getHost();
        // Geometry outline: draws with cull mode 1 and bounds in slot 4, restores the cull mode,
        // rebinds the material program, and then makes the final draw below.
        if (node.bounds.w > 0.0f && item.material.sortOrder < 2 && item.material.type == 1) {
            bindProgram(gl, selectProgram(gl, "geometry_outline", item));
            int cullMode = gl.getCullMode();
            gl.setCullMode(1);
            Vector4 bounds = ShaderManager.getHost().bounds;
            gl.setUniArg(4, bounds.x, bounds.y, bounds.z, bounds.w);
            drawMesh(gl, item);
            gl.setCullMode(cullMode);
            bindProgram(gl, selectProgram(gl, item.material.name, item));
        } else {
            // Otherwise, sortOrder 1 materials other than type 8 draw once, switch to blend mode
            // 1, and draw again with flags 1, which stays set on the item.
            if (item.material.sortOrder != 1 || item.material.type == 8) {
                return false;
            }
            bindProgram(gl, selectProgram(gl, item.material.name, item));
            drawMesh(gl, item);
            gl.setBlendMode(1);
            item.flags = 1;
        }
        drawMesh(gl, item);
        return true;
    }

    @Override
    public int getMode() {
        // 255 keeps every flag bit.
        return 255;
    }

    @Override
    public void draw(AdaGL gl, RenderItem item) {
        if (!tryDrawOutline(gl, item)) {
            super.draw(gl, item);
        }
    }
}
