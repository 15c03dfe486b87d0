/*
 * A menu entry with a checkbox state, reported as type 3 and drawn with a checkbox by MenuAdapter.
 */
package com.cyvefen.menu;

public class CheckableMenuEntry extends MenuEntry implements MenuItem2 {
	public boolean checked;
	public boolean clickable;
	@Override
	public int getType() {
		return 3;
	}
	public boolean notifiesOnToggle;
	protected CheckableMenuEntry() {
		super(0, null, null, 0);
	}
}
