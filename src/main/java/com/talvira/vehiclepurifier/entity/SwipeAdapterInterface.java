package com.talvira.vehiclepurifier.entity;

/**
 * Adapters report which swipe layout resource each row position uses.
 */
public interface SwipeAdapterInterface {

	/**
	 * Get the swipe layout resource id of the item at the specific position.
	 */
	public int getSwipeLayoutResourceId(int position);
}
