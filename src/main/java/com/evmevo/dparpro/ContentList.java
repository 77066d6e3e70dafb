package com.evmevo.dparpro;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Represents a content list (either from the web or the embedded database,
 * stores all the values and the version number and passes it to the content
 * database.
 * 
 *  
 */
final public class ContentList {

	/** The new content elements to be stored. */
	private ContentItem new_content_pointer;
	
	/** The list all items get stored in. */
	private LinkedList<ContentItem> content_items;
	
	/** The current version of the ContentList. */
	private int list_version;

	/**
	 * Instantiates a new content list.
	 */
	public ContentList() {
		// Built one item at a time: newContentItem, then the setters, then storeContentItem.
		content_items = new LinkedList<ContentItem>();
	}

	/**
	 * Get an iterator to iterate through all content items.
	 *
	 * @return the iterator
	 */
	public Iterator<ContentItem> getIterator() {
		// The iterator walks the live list, so adding items while iterating invalidates it.
		return content_items.iterator();
	}
	
	/**
	 * Gets the list version.
	 * 
	 * @return The version of the Content List.
	 */
	public int getListVersion() {
		return list_version;
	}
	
	/**
	 * Gets the size of this ContentList.
	 *
	 * @return the size
	 */
	public int getSize() {
		return content_items.size();
	}

	/**
	 * Creates a new content item to be filled and stored.
	 */
	public void newContentItem(int type) {
		// Replaces any pending item, which is lost unless it was already stored. The setters and
		// storeContentItem need this call first, or they throw NullPointerException.
		new_content_pointer = new ContentItem(type);
	}

	/**
	 * Sets the content of the new item.
	 */
	public void setItemContent(String c) {
		this.new_content_pointer.setContent(c);
	}

	/**
	 * Sets the item id and tests for validity. Automatically marks the item as
	 * invalid if it is invalid.
	 * 
	 * @param id
	 *            The number (e.g. position in orbit) of the item.
	 */
	public void setItemId(String id) {
		float f;
		try {
			// A non-numeric id marks the pending item invalid, so storeContentItem will drop it. A
			// null id throws NullPointerException, which is not caught here.
			f = Float.parseFloat(id);
		} catch (NumberFormatException e) {
			this.new_content_pointer.setInvalid();
			return;
		}
		this.new_content_pointer.setNumber(f);
	}

	/**
	 * Sets the version of the Content List.
	 * 
	 * @param v
	 *            The version to be set.
	 */
	public void setListVersion(String v) {
		try {
			// An unparsable version is only logged, and the previous value is kept (0 if none was
			// set).
			list_version = Integer.parseInt(v);
		} catch (NumberFormatException e) {
			Log.e("Content List Version", e.toString());
		}
	}


	/**
	 * Stores the new item only if it is valid.
	 */
	public void storeContentItem() {
		// Calling this twice without newContentItem in between stores the same item twice.
		if (this.new_content_pointer.isValid())
			content_items.add(this.new_content_pointer);
	}
	
}
