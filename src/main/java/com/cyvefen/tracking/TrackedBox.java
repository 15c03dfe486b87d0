package com.cyvefen.tracking;

/**
 * Class for storing tracked boxes
 */
public class TrackedBox {
	/**
	 * Plain data holder; the fields are public and nothing checks their values.
	 */
	public float x;
	public float y;
	public float width;
	public float height;
	public int age;
}
