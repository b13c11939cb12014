/*
 * Adapts a list of MyTheme entries for a spinner-style widget. The collapsed view shows a colour
 * swatch and a readable name. Each drop-down row shows the same two things, and the row whose
 * theme id equals selectedTheme also gets a translucent tint of its primary colour. Layouts and
 * view ids are looked up by name through MyResources each time a row is bound.
 */
package net.fenletix.theme;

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
import net.telrovex.theme.MyTheme;

public final class ThemeListAdapter extends ArrayAdapter<MyTheme> {

    private final String className = ThemeListAdapter.class.getName();
    private Activity activity;
    private List<MyTheme> themes;
    private String selectedTheme;
    private LayoutInflater inflater;

    public ThemeListAdapter(List<MyTheme> themes,
                            String selectedTheme,
                            int layoutItemResId,
                            Activity activity) {

        super(activity, layoutItemResId, themes);

        this.activity = activity;
        this.themes = themes;
        this.selectedTheme = selectedTheme;

        inflater = activity.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // themes is the same list handed to super, so position indexes match what the base adapter
        // counts and returns.
        MyTheme theme = themes.get(position);

        // A recycled convertView is reused as is, so the swatch and label below are rebound on
        // every call, not only on inflation.
        if (convertView == null) {
            convertView = inflater.inflate(
                    MyResources.getLayout("theme_setting_item_selected", activity),
                    parent,
                    false);
        }
        // Color.parseColor throws IllegalArgumentException if the theme's primary colour string
        // cannot be parsed.
        convertView
                .findViewById(MyResources.getId("colorView", convertView.getContext()))
                .setBackgroundColor(
                        Color.parseColor(theme.getPrimaryColor())
                );
        ((TextView)convertView
                .findViewById(MyResources.getId("colorName", convertView.getContext()))
        ).setText(
                ReplaceText.replace(theme.getId(), "_", " ")
        );

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        MyTheme theme = themes.get(position);

        // Rows are always inflated fresh here. Reusing convertView would carry the highlight over
        // to other rows, because the tint below is only ever set, never cleared.
        View view = inflater.inflate(
                MyResources.getLayout("theme_setting_item", activity),
                parent,
                false);

        ViewGroup container = (ViewGroup) view
                .findViewById(MyResources.getId("container", view.getContext()));
        // selectedTheme must be non-null, or this comparison throws.
        if (selectedTheme.equals(theme.getId())) {
            // Adding "50" after "#" turns "#RRGGBB" into "#50RRGGBB", an ARGB colour with alpha
            // 0x50, which is about 31% opacity.
            container.setBackgroundColor(
                    Color.parseColor(
                            ReplaceText.replace(theme.getPrimaryColor(),"#","#50")
                    )
            );
        }
        view
                .findViewById(MyResources.getId("colorView",view.getContext()))
                .setBackgroundColor(
                        Color.parseColor(theme.getPrimaryColor())
                );
        ((TextView)view
                .findViewById(MyResources.getId("colorName",view.getContext()))
        ).setText(
                ReplaceText.replace(theme.getId(), "_", " ")
        );

        return view;
    }

}
