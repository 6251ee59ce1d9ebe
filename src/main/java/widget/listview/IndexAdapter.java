package widget.listview;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.util.List;
import java.util.Locale;

/**
 * An ArrayAdapter indexed by the first letter of each item's text, over SideSelector.ALPHABETS.
 * The items must be sorted by that text.
 */
public class IndexAdapter<T> extends ArrayAdapter<T> implements SectionIndexer {

	public IndexAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	private String firstLetter(int position) {
		String text = String.valueOf(getItem(position)).trim();
		return text.length() == 0 ? "" : text.substring(0, 1).toUpperCase(Locale.US);
	}

	@Override
	public Object[] getSections() {
		return SideSelector.ALPHABETS;
	}

	/**
	 * The first item at or after the section's letter; "#" is the top.
	 */
	@Override
	public int getPositionForSection(int section) {
		if (section <= 0)
			return 0;
		String letter = SideSelector.ALPHABETS[Math.min(section, SideSelector.ALPHABETS.length - 1)];
		for (int i = 0; i < getCount(); i++) {
			if (firstLetter(i).compareTo(letter) >= 0)
				return i;
		}
		return Math.max(getCount() - 1, 0);
	}

	@Override
	public int getSectionForPosition(int position) {
		String letter = firstLetter(position);
		for (int i = SideSelector.ALPHABETS.length - 1; i > 0; i--) {
			if (letter.equals(SideSelector.ALPHABETS[i]))
				return i;
		}
		return 0;
	}
}
