package com.evmevo.dparpro;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class DatabaseAdapter {

	public static final String KEY_TYPE = "type";
	public static final String KEY_CHECKED = "checked";
	public static final String KEY_CONTENT = "content";

	private static final String KEY_ID = "_id";
	private static final String KEY_NUMBER = "number";

	/** Stores the used tag for log statements. */
	private static final String TAG = "DatabaseAdapter";
	/** Name of the database. */
	private static final String DATABASE_NAME = "SimpleContentDatabase";
	/** Name of the table inside database. */
	private static final String CONTENT_TABLE = "Content";
	/** Database version. This is needed for version management. */
	private static final int DATABASE_VERSION = 6;

	/** Stores the context's application. Needed for everything related to the database. */
	private Context context;
	/** Stores an instance of the database helper. */
	private DatabaseHelper database_helper;
	/** The main database in form the SQLiteDatabase. */ 
	private SQLiteDatabase database;

	/** Field stores the name for the list version counter. */
	private static final String DEFAULT_LIST_VERSION = "ListVersion";

	/** SQL statement to create a new database. */
	private final static String CONTENT_TABLE_CREATE = "create table "
			+ CONTENT_TABLE + " (" + KEY_ID + " integer primary key autoincrement, "
			+ KEY_TYPE + " integer, "
			+ KEY_CHECKED + " integer not null, "
			+ KEY_NUMBER + " real not null, "
			+ KEY_CONTENT + " text not null);";

	/** Constructor. */
	public DatabaseAdapter(Context context) {
		this.context=context;
	}

	/**
	 * Method requests the list of default items which are checked by default.
	 * This method reads the list from the bundled asset file "checked.xml".
	 * @param context_parameter Parameter needed for reading in the XML file using the parser method.
	 * @return Returns a set containing the numbers of the checked default items.
	 */
	public static HashSet<Float> requestCheckedDefaultItems(Context context_parameter) {
		final HashSet<Float> numbers = new HashSet<Float>();

		// Set listening to the root <CheckedItems>.
		RootElement root = new RootElement("CheckedItems");
		// Listen to underlying elements.
		Element item = root.getChild("id");
		item.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				try {
					Float number = Float.parseFloat(body);
					numbers.add(number);
				} catch (NumberFormatException nfe) {
					// Do nothing.
				}
			}
		});

		try (InputStream checked_assets_input_stream=context_parameter.getAssets().open("checked.xml")) {
			Xml.parse(checked_assets_input_stream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			// Do nothing.
		}

		return numbers;
	}

	/**
	 * Method requests the list of default items from the bundled asset file "default_list.xml".
	 * @param context_parameter Parameter needed for reading in the XML file using the parser method.
	 * @return Returns a content_list_container instance which contains the list of default items.
	 */
	public static ContentList requestDefaultList(Context context_parameter) {
		// Local instance to be filled by XML parser and returned to original context.
		final ContentList content_list = new ContentList();

		// Set listening to the root <ListContent>.
		RootElement root = new RootElement("ListContent");
		// Listen to underlying elements.
		Element item = root.getChild("ListItem");
		Element id = item.getChild("id");
		Element content = item.getChild("content");

		root.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Store version information.
				content_list.setListVersion(attributes.getValue("version"));
			}
		});
		item.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				content_list.newContentItem(ContentItem.TYPE_DEFAULT);
			}
		});
		id.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				content_list.setItemId(body);
			}
		});
		content.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				content_list.setItemContent(body);
			}
		});
		item.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				content_list.storeContentItem();
			}
		});

		try (InputStream content_assets_input_stream=context_parameter.getAssets().open("default_list.xml")) {
			Xml.parse(content_assets_input_stream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			// Do nothing.
		}

		// Return result.
		return content_list;
	}

	/** 
	 * Method to request database access. This method needs to be called before accessing the 
	 * database.
	 * @throws SQLException Exception thrown if access could not be obtained.
	 */
	public void open() throws SQLException {
		database_helper=new DatabaseHelper(context);
		database=database_helper.getWritableDatabase();
	}

	/**
	 * Method to close this DB adapter and release resources.
	 */
	public void close() {
		database_helper.close();
	}

	/** 
	 * Method for starting the update process of default items. The remote lists are requested
	 * on a background thread.
	 */
	public void startListUpdate() {
		Thread update_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Request new list from remote host and concurrent list of recently checked items.
				ContentList remoteList=ServiceComm.requestDefaultList();
				HashSet<Float> checkedDefaultItems=ServiceComm.requestCheckedDefaultItems();

				// A failed request leaves the stored list as it is.
				if(remoteList!=null && checkedDefaultItems!=null)
					obtainDefaultList(remoteList, checkedDefaultItems);
			}
		});

		update_thread.start();
	}

	/** 
	 * Method to execute the update of the default items.
	 * @param remoteList List of remotely arrived default items to be inserted into database.
	 * @param checkedDefaultItems List of recently chosen default items to be stored as checked items.
	 */
	public void obtainDefaultList(ContentList remoteList, HashSet<Float> checkedDefaultItems) {
		// Open application prefs in order to obtain the version number of the previously retrieved list.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		int storedList=settings.getInt(DEFAULT_LIST_VERSION, 0);

		Log.v("storedList: ", "stored " + storedList);
		Log.v("remoteList: ", "remote " + remoteList.getListVersion());

		// Compare retrieved list's version.
		if(remoteList.getListVersion()>storedList) {
			// If the retrieved list is of a newer version than the stored one, update the database.
			try {
				open();
				updateDefaultItems(remoteList, checkedDefaultItems, settings);
			} catch (Throwable t) {
				Log.e(TAG, "obtainDefaultList(): Caught - " + t.getClass().getName(), t);
			} finally {
				close();
			}
		}
	}

	/**
	 * Method for entirely removing all default items.
	 * @return Returns number of deleted rows. 
	 */
	public int deleteAllDefaultItems() {
		return database.delete(CONTENT_TABLE, KEY_TYPE + "=" + ContentItem.TYPE_DEFAULT, null);
	}

	/**
	 * Method deletes an item by a given ID number. 
	 * @param rowId ID number of the row to be deleted.
	 * @return Returns the number of rows successfully deleted.
	 */
	public int deleteItem(long rowId) {
		return  database.delete(CONTENT_TABLE, KEY_ID + "=" + rowId, null);
	}

	/**
	 * Method for obtaining all content items from the database.
	 * @return Returns a cursor to the items.
	 */
	public Cursor getAllContent() {
		return database.query(CONTENT_TABLE, 
				new String[] {KEY_ID, KEY_TYPE, KEY_CHECKED, KEY_NUMBER, KEY_CONTENT}, 
				null, // Selection, i.e. "where"; null means all.
				null, // SelectionArgs. 
				null, // GroupBy.
				null, // Having.
				KEY_NUMBER); // OrderBy.
	}

	/**
	 * Method to request all items which are checked.
	 * @return Returns a cursor to the checked items.
	 */
	public Cursor getCheckedContent() {
		return database.query(CONTENT_TABLE, new String[] {KEY_ID, KEY_NUMBER, KEY_CONTENT}, 
				KEY_CHECKED + "=1", null, null, null, null);
	}

	/**
	 * Method handles the insertion of a single item into the database.
	 * @param type Type of the item.
	 * @param checked Checked value of the item.
	 * @param number Number of the item.
	 * @param content Content text of the item.
	 * @return The row ID of the saved data set is returned, or -1 on error.
	 */
	public long saveContentItem(int type, int checked, float number, String content) {
		ContentValues saving_structure = new ContentValues();
		saving_structure.put(KEY_TYPE, type);
		saving_structure.put(KEY_CHECKED, checked);
		saving_structure.put(KEY_NUMBER, number);
		saving_structure.put(KEY_CONTENT, content);

		return database.insert(CONTENT_TABLE, null, saving_structure);
	}

	/**
	 * Method updates the checked value of an item in the database.
	 * @param id Parameter is the index in the database.
	 * @param checked Parameter contains the new checked value.
	 * @return Returns the number of updated rows.
	 */
	public int updateContentItemChecked(int id, int checked) {
		ContentValues updating_content = new ContentValues();
		updating_content.put(KEY_CHECKED, checked);

		return database.update(CONTENT_TABLE, updating_content, KEY_ID + "=" + id, null);
	}

	/** 
	 * Method to handle the update of the default items process. It comprises the step of deleting all
	 * default items, saving the new ones and storing the new version information into preferences.
	 * @param remoteList The list of default items to save into the database.
	 * @param checkedDefaultItems A list of contents which are checked and thus must be activated after update.
	 * @param settings An instance of the SharedPreferences needed for storing the version information.
	 */
	protected void updateDefaultItems(ContentList remoteList, HashSet<Float> checkedDefaultItems, 
			SharedPreferences settings) {
		deleteAllDefaultItems();

		// Insert the default content into the database.
		Iterator<ContentItem> content_item_iterator = remoteList.getIterator();
		while(content_item_iterator.hasNext()) {
			ContentItem current_item = content_item_iterator.next();
			saveContentItem(current_item.getType(), 
					checkedDefaultItems.contains(current_item.getNumber()) ? 1 : 0,
					current_item.getNumber(),
					current_item.getContent());
		}

		// Store new version number into application preferences.
		SharedPreferences.Editor database_preferences = settings.edit();
		database_preferences.putInt(DEFAULT_LIST_VERSION, remoteList.getListVersion());
		database_preferences.apply();

		Log.v("list", "list updated");
	}

	/**
	 * Class responsible for creating (or re-creating) the database. 
	 *
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		/** Shared preferences are stored here for the database to use. */
		final SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		/** Stores the stored version of the default contents. */
		int stored_list_version=preferences.getInt(DEFAULT_LIST_VERSION, 0);

		/** Constructor. */
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {	
			try {
				// Create a brand new content table.
				Log.d("test", "Creating table again");
				db.execSQL(CONTENT_TABLE_CREATE);

				// Get the bundled lists from the assets.
				ContentList remoteList = requestDefaultList(context);
				HashSet<Float> checkedDefaultItems=requestCheckedDefaultItems(context);

				Log.v("storedList: ", "stored " + stored_list_version);
				Log.v("remoteList: ", "remote " + remoteList.getListVersion());

				// Compare version.
				if(remoteList.getListVersion()>stored_list_version) {
					// Get rid of old entries which are not customized.
					db.delete(CONTENT_TABLE, KEY_TYPE + "=" + ContentItem.TYPE_DEFAULT, null);

					// Insert the new default content into the database.
					Iterator<ContentItem> content_item_iterator = remoteList.getIterator();
					while(content_item_iterator.hasNext()) {
						ContentItem current_item = content_item_iterator.next();
						ContentValues saving_structure = new ContentValues();
						saving_structure.put(KEY_TYPE, current_item.getType());
						saving_structure.put(KEY_CHECKED, checkedDefaultItems.contains(current_item.getNumber()) ? 1 : 0);
						saving_structure.put(KEY_NUMBER, current_item.getNumber());
						saving_structure.put(KEY_CONTENT, current_item.getContent());
						db.insert(CONTENT_TABLE, null, saving_structure);
					}

					// Store new version number into application preferences.
					SharedPreferences.Editor database_preferences = preferences.edit();
					database_preferences.putInt(DEFAULT_LIST_VERSION, remoteList.getListVersion());
					database_preferences.apply();
				}
			} catch (SQLException e) { 
				Log.e(TAG + "DBCreate", e.toString());
			} 

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Delete database table to create a new one.
			db.execSQL("drop table if exists " + CONTENT_TABLE);
			// The stored list went with the table, so onCreate inserts the bundled one.
			stored_list_version = 0;

			// Execute the onCreate() method to create a new and updated database.
			onCreate(db);
		}

	}

}
