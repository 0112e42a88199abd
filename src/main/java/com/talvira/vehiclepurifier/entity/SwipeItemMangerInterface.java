package com.talvira.vehiclepurifier.entity;

import com.talvira.vehiclepurifier.fragment.SwipeLayout;
import com.talvira.vehiclepurifier.impl.SwipeItemMangerImpl;

import java.util.List;

/**
 * What a swipe-list adapter offers about its rows' open state. Positions are adapter positions.
 */
public interface SwipeItemMangerInterface {

	public void openItem(int position);

	public void closeItem(int position);

	/** Closes every shown row except this one. */
	public void closeAllExcept(SwipeLayout layout);

	public List<Integer> getOpenItems();

	public List<SwipeLayout> getOpenLayouts();

	/** Stops tracking a row layout that is no longer shown. */
	public void removeShownLayouts(SwipeLayout layout);

	public boolean isOpen(int position);

	public SwipeItemMangerImpl.Mode getMode();

	public void setMode(SwipeItemMangerImpl.Mode mode);
}
