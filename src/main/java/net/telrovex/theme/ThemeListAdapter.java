/*
 * Adapts a list of MyTheme objects for a selection widget, showing each theme's primary color as a
 * swatch and its id, with underscores turned into spaces, as the label. getView fills the
 * collapsed item and reuses convertView when one is given. getDropDownView inflates a fresh row
 * every time and tints the row whose id equals selectedTheme. Both read the theme at the given
 * position from the same list handed to ArrayAdapter, so position indexes that list.
 */
package net.telrovex.theme;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.fenletix.text.ReplaceText;
import net.fenletix.various.MyResources;

public final class ThemeListAdapter extends ArrayAdapter<MyTheme> {

    private final String className = ThemeListAdapter.class.getName();
    private List<MyTheme> themes;
    private Activity activity;
    private String selectedTheme;
    private LayoutInflater inflater;

    /**
     * selectedTheme must be non-null, because getDropDownView calls equals on it for every row.
     */
    public ThemeListAdapter(List<MyTheme> themes, int textViewResourceId, String selectedTheme, Activity activity) {
        super(activity, textViewResourceId, themes);
        this.activity = activity;
        this.themes = themes;
        this.selectedTheme = selectedTheme;
        this.inflater = this.activity.getLayoutInflater();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MyTheme theme = themes.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(MyResources.getLayout("theme_setting_item_selected", activity), parent, false);
        }

        // getPrimaryColor must return a string that Color.parseColor accepts, such as #RRGGBB, or
        // this throws IllegalArgumentException.
        convertView.findViewById(MyResources.getId("colorView", convertView.getContext())).setBackgroundColor((Color.parseColor(theme.getPrimaryColor())));
        TextView textView = (TextView) convertView.findViewById(MyResources.getId("colorName", convertView.getContext()));
        // Example: the id Deep_Purple is shown as Deep Purple.
        textView.setText(ReplaceText.replace(theme.getId(), "_", " "));
        return convertView;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        MyTheme theme = themes.get(position);
        // Always inflates a new row instead of reusing convertView, because the tint below is only
        // ever set and never cleared, so a recycled row could keep the selected background.
        convertView = inflater.inflate(MyResources.getLayout("theme_setting_item", activity), parent, false);
        ViewGroup container = (ViewGroup) convertView.findViewById(MyResources.getId("container", convertView.getContext()));
        if(selectedTheme.equals(theme.getId())) {
            // Turns #RRGGBB into #50RRGGBB, an eight-digit color that Color.parseColor reads as
            // alpha then RGB, so the selected row gets a see-through tint of its own swatch color.
            container.setBackgroundColor((Color.parseColor(ReplaceText.replace(theme.getPrimaryColor(), "#", "#50"))));
        }
        convertView.findViewById(MyResources.getId("colorView", convertView.getContext())).setBackgroundColor((Color.parseColor(theme.getPrimaryColor())));
        TextView textView = (TextView) convertView.findViewById(MyResources.getId("colorName", convertView.getContext()));
        textView.setText(ReplaceText.replace(theme.getId(),"_", " "));
        return convertView;
    }
}
