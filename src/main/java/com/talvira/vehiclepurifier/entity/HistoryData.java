/*
 * Shared, lazily created holder for the AirData samples decoded from history responses, plus the
 * count and index those responses carry. ParserEntity.parserHistoryDataRES fills it, and
 * clearHistoryList empties it.
 */
package com.talvira.vehiclepurifier.entity;

import com.talvira.vehiclepurifier.manager.HttpRequest;

import java.util.ArrayList;
import java.util.List;

public class HistoryData {
	private static HistoryData historyData;
	private List<AirData> list = new ArrayList<>();
	private int count;
	private int index;

	/**
	 * The second null test inside the lock stops two threads that both saw null from each creating
	 * an instance. The lock object is HttpRequest.class.
	 */
	public static HistoryData getInstance() {
		if (historyData == null) {
			synchronized (HttpRequest.class) {
				if (historyData == null) {
					historyData = new HistoryData();
				}
			}
		}
		return historyData;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void addList(AirData airData) {
		list.add(airData);
	}

	public List<AirData> getList() {
		return list;
	}

	public void removeAll() {
		list.clear();
	}

	/**
	 * An index of 0 or 1 gives true, and 2 or more gives false.
	 */
	public boolean isLast() {
		if (index <= 1) {
			return true;
		} else {
			return false;
		}
	}

}
