/*
 * Callback that is handed the selected index label as a string.
 */
package widget.listview;

public interface OnIndexChangeListner {

	void onIndexChange(String index);

}
