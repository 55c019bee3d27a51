package com.pellatia.playerui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.pellatia.library.AudioService;
import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.wp.R;

import java.util.ArrayList;

/**
 * Bookmarks of one track ("track_id"). Mode 0 ("bm_mode") loads: a tap returns 1000 with the
 * bookmark's name as "BookmarkName". Mode 1 removes: rows get check boxes, row 0 checks all, and
 * the button removes the checked bookmarks (BookmarkDeleteClickListener). No bookmarks gives 1001.
 */
public class BookmarkUI extends ListActivity {
	/**
	 * The two lists are parallel: entry i of each belongs to row i.
	 */
	static ArrayList<Boolean> checkedItems;
	static ArrayList<String> bookmarkPaths;
	static int editMode;
	static CCommandFramework commandFramework;
	int audioId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favadd_main);
		commandFramework = AudioService.initFramework(this);
		Intent intent = getIntent();
		audioId = intent.getIntExtra("track_id", -1);
		editMode = intent.getIntExtra("bm_mode", 0);

		checkedItems = new ArrayList<Boolean>();
		bookmarkPaths = new ArrayList<String>();
		String[] names = commandFramework.Pellatia_Command_GetAudioBookmarks(audioId, new int[1]);
		// Without bookmarks the screen closes at once with 1001.
		if (names == null || names.length == 0) {
			setResult(1001);
			finish();
			return;
		}
		// In remove mode row 0 is the "check all" row, so bookmark i sits at row i + 1.
		if (editMode == 1) {
			bookmarkPaths.add("Check All");
			checkedItems.add(false);
		}
		for (String name : names) {
			bookmarkPaths.add(name);
			checkedItems.add(false);
		}

		Button button = (Button) findViewById(R.id.favadd_main_add);
		if (editMode == 1) {
			button.setText("Remove");
			button.setOnClickListener(new BookmarkDeleteClickListener(this));
			// This replaces ListActivity's own item listener, so onListItemClick never runs in
			// remove mode.
			getListView().setOnItemClickListener(new BookmarkItemClickListener(this));
		} else {
			button.setVisibility(View.GONE);
		}
		// Rows keep taking clicks even though they hold check boxes.
		getListView().setItemsCanFocus(false);
		setListAdapter(new BookmarkAdapter(this, CTrackInfo.getAlbumArtThumbnail(this)));
	}

	/** Load mode: returns the tapped bookmark to the player. */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		// In load mode there is no check-all row, so position is the bookmark's index.
		intent.putExtra("BookmarkName", bookmarkPaths.get(position));
		setResult(1000, intent);
		finish();
	}

	/** Remove mode: row 0 is checked exactly when every bookmark row is checked. */
	final void refresh() {
		boolean allChecked = true;
		// The loop starts at 1 to skip the check-all row. Row 0 exists only in remove mode, which
		// is the only mode that calls this.
		for (int i = 1; i < checkedItems.size(); i++) {
			if (!checkedItems.get(i)) {
				allChecked = false;
			}
		}
		checkedItems.set(0, allChecked);
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}
}
