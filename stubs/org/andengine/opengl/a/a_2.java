// Stand-in for AndEngine's Font (not served): only passed to Text here; renders nothing.
package org.andengine.opengl.a;

public class a_2 {
}
