/*
 * Spinner-style adapter that shows contacts by display name. The collapsed view reuses
 * convertView, while each drop-down row is inflated fresh and tinted with the theme's selected-row
 * color when its position equals selectedIndex. Callers keep the highlight in step by calling
 * setSelectedIndex.
 */
package net.telrovex.sms;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;

import net.fenletix.various.MyResources;
import net.telrovex.contact.MyContact;
import net.telrovex.theme.ThemeUtils;

public final class SMSFilterAdapter extends ArrayAdapter<MyContact> {

    private final String className=SMSFilterAdapter.class.getName();
    private List<MyContact> contacts;
    private Activity activity;
    private LayoutInflater inflater;
    private LinkedHashMap<String,String> selectedSMS=new LinkedHashMap<>();
    public final StringBuilder forSynchronize = new StringBuilder(0);
    /**
     * Starts at 0, so the first row is highlighted until setSelectedIndex is called.
     */
    private int selectedIndex=0;
    private int messageListSelectedBG;

    public SMSFilterAdapter(List<MyContact> contacts, int textViewResourceId,Activity activity) {
        super(activity, textViewResourceId, contacts);
        this.contacts = contacts;
        this.activity=activity;
        inflater=activity.getLayoutInflater();
        TypedValue typedValue=new TypedValue();
        // The theme is applied before resolving messageListSelectedBG so that the color matches
        // the current theme.
        ThemeUtils.setTheme(activity);
        activity.getTheme().resolveAttribute(MyResources.getAttr("messageListSelectedBG",activity), typedValue, true);
        messageListSelectedBG=typedValue.data;
    }

    public void setSelectedIndex(int position){
        selectedIndex=position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates only when the framework passes no recycled view; the name text is rebound on
        // every call.
        if(view==null) {
            view = inflater.inflate(MyResources.getLayout("sms_filter_item", activity), parent, false);
        }
        MyContact contact =contacts.get(position);
        ((TextView)view.findViewById(MyResources.getId("contactName",view.getContext()))).setText(contact.getDisplayName());
        return view;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        // Inflating a new row every time means no background from an earlier selected position can
        // carry over, since only the matching row is colored.
        View view=inflater.inflate(MyResources.getLayout("sms_filter_list_item", activity), parent, false);
        MyContact contact = contacts.get(position);
        if(position==selectedIndex) {
            ViewGroup container=view.findViewById(MyResources.getId("container",view.getContext()));
            container.setBackgroundColor(messageListSelectedBG);
        }
        ((TextView)view.findViewById(MyResources.getId("contactName",view.getContext()))).setText(contact.getDisplayName());
        return view;
    }

}
