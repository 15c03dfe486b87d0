/*
 * Draws an on-screen stick in an AndEngine scene: a translucent grey rectangle, a yellow crosshair
 * through its centre, two text labels and a small red dot that marks the current position. The
 * constructor fixes the geometry, attachTo builds and attaches the entities and records them in
 * caller-supplied lists, and moveDot converts a 0 to 1000 reading into dot coordinates. Touches on
 * the area go to the TouchListener, if one is set, with coordinates local to the area.
 */
package com.cyvefen.aTelloPilot;

import java.util.ArrayList;

import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Line;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.Font;
import org.andengine.util.HorizontalAlign;

class Joystick {
    /**
     * Its return value is passed back from onAreaTouched, so returning true reports the touch to
     * the scene as handled.
     */
    public interface TouchListener {
        boolean onTouch(TouchEvent sceneTouchEvent, float localX, float localY);
    }

    protected TouchListener touchListener;

    private final int left;
    private final int top;
    private final int width;
    private final int height;
    private final CharSequence topLabel;
    private final CharSequence bottomLabel;
    private Rectangle dot;
    /**
     * Dot side in pixels; positions subtract half of it so the dot is centred on its point.
     */
    private final int dotSize = 10;
    private int dotX;
    private int dotY;

    Joystick(int left, int top, int width, int height, CharSequence top_label, CharSequence bottom_label) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        // The dot starts at the centre: left 0 and width 200 give dotX = 0 + 100 - 5 = 95.
        this.dotX = left + this.width/2 - dotSize/2;
        this.dotY = top + this.height/2 - dotSize/2;
        this.topLabel = top_label;
        this.bottomLabel = bottom_label;
    }

    public int getLeft() { return left;}

    // x and y run from 0 to 1000 across the stick area
    public void moveDot(int x, int y) {
        float nX, nY;

        // Scales the reading to pixels: x 500 on a 200-wide area gives nX 100, so dotX is left +
        // 95 and the dot sits centred. Readings are not clamped, so 0 and 1000 centre the dot on
        // the edges.
        nX = (x/1000f)*width;
        nY = (y/1000f)*height;

        dotX = left + (int)nX - dotSize/2;
        dotY = top + (int)nY - dotSize/2;

        // Before attachTo the dot does not exist yet, and the stored dotX and dotY are used when
        // it is created.
        if (dot != null) {
            dot.setPosition(dotX, dotY);
        }
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void attachTo(Engine engine,
                         Scene layer, ArrayList<Entity> addedShapes, ArrayList<ITouchArea> addedTouchAreas,
                         Font font) {
        // The area itself is the touch target; with no listener set, the touch is reported as not
        // handled.
        Rectangle stickArea = new Rectangle(left, top, width, height, engine.getVertexBufferObjectManager()) {
            @Override
            public boolean onAreaTouched(TouchEvent sceneTouchEvent, float touchAreaLocalX, float touchAreaLocalY) {
                if (touchListener != null) return touchListener.onTouch(sceneTouchEvent, touchAreaLocalX, touchAreaLocalY);
                return false;
            }
        };

        stickArea.setColor(0.5f, 0.5f, 0.5f);
        stickArea.setAlpha(0.5f);
        // The stick area is passed as both the entity and the touch area. It lands in both lists and
        // is handed to the layer by both calls.
        addEntityPair(layer, addedShapes, stickArea, addedTouchAreas, stickArea);

        Line hLine, vLine;
        // Despite its name this line is horizontal and runs across the vertical middle; hLine
        // below is the vertical one.
        vLine = new Line(left, top + height / 2, left + width, top + height / 2, 1, engine.getVertexBufferObjectManager());
        vLine.setColor(1, 1, 0);
        addEntity(layer, addedShapes, vLine);

        hLine = new Line(left + width / 2, top, left + width / 2, top + height, 1, engine.getVertexBufferObjectManager());
        hLine.setColor(1, 1, 0);
        addEntity(layer, addedShapes, hLine);

        Text label, bottomText;
        float x, y;

        x = left;
        // The top label is placed at the left edge, 8 pixels above the vertical middle.
        y = top + height / 2 - 8;
        label = new Text(x, y, font, topLabel, new TextOptions(HorizontalAlign.CENTER), engine.getVertexBufferObjectManager());
        label.setAlpha(1);
        addEntity(layer, addedShapes, label);

        x = left + width / 2 - 16;
        // The bottom label sits near the bottom centre, shifted 16 pixels left and 16 up from it.
        y = top + height - 16;
        bottomText = new Text(x, y, font, bottomLabel, new TextOptions(HorizontalAlign.CENTER), engine.getVertexBufferObjectManager());
        bottomText.setAlpha(1);
        addEntity(layer, addedShapes, bottomText);

        // Created last, so it is drawn over the area, crosshair and labels; it uses coordinates
        // that moveDot may already have changed.
        dot = new Rectangle(dotX, dotY, dotSize, dotSize, engine.getVertexBufferObjectManager());
        dot.setColor(1, 0, 0);
        dot.setAlpha(1);
        addEntity(layer, addedShapes, dot);
    }

    public void addEntity(Scene layer, ArrayList<Entity> addedShapes, Entity entity) {
        // A null entity is skipped; a null list only skips the bookkeeping, and the entity is
        // still attached.
        if (entity != null) {
            if (addedShapes != null) addedShapes.add(entity);
            layer.attachChild(entity);
        }
    }

    /**
     * The entity and the touch area are handled independently, so either one may be null.
     */
    public void addEntityPair(Scene layer, ArrayList<Entity> addedShapes, Entity entity, ArrayList<ITouchArea> addedTouchAreas, ITouchArea touchArea) {
        if (entity != null) {
            if (addedShapes != null) addedShapes.add(entity);
            layer.attachChild(entity);
        }

        if (touchArea != null) {
            if (addedTouchAreas != null) addedTouchAreas.add(touchArea);
            // Registering is what makes the scene deliver touches to this area's onAreaTouched.
            layer.registerTouchArea(touchArea);
        }
    }

    public int getTop() { return top; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
