/*
 * Gives each menu row a type code that MenuAdapter switches on.
 */
package com.cyvefen.menu;

public interface MenuItem2 {
	public int getType();
}
