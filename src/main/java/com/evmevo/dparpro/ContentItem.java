package com.evmevo.dparpro;

/**
 * Represents a content item.
 * 
 * 
 * 
 */
public final class ContentItem {

	/** The content (name) of this item. */
	private String content;
	
	/** The number (e.g. position in orbit) of the Item. */
	private float number;

	/** The valid: was the construction of this item a success? */
	private boolean valid;
	
	/** The type: defines whether it's a default item or a custom added one. */
	private int type;
	
	/** Value for default database items. */
	public static int TYPE_DEFAULT = 1;

	/** Value for items added by the user. */
	public static int TYPE_CUSTON = 2;
	
	/**
	 * Instantiates a new, valid content item.
	 *
	 * @param number the number
	 * @param content the content
	 */
	public ContentItem(float number, String content) {
		// This constructor leaves type at 0, which matches neither TYPE_DEFAULT nor TYPE_CUSTON.
		this.number = number;
		this.content = content;
		this.valid = true;
	}

	/**
	 * Instantiates a new, empty content item.
	 * @param t the type of the content item (TYPE_CUSTON / TYPE_DEFAULT)
	 */
	public ContentItem(int t) {
		// Content stays null and number stays 0 until their setters are called. The item counts as
		// valid until setInvalid is called.
		this.type = t;
		this.valid = true;
	}


	/**
	 * Gets the content.
	 *
	 * @return the content (name) of this item
	 */
	public String getContent() {
		return content;
	}

	/**
	 * Gets the number.
	 *
	 * @return the number (e.g. position in orbit) of the item
	 */
	public float getNumber() {
		return number;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type (TYPE_CUSTON, TYPE_DEFAULT)
	 */
	public int getType() {
		return type;
	}

	/**
	 * Checks if the item is valid.
	 *
	 * @return true, if it is valid, false otherwise.
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Sets the content.
	 *
	 * @param c the new content
	 */
	public void setContent(String c) {
		this.content = c;
	}

	/**
	 * Sets the item to be invalid.
	 */
	public void setInvalid() {
		// No method restores validity once it has been cleared.
		this.valid = false;
	}

	/**
	 * Sets the number.
	 *
	 * @param n the new number
	 */
	public void setNumber(float n) {
		this.number = n;
	}
	
	
	
}
