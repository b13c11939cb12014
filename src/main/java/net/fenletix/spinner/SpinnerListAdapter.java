/*
 * Adapts a list of MySpinnerItem to a spinner, showing each item's text. The closed spinner reuses
 * convertView and inflates the "spinner_item_selected" layout, while each drop-down row inflates
 * "spinner_item" afresh and gets the theme's accent colour when its id equals the selectedId
 * passed at construction. Layouts, view ids and the accent attribute are all resolved by name
 * through MyResources.
 */
package net.fenletix.spinner;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.fenletix.various.MyResources;

public final class SpinnerListAdapter extends ArrayAdapter<MySpinnerItem> {

	private final String className = SpinnerListAdapter.class.getName();
	private Activity activity;

	private LayoutInflater inflater;
	private List<MySpinnerItem> items;
	private String selectedId;
	private int colorAccent;

	public SpinnerListAdapter(List<MySpinnerItem> items, String selectedId,
	                          int viewId, Activity activity) {

		super(activity, viewId, items);

		this.activity = activity;

		this.items = items;
		this.selectedId = selectedId;
		inflater = activity.getLayoutInflater();

		TypedValue typedValue = new TypedValue();

		// Resolves the theme's accent colour once here so every drop-down row can reuse the colour
		// value.
		activity.getTheme().resolveAttribute(MyResources.getAttr("colorAccent", activity), typedValue, true);
		colorAccent = typedValue.data;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MySpinnerItem item = items.get(position);

		if (convertView == null) {
			convertView = inflater.inflate(MyResources.getLayout("spinner_item_selected", activity), parent, false);
		}

		((TextView)convertView.findViewById(MyResources.getId("text", convertView.getContext()))).setText(item.getText());

		return convertView;

	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		MySpinnerItem fontItem = items.get(position);

		// Ignores convertView: the accent background is set but never cleared, so a recycled row
		// could keep the highlight of another item.
		View view = inflater.inflate(MyResources.getLayout("spinner_item", activity), parent, false);

		ViewGroup mainContainer = (ViewGroup)view.findViewById(MyResources.getId("container", view.getContext()));

		// selectedId is fixed when the adapter is built, so a later selection does not move the
		// highlight until a new adapter is made.
		if (selectedId.equals(fontItem.getId())) {
			mainContainer.setBackgroundColor(colorAccent);
		}

		((TextView)view.findViewById(MyResources.getId("text", view.getContext()))).setText(fontItem.getText());

		return view;
	}

}
