/*
 * Exposes a renderer host's mouse adapter, alignment tool and tree-pane refresh.
 */
package app;

import assemble.AlignmentTool;

import gui.j3d.MouseTransformAdapter;

public interface RendererApplication {

    MouseTransformAdapter getMouseTransformAdapter();
    AlignmentTool getAlignmentTool();

    void updateTreePane();
}
