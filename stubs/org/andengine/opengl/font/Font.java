// Stand-in for AndEngine's Font (not served): only passed to Text here; renders nothing.
package org.andengine.opengl.font;

public class Font {
}
