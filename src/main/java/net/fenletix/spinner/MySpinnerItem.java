package net.fenletix.spinner;

/**
 * An item of SpinnerListAdapter: an id, compared with the selected id, and the text shown.
 */
public class MySpinnerItem {

	private final String id;
	private final String text;

	public MySpinnerItem(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
