/*
 * Holds one menu row's icon, title, summary, id and enabled flag. It reports type 2, and enabled
 * starts true.
 */
package com.cyvefen.menu;

public class MenuEntry implements MenuItem2 {
	public final String title;
	public String summary;
	public boolean enabled;
	public final int iconRes;
	public final int itemId;

	public MenuEntry(final int iconRes, final String title, final String summary,
		final int itemId) {
		this.title = title;
		this.summary = summary;
		this.iconRes = iconRes;
		this.itemId = itemId;
		this.enabled = true;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	@Override
	public int getType() {
		return 2;
	}
}
