/*
 * A titled divider row of type 1; MenuAdapter draws it with the section layout and never enables
 * it.
 */
package com.cyvefen.menu;

public class SectionHeader implements MenuItem2 {
	private final String title;

	public SectionHeader(final String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
	
	@Override
	public int getType() {
		return 1;
	}
}
