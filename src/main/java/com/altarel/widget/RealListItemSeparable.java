package com.altarel.widget;

/**
 * List items implement this to decide where separators go between neighbours.
 */
public interface RealListItemSeparable {

	/**
	 * @return whether a separator should be placed between this item and the given one
	 */
	public boolean shouldSeparate(Object other);
	
	/**
	 * @return whether the separator should be drawn on this item
	 */
	public boolean shouldDrawOnThis();

	

}
