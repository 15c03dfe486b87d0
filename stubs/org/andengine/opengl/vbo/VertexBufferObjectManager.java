// Stand-in for AndEngine's VertexBufferObjectManager (not served): only a constructor argument of the entities here.
package org.andengine.opengl.vbo;

public class VertexBufferObjectManager {
}
