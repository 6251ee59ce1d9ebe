/*
 * A SearchAdapter that also works as a SectionIndexer by running an AlphabetIndexer over cursor
 * column 1. The indexer is built lazily and bound again to the adapter's current cursor before
 * each use.
 */
package widget.listview;

import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;

import com.garvitro.aapi.activity.DbProvider;
import com.garvitro.aapi.fragement.SearchAdapter;

public class SearchIndexAdapter extends SearchAdapter implements SectionIndexer {

	/**
	 * A section number is the letter's position in this string: '#' is 0, 'A' is 1, 'C' is 3.
	 */
	private final String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private AlphabetIndexer indexer;

	public SearchIndexAdapter(DbProvider context, int layout, Cursor rs, String[] from, int[] to, SqlParam sqlParam) {
		super(context, layout, rs, from, to, sqlParam);
	}

	@Override
	public int getPositionForSection(int section) {
		// Section 0 ('#') always jumps to the first row. For section 3 ('C'), AlphabetIndexer
		// returns the first row whose column 1 sorts at or after "C", which requires the cursor to
		// be sorted on that column.
		return (section == 0 ? 0 : getIndexer().getPositionForSection(section));
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}

	@Override
	public Object[] getSections() {
		return getIndexer().getSections();
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// Points the indexer at the new cursor, which also clears its cached section positions.
		getIndexer().setCursor(cursor);
	}

	private AlphabetIndexer getIndexer() {
		if (indexer == null) {
			// Created on first use from the current cursor. Every call then calls setCursor again,
			// which also clears the indexer's cache.
			indexer = new AlphabetIndexer(getCursor(), 1, mSections);
		}
		indexer.setCursor(getCursor());
		return indexer;
	}

}
