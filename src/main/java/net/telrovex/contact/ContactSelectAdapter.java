package net.telrovex.contact;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.List;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.text.ReplaceText;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.telrovex.activity.ContactSelectActivity;
import net.telrovex.activity.ContactSelectActivityModel;
import net.telrovex.setting.SettingManager;
import net.telrovex.theme.ThemeUtils;

/**
 * Shows one card per contact, with each phone number as its own clickable text view in a flexbox.
 */
public final class ContactSelectAdapter extends RecyclerView.Adapter<ContactSelectAdapter.ContactSelectViewHolder>{
	
	private final String className=ContactSelectAdapter.class.getName();
	private List<MyContact> contactList;
	private Context context;
	private LayoutInflater inflater;
	private int textColor;
	public final StringBuilder forSynchronize=new StringBuilder(0);
	
	//------------------------------------------------------------
	
	public ContactSelectAdapter(List<MyContact> contactList,Context context){
		this.contactList=contactList;
		this.context=context;
		this.inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//get the text color
        final TypedValue tv=new TypedValue();
        // The theme is set first so that textColor resolves against the theme it applies.
        ThemeUtils.setTheme(context);
        context.getTheme().resolveAttribute(MyResources.getAttr("textColor", context), tv, true);
        textColor=tv.data;
	}
	
	//------------------------------------------------------------

	public class ContactSelectViewHolder extends RecyclerView.ViewHolder { 
	    
		TextView displayName;
		FlexboxLayout phoneNumbers;
		CardView contactCard;
		MyContact myContact;
		View itemView;
		
		ContactSelectViewHolder(View view){
			super(view);
			itemView=view;
			// Views are looked up by resource name at runtime through MyResources.
			displayName=(TextView)view.findViewById(MyResources.getId("displayName",context));
			phoneNumbers=(FlexboxLayout)view.findViewById(MyResources.getId("phoneNumbers",context));
			contactCard=(CardView)view.findViewById(MyResources.getId("contactCard",context));
		}
		
	}
	
	//------------------------------------------------------------
	
	//creates the view holder for a list item
    public ContactSelectAdapter.ContactSelectViewHolder onCreateViewHolder(ViewGroup parent,int viewType){  
        // attachToRoot is false because RecyclerView adds the item view itself.
        final View view=LayoutInflater.from(parent.getContext()).inflate(MyResources.getLayout("contact_select_item",parent.getContext()),parent,false);
        return new ContactSelectViewHolder(view);  
    }
    
    //------------------------------------------------------------
    
    //executes for each list item
    @Override
    public void onBindViewHolder(ContactSelectAdapter.ContactSelectViewHolder holder,int position){
    	
		// Holders are recycled, so the number views of the previous contact are removed before the
		// loop adds this one's; any error is reported as a notification instead of thrown.
		try{
	    	//get the contact item
	    	final MyContact contact=contactList.get(position);
	    	holder.myContact=contact;
	    	//set the contact display name
	    	holder.displayName.setText(contact.getDisplayName());
	    	//phone numbers
    		holder.phoneNumbers.removeAllViews();
    		//add each phone number
	    	for(int i=0;i<contact.getPhoneNumbers().size();i++){
	    		// Below API 21 there are separate number layouts for black and non-black themes.
	    		if(Build.VERSION.SDK_INT<21){
		    		if(ThemeUtils.isBlack(SettingManager.getInstance().get().getTheme())){
		    			inflater.inflate(MyResources.getLayout("contact_select_phone_number_black_theme",context),holder.phoneNumbers,true);
		    		}else{
		    			inflater.inflate(MyResources.getLayout("contact_select_phone_number_no_black_theme",context),holder.phoneNumbers,true);
		    		}
	    		}else{
	    			inflater.inflate(MyResources.getLayout("contact_select_phone_number",context),holder.phoneNumbers,true);
	    		}
	    		// inflate with attachToRoot true returns the parent, so the new number view is
	    		// taken as its last child.
	    		final TextView phoneNumber=(TextView)holder.phoneNumbers.getChildAt(holder.phoneNumbers.getChildCount()-1);
	    		phoneNumber.setText(contact.getPhoneNumbers().get(i).getNumber());
	    		//a click adds the phone number
        		phoneNumber.setOnClickListener(new View.OnClickListener(){
        			public void onClick(View view){
        				// The number is read from the clicked view's text, so it is exactly the
        				// number that is displayed.
        				addPhoneNumber(((TextView)view).getText().toString(),false);
        			}
        		});
        		//a long click adds the phone number and shows a confirmation toast
        		phoneNumber.setOnLongClickListener(new View.OnLongClickListener(){
        			public boolean onLongClick(View view){
        				addPhoneNumber(((TextView)view).getText().toString(),true);
        				// Returning true consumes the long click, so onClick does not also fire.
        				return true;
        			}
        		});
	    	}
			// Below API 21 the card's top margin is zeroed.
			if(Build.VERSION.SDK_INT<21)
				((RecyclerView.LayoutParams)holder.contactCard.getLayoutParams()).topMargin=0;
    	}catch (final Throwable e){
      		MyLog.notification(className,"onBindViewHolder",context,e);
    	}
    }
    
    //------------------------------------------------------------
    
    //passes the selected phone number to the contact selection model
    private void addPhoneNumber(String phoneNumber,boolean isLongClick){
		// The activity is reached through ActivityBroker's third slot; if it or its model is
		// missing, the selection is dropped without notice.
		final ContactSelectActivity activity=(ContactSelectActivity)ActivityBroker.getInstance().getActivityThird();
		if(activity!=null){
			final ContactSelectActivityModel contactSelectActivityModel=activity.getContactSelectActivityModel();
			if(contactSelectActivityModel!=null){
				contactSelectActivityModel.setSelectedPhoneNumber(phoneNumber,isLongClick);
				if(isLongClick)
					MyInfo.showToast(ReplaceText.replace(MyResources.getString("contact_number_added",context),"$1",phoneNumber),context);
			}
		}
    }
	
    //------------------------------------------------------------
    
	//returns the contacts count
	@Override
	public int getItemCount(){
		return contactList.size();
	}
	
    //------------------------------------------------------------
	
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView){
	    // Only delegates to the superclass.
	    super.onAttachedToRecyclerView(recyclerView);
	}
	
    //------------------------------------------------------------
	
}
