/*
 * An ordered, duplicate-free list of cards that serves as a named group with an optional icon and
 * actions, and that relays data-state changes to its cards. Most methods synchronize on the list.
 * add appends, insert prepends, and insertSort places a card according to Card.compareTo.
 */
package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.utils.AbstractDataStateProvider;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.view.Action;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardList<T extends Card> extends AbstractDataStateProvider
		implements Serializable {
	protected ArrayList<T> cards = new ArrayList<T>();
	protected String name = "";
	protected transient Drawable icon;

	protected List<Action> actions;
	protected boolean reserveGroupHeader = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		// Shows the name followed by the count; for example, a list named Friends that holds 3
		// cards gives "Friends (3)".
		return LangUtils.format("%s (%d)", getName(), size());
	}

	public boolean isReserveGroupHeader() {
		return reserveGroupHeader;
	}

	public void setReserveGroupHeader(boolean reserveGroupHeader) {
		this.reserveGroupHeader = reserveGroupHeader;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	/**
	 * Duplicates are detected with contains, that is with equals; a card already in the list stays
	 * where it is and false is returned.
	 */
	public synchronized boolean add(@NonNull T card) {
		if (!cards.contains(card)) {
			cards.add(card);
			return true;
		}
		return false;
	}

	public synchronized boolean insert(@NonNull T card) {
		if (!cards.contains(card)) {
			cards.add(0, card);
			return true;
		}
		return false;
	}

	public synchronized int size() {
		return cards.size();
	}

	public synchronized void clear() {
		cards.clear();
	}

	public synchronized T get(int i) {
		return cards.get(i);
	}

	public synchronized boolean contains(@CheckForNull T card) {
		return cards.contains(card);
	}

	public synchronized int indexOf(@CheckForNull T card) {
		return cards.indexOf(card);
	}

	/**
	 * An empty list still shows its header when reserveGroupHeader is true.
	 */
	public synchronized boolean sectionHeaderVisible() {
		int s = cards.size();
		return s > 0 || reserveGroupHeader;
	}

	@CheckForNull
	public synchronized T remove(int i) {
		return cards.remove(i);
	}

	public synchronized boolean remove(T card) {
		return cards.remove(card);
	}

	/**
	 * Expects cards to be already sorted by compareTo. A negative search result encodes the
	 * insertion point, so -3 means index 2; a non-negative result means an equal card exists, and
	 * nothing is added.
	 */
	public synchronized void insertSort(T card) {
		int index = Collections.binarySearch(cards, card);
		if (index < 0) {
			index = -index - 1;
			cards.add(index, card);
		}
	}

	public synchronized void sort() {
		Collections.sort(cards);
	}

	public synchronized ArrayList<T> toList() {
		return new ArrayList<T>(cards);
	}

	@CheckForNull
	public List<Action> getActions() {
		return actions;
	}

	public synchronized void fireAllDataStateChanged() {
		// A failure in one card is logged and skipped, so the remaining cards and the list's own
		// listeners are still notified.
		for (int i = 0; i < cards.size(); i++) {
			T t = cards.get(i);
			try {
				t.fireDataStateChanged();
			} catch (Exception e) {
				LogUtils.e(e, "Failed to relay state changed");
			}
		}
		fireDataStateChanged();
	}

	/**
	 * Changes each card's state without re-sorting; sort has to be called afterwards if the order
	 * must follow the new states.
	 */
	public void setCardStates(int state) {
		for (int i = 0; i < cards.size(); i++) {
			T t = cards.get(i);
			t.setState(state);
		}
	}
}
