package com.evmevo.dparpro;

import android.database.Cursor;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * ListViewController sits between the actual ListView widget and the displayed data, be it in form of
 * a cursor. There are concurrency issues which need to be taken care of synchronising the changes to 
 * the cursor on one hand and the displayed list on the other hand. Any changes to data automatically
 * results in re-querying the cursor.
 */
public final class ListViewController implements CompoundButton.OnCheckedChangeListener {

	/** Context menu id: Determines deletion of an item. */
	public static final int CONTEXT_ACTION_DELETE_CONTENT = Menu.FIRST;

	/** The controller who instantiated this, e.g. the main activity. */
	private Init controller;
	/** Stores the adapter to the database. */
	private DatabaseAdapter database_adapter;
	/** The actual ListView Android widget which is controlled by the object at hand. */
	private ListView controlled_view;

	/** Reference to the cursor adapter which handles the changes in the list. */
	protected SimpleCursorAdapter cursor_adapter;
	/** Reference to the cursor containing the data to be displayed. */
	protected Cursor all_content_cursor;
	/** The database ID corresponding to the long press on a list element. To be used for context menu. */
	protected long content_id_of_context_menu;

	/**
	 * Constructor.
	 * @param controller The controller who instantiated this, e.g. the main activity.
	 * @param database_adapter Stores the adapter to the database.
	 * @param controlled_view The actual ListView Android widget which is controlled by the object at hand.
	 */
	public ListViewController(Init controller, DatabaseAdapter database_adapter, 
			ListView controlled_view) {
		this.controller=controller;
		this.database_adapter=database_adapter;
		this.controlled_view=controlled_view;

		// Create a new cursor adapter(SimpleCursorAdapter implements ListAdapter by default).
		cursor_adapter = new SimpleCursorAdapter(this.controller.getApplicationContext(), 
				R.layout.content_row_layout, null, 
				new String[] {DatabaseAdapter.KEY_CONTENT, DatabaseAdapter.KEY_CHECKED}, 
				new int[] {R.id.ContentField, R.id.CheckControl});
		// Hand the cursor_adapter a ViewBinder to filter the given data.
		cursor_adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if(columnIndex==2) {
					// Set the view tag (for retrieval).
					view.setTag(cursor.getInt(0));
					// Disable the listener to avoid having an unintended listener working again to set 
					// values in the database.
					CheckBox checked_control = (CheckBox) view;
					checked_control.setOnCheckedChangeListener(null);
					// Set the checked value.
					checked_control.setChecked(cursor.getInt(columnIndex)==1);
					// Re-enable the listener for checked values again.
					checked_control.setOnCheckedChangeListener(ListViewController.this);
				} else if(columnIndex==4) {
					// Save the type as a tag to the content value view.
					view.setTag(cursor.getInt(1));
					// Retrieve content.
					((TextView)view).setText(cursor.getString(columnIndex));
				}
				
				return true;
			}
		});
		// Append cursor adapter to the list.
		this.controlled_view.setAdapter(cursor_adapter);

		// Set an own menu creation listener which actually creates a menu which is connected to 
		// the controlled view.
		this.controlled_view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View view, 
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// Check if item is a customized item, i.e. has to be menu opening enabled.
				if(((Integer)(info.targetView.findViewById(R.id.ContentField).getTag())) 
						== ContentItem.TYPE_CUSTON) {
					// Customize the items which will be shown in the context menu. 
					content_id_of_context_menu=info.id;
					// Set title.
					menu.setHeaderTitle(R.string.msg_options);			
					// Add deletion item to menu.
					menu.add(Menu.NONE, ListViewController.CONTEXT_ACTION_DELETE_CONTENT, Menu.NONE, 
							R.string.msg_delete);
				}
			}
		});
	}

	/**
	 * Method to unbind the cursor from the list view. The displayed cursor is returned.
	 * @return Returns the cursor that was bound to the cursor adapter.
	 */
	public Cursor dropCursor() {
		cursor_adapter.changeCursor(null);
		return all_content_cursor;
	}

	/**
	 * Method to obtain the menu item's ID (database ID, not view ID necessarily) retrieved earlier.
	 * @return A long indicating the context listed item in the menu at hand. 
	 */
	public long getContentIdOfContextMenu() {
		return content_id_of_context_menu;
	}

	@Override
	/**
	 * This method is invoked when the state of any of the CheckBoxes in the control changes.
	 * @param buttonView Contains the view of the check box which was checked or unchecked.
	 * @param isChecked Boolean indicating whether the current button checks on or off.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Get the database id by reading from the view tag.
		int id=(Integer)buttonView.getTag();

		// Execute the request to store changes in the database. 
		database_adapter.updateContentItemChecked(id, isChecked?1:0);

		// Re-query the cursor to reflect the change.
		synchronized(all_content_cursor) {
			all_content_cursor.requery();
		}
	}

	/**
	 * Method offers the view control to drop and change the cursor in the middle of the activity.
	 * @param new_cursor Contains the cursor pointing to the data to be displayed.
	 */
	public void setCursor(Cursor new_cursor) {
		this.all_content_cursor=new_cursor;

		// Attach the new cursor to the cursor adapter.
		cursor_adapter.changeCursor(all_content_cursor);
	}

	/**
	 * Method to call when the data which is displayed in the list has been changed.
	 * The method also causes the changed data to be displayed. It requeries the cursor to retrieve
	 * changed data. On top of that, it notifies the adapter so the list on screen is updated.
	 * Both steps run on the thread of the given handler.
	 */
	public void updateCursorAndList(Handler ui_thread_handler) {
		// Update list by setting the retrieved data (wrapped in a runnable into the UI thread).
		ui_thread_handler.post(new Runnable() {
			@Override
			public void run() {
				all_content_cursor.requery();
				cursor_adapter.notifyDataSetChanged();
			}
		});
	}

}
