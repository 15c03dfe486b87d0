// Stand-in for AndEngine's Entity (not served): position, size, colour, alpha, rotation and children; draws nothing.
package org.andengine.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Entity {
    private float x;
    private float y;
    protected float width;
    protected float height;
    private float red = 1, green = 1, blue = 1, alpha = 1;
    private float rotation;
    private Entity parent;
    private final List<Entity> children = new ArrayList<>();

    public Entity(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setColor(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** In degrees */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean hasParent() {
        return parent != null;
    }

    /** An entity has one parent at a time. */
    public void attachChild(Entity child) {
        if (child.parent != null) {
            throw new IllegalStateException("entity already has a parent");
        }
        children.add(child);
        child.parent = this;
    }

    public boolean detachChild(Entity child) {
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
        // Only subtracts this entity's own position, so parents, rotation and scale are not
        // applied, unlike AndEngine, which applies the full inverse scene transform.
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
    public Entity getParent() { return parent; }
    public List<Entity> getChildren() { return Collections.unmodifiableList(children); }
}
