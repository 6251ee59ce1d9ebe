package widget.listview;

/**
 * The letters of the index strip: "#" for anything before A, then A to Z.
 */
public class SideSelector {

	public static final String[] ALPHABETS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private SideSelector() {
	}
}
