/*
 * Binds a list of messages to a RecyclerView, using each message's type as its view type so that
 * sent messages (My) and all others inflate different layouts. The selected message ids live in
 * selectedSMS, guarded by the public forSynchronize lock. A long click starts a selection and
 * later clicks toggle items; each toggle recolors the row and, when the current DeviceActivity's
 * SMSModel is available, tells it to show or hide its contextual icons. With nothing selected,
 * tapping the status area of a received message whose address is a phone number opens the SMS
 * editor addressed to that sender.
 */
package net.telrovex.sms;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.text.ReplaceText;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.SMSModel;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;

public final class SMSAdapter extends RecyclerView.Adapter<SMSAdapter.SMSViewHolder> {

    private final String className=SMSAdapter.class.getName();
    private List<MySMS> smsList;
    private Context context;

    /**
     * Dates are formatted in English, and onBindViewHolder then removes the current year, so
     * messages from this year show without a year while older ones keep theirs.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E d MMM yyyy HH:mm:ss", Locale.ENGLISH);
    private int backgroundListMy;
    private int backgroundListOther;
    private int backgroundSelected;
    private int backgroundOther;
    private int backgroundMy;
    /**
     * Used as an ordered set of selected ids: the values put here are empty strings, and insertion
     * order makes getSelectedSMSId return ids in the order they were picked.
     */
    private LinkedHashMap<String,String> selectedSMS=new LinkedHashMap<>();
    /**
     * Public lock object, so code outside the adapter can guard the selection with the same
     * monitor.
     */
    public final StringBuilder forSynchronize = new StringBuilder(0);
    private String currentYear;

    public SMSAdapter(List<MySMS> smsList, Context context) {
        this.smsList = smsList;
        this.context=context;
        // Built with a leading space, so removing it from a formatted date also drops the space
        // before the year.
        currentYear=" "+Integer.toString(GregorianCalendar.getInstance().get(GregorianCalendar.YEAR));

        TypedValue typedValue=new TypedValue();
        // The theme is applied before resolving so that the five colors match the active theme;
        // one TypedValue is reused, and its data field is read right after each resolve.
        ThemeUtils.setTheme(context);
        context.getTheme().resolveAttribute(MyResources.getAttr("messageListBG",context), typedValue, true);
        backgroundListMy=typedValue.data;
        context.getTheme().resolveAttribute(MyResources.getAttr("messageListBG",context), typedValue, true);
        backgroundListOther=typedValue.data;
        context.getTheme().resolveAttribute(MyResources.getAttr("messageListSelectedBG",context), typedValue, true);
        backgroundSelected=typedValue.data;
        context.getTheme().resolveAttribute(MyResources.getAttr("messageOtherBG",context), typedValue, true);
        backgroundOther=typedValue.data;
        context.getTheme().resolveAttribute(MyResources.getAttr("messageMyBG",context), typedValue, true);
        backgroundMy=typedValue.data;

    }

    public void resetSelectedSMS(){
        synchronized (forSynchronize) {
            try{
                selectedSMS.clear();
                // Rebinding every row removes the selected highlight, because onBindViewHolder
                // recolors each row from the now-empty map.
                notifyDataSetChanged();
            }catch(Throwable e){
                MyLog.e(className,"resetSelectedSMS",e);
            }
        }
    }

    public List<String> getSelectedSMSId() {
        // Returns a copy made under the lock, so callers can iterate it without holding
        // forSynchronize.
        List<String> selectedSMSId=new ArrayList<>();
        synchronized (forSynchronize) {
            for(String id:selectedSMS.keySet()){
                selectedSMSId.add(id);
            }
        }
        return selectedSMSId;
    }

    /**
     * Hands out the live map, not a copy.
     */
    public LinkedHashMap<String,String> getSelectedSMS(){
        return selectedSMS;
    }

    @Override
    public int getItemCount() {
        return smsList.size();
    }

    @Override
    public SMSAdapter.SMSViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // viewType is the message type returned by getItemViewType; only My uses sms_item_my, and
        // any other value gets the received-message layout.
        if(viewType== Constants.SMSTypes.My.get()) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(MyResources.getLayout("sms_item_my",parent.getContext()), parent, false);
        }else{
            itemView = LayoutInflater.from(parent.getContext()).inflate(MyResources.getLayout("sms_item_other",parent.getContext()), parent, false);
        }
        return new SMSViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SMSAdapter.SMSViewHolder viewHolder, final int position) {
        try {
            MySMS mySMS =smsList.get(position);
            // Kept on the holder because the click handlers read the bound message from it.
            viewHolder.mySMS=mySMS;
            if(!Miscellaneous.isEmpty(mySMS.getSubject())){
                // A non-empty subject is shown as its own line above the body.
                viewHolder.smsText.setText(mySMS.getSubject()+"\n"+mySMS.getBody());
            }else{
                viewHolder.smsText.setText(mySMS.getBody());
            }
            viewHolder.footerContactText.setText(mySMS.getFooterContactText());

            String text=simpleDateFormat.format(mySMS.getDate());
            text= ReplaceText.replace(text,currentYear,"");
            viewHolder.smsTime.setText(text);
            // Hidden first because holders are recycled and may still show the icon from a
            // previous message.
            if(viewHolder.smsReply!=null) {
                viewHolder.smsReply.setVisibility(View.GONE);
            }
            // Reply is offered only for received messages whose address passes
            // Utils.isPhoneNumber.
            if(mySMS.getType() ==Constants.SMSTypes.Other.get() && Utils.isPhoneNumber(mySMS.getAddress())){
                viewHolder.smsReply.setVisibility(View.VISIBLE);
            }
            synchronized (forSynchronize) {
                // Unselected rows get the list color for their type plus a bubble color; selected
                // rows change only the two outer containers.
                if (selectedSMS.get(mySMS.getId()) == null) {
                    if (mySMS.getType() ==Constants.SMSTypes.My.get()) {
                        viewHolder.smsContainer.setBackgroundColor(backgroundListMy);
                        viewHolder.smsContainerExt.setBackgroundColor(backgroundListMy);
                        viewHolder.smsContainerLayout.setBackgroundColor(backgroundMy);
                    } else {
                        viewHolder.smsContainer.setBackgroundColor(backgroundListOther);
                        viewHolder.smsContainerExt.setBackgroundColor(backgroundListOther);
                        viewHolder.smsContainerLayout.setBackgroundColor(backgroundOther);
                    }
                } else {
                    viewHolder.smsContainer.setBackgroundColor(backgroundSelected);
                    viewHolder.smsContainerExt.setBackgroundColor(backgroundSelected);
                }
            }

        } catch (Throwable e) {
            // Binding errors are reported through MyLog.notification with the adapter's context
            // instead of propagating to the RecyclerView.
            MyLog.notification(className,"onBindViewHolder", context, e);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the type itself makes the message type values the view type values that
        // onCreateViewHolder compares against.
        return smsList.get(position).getType();
    }

    /**
     * Non-static so its handlers can reach the adapter's context, selection map and colors; view
     * ids are resolved by name through MyResources.
     */
    public class SMSViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView smsText;
        TextView footerContactText;
        TextView smsTime;
        View smsStatusContainer;
        ImageView smsReply;
        ViewGroup smsContainer;
        ViewGroup smsContainerExt;
        ViewGroup smsContainerLayout;
        MySMS mySMS;

        SMSViewHolder(final View itemView) {
            super(itemView);
            this.itemView = itemView;
            smsText = itemView.findViewById(MyResources.getId("smsText", context));
            footerContactText = itemView.findViewById(MyResources.getId("footerContactText", context));
            smsTime = itemView.findViewById(MyResources.getId("smsTime", context));
            smsReply = itemView.findViewById(MyResources.getId("smsReply", context));
            smsStatusContainer = itemView.findViewById(MyResources.getId("smsStatusContainer", context));
            smsContainer = itemView.findViewById(MyResources.getId("smsContainer", context));
            smsContainerExt = itemView.findViewById(MyResources.getId("smsContainerExt", context));
            smsContainerLayout=itemView.findViewById(MyResources.getId("smsContainerLayout", context));

            final SMSViewHolder smsViewHolder=this;

            smsStatusContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While a selection exists, this tap toggles the item; otherwise, if the reply
                    // icon is showing, it opens the editor in the current DeviceActivity's SMS
                    // model with the sender's address.
                    if(selectedSMS.size()>0) {
                        smsSelection(smsViewHolder,false);
                    }else{
                        if(smsReply!=null && smsReply.getVisibility()==View.VISIBLE) {
                            DeviceActivity currentDeviceActivity = (DeviceActivity) ActivityBroker.getInstance().getActivitySecond();
                            if (currentDeviceActivity != null) {
                                SMSModel smsModel = currentDeviceActivity.getDeviceActivityModel().getDeviceActivityFragmentSMS().getSMSModel();
                                if (smsModel != null) {
                                    smsModel.showSMSEditorContainer();
                                    smsModel.setPhoneNumber(mySMS.getAddress(), false);
                                }
                            }
                        }
                    }
                }
            });

            // A long press on either the status area or the whole row forces selection mode,
            // adding or removing this item.
            smsStatusContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    smsSelection(smsViewHolder,true);
                    return true;
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    smsSelection(smsViewHolder,true);
                    return true;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A plain tap passes false, so it changes nothing unless a selection is
                    // already active.
                    smsSelection(smsViewHolder,false);
                }
            });


        }

        private void smsSelection(SMSViewHolder smsViewHolder,boolean longClick){
            synchronized (forSynchronize) {
                // Toggles this message's id: adding it paints the selected color, and removing it
                // restores the list color for the message's type.
                if(longClick || selectedSMS.size()>0) {
                    if (selectedSMS.get(mySMS.getId()) == null) {
                        synchronized (forSynchronize) {
                            selectedSMS.put(mySMS.getId(), "");
                            smsViewHolder.smsContainer.setBackgroundColor(backgroundSelected);
                            smsViewHolder.smsContainerExt.setBackgroundColor(backgroundSelected);
                        }
                    }else{
                        synchronized (forSynchronize) {
                            selectedSMS.remove(mySMS.getId());
                            if (smsViewHolder.mySMS.getType() == Constants.SMSTypes.My.get()) {
                                smsViewHolder.smsContainer.setBackgroundColor(backgroundListMy);
                                smsViewHolder.smsContainerExt.setBackgroundColor(backgroundListMy);
                            } else {
                                smsViewHolder.smsContainer.setBackgroundColor(backgroundListOther);
                                smsViewHolder.smsContainerExt.setBackgroundColor(backgroundListOther);
                            }
                        }
                    }
                    // The icons follow the count after the toggle: a first long press takes the
                    // size from 0 to 1 and shows them, and tapping the same row again takes it
                    // back to 0 and hides them.
                    DeviceActivity currentDeviceActivity =(DeviceActivity) ActivityBroker.getInstance().getActivitySecond();
                    if(currentDeviceActivity!=null) {
                        SMSModel smsModel=currentDeviceActivity.getDeviceActivityModel().getDeviceActivityFragmentSMS().getSMSModel();
                        if(smsModel!=null) {
                            if (selectedSMS.keySet().size() == 0) {
                                smsModel.hideContextualIcons();
                            } else {
                                smsModel.showContextualIcons();
                            }
                        }
                    }
                }
            }
        }

    }

}
