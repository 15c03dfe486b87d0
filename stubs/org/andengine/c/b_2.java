// Stand-in for AndEngine's Entity (not served): position, size, colour, alpha, rotation and children; draws nothing.
package org.andengine.c;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class b_2 {
    private float x;
    private float y;
    protected float width;
    protected float height;
    private float red = 1, green = 1, blue = 1, alpha = 1;
    private float rotation;
    private b_2 parent;
    private final List<b_2> children = new ArrayList<>();

    public b_2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** setPosition */
    public void b(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** setColor */
    public void a(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /** setAlpha */
    public void f(float alpha) {
        this.alpha = alpha;
    }

    /** setRotation, in degrees */
    public void d(float rotation) {
        this.rotation = rotation;
    }

    /** hasParent */
    public boolean k() {
        return parent != null;
    }

    /** attachChild: an entity has one parent at a time. */
    public void b(b_2 child) {
        if (child.parent != null) {
            throw new IllegalStateException("entity already has a parent");
        }
        children.add(child);
        child.parent = this;
    }

    /** detachChild */
    public boolean c(b_2 child) {
        if (!children.remove(child)) {
            return false;
        }
        child.parent = null;
        return true;
    }

    /** Whether a scene point lies in this entity's box (rotation is not applied). */
    public boolean contains(float sceneX, float sceneY) {
        return sceneX >= x && sceneX < x + getWidth() && sceneY >= y && sceneY < y + getHeight();
    }

    public float[] convertSceneToLocalCoordinates(float sceneX, float sceneY) {
        return new float[] { sceneX - x, sceneY - y };
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getRed() { return red; }
    public float getGreen() { return green; }
    public float getBlue() { return blue; }
    public float getAlpha() { return alpha; }
    public float getRotation() { return rotation; }
    public b_2 getParent() { return parent; }
    public List<b_2> getChildren() { return Collections.unmodifiableList(children); }
}
