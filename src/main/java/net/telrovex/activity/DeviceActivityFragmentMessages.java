/*
 * Shows the message screen for the device held by the hosting DeviceActivity's model. When the
 * view is made, the fragment registers itself with that model. Setting up the MessageModel and its
 * four buttons happens later on the UI thread, after a short pause on a background thread. Button
 * clicks are routed by view name to the model, and detaching removes the model from
 * MessageManager's observers.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fenletix.various.MyResources;
import net.telrovex.device.Device;
import net.telrovex.message.MessageManager;

public final class DeviceActivityFragmentMessages extends MyFragment {
	private final String className = getClass().getName();
	private Device device;
	private MessageModel messageModel;
	
	public DeviceActivityFragmentMessages() {
		super();
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Assumes the host is a DeviceActivity whose model is already set; this cast and getDevice
		// call run outside the try below, so a different host or a null model throws here.
		device = ((DeviceActivity)getActivity()).getDeviceActivityModel().getDevice();
		View view = inflater.inflate(MyResources.getLayout("messages", getActivity()), container, false);
		try {
			// Registering lets the activity model reach this fragment; any failure is swallowed so
			// the view is still returned.
			DeviceActivityModel deviceActivityModel = ((DeviceActivity)getActivity()).getDeviceActivityModel();
			if(deviceActivityModel != null)
				deviceActivityModel.setDeviceActivityFragmentMessages(this);
		} catch(Throwable t1) {}
		return(view);
	}
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		new Thread(
		      new Runnable() {
		          public void run() {
		    		    try {
		    		    	// Waits about 200 ms off the UI thread before setup; an interrupted
		    		    	// sleep is ignored and setup goes on.
		    		    	Thread.sleep(200);
		                } catch(Throwable t1) {}
		                
	    				final Activity activity = getActivity();
	    				// The fragment may be detached during the pause, so a null activity here,
	    				// or again on the UI thread, ends setup without creating the model.
	    				if(activity == null)
	    					return;
	    				activity.runOnUiThread(
	    		          new Runnable() {
	    					  	@Override
	    		                public void run() {	    		                	
	    		                	if(getActivity() == null)
	    		                		return;
	    		                	// Until this runs, messageModel stays null and getMessageModel
	    		                	// returns null.
	    		                	messageModel = new MessageModel(getActivity());
	    		                	messageModel.init(device.getId()); 
	    		                	messageModel.setSelectedDevice(device.getId());
	    		                	
	    		            		// Buttons are found through the activity rather than the
	    		            		// inflated view, so the lookup covers the whole window.
	    		            		View view = getActivity().findViewById(MyResources.getId("messageSend", getActivity()));
	    		            		setOnButtonClick(view);
	    		            		view = getActivity().findViewById(MyResources.getId("shareMessageButton", getActivity()));
	    		            		setOnButtonClick(view);
	    		            		view = getActivity().findViewById(MyResources.getId("copyMessageButton", getActivity()));
	    		            		setOnButtonClick(view);
	    		            		view = getActivity().findViewById(MyResources.getId("deleteMessageButton", getActivity()));
	    		            		setOnButtonClick(view);				    	
	    		                	
	    		                }});	                
		          }
				}).start();				        
    }
	
	@Override
	protected void buttonClick(View view, String viewName) { 
		if(view == null)
			view = getActivity().findViewById(MyResources.getId(viewName, getActivity()));
        // Dispatch compares the view name string; any name other than these four does nothing.
        if("messageSend".equals(viewName)) {
			messageModel.send(true);
		} else if("deleteMessageButton".equals(viewName)) {
			messageModel.deleteMessage();
		} else if("copyMessageButton".equals(viewName)) {
			messageModel.copy();
		} else if("shareMessageButton".equals(viewName)) {
			messageModel.share();		
		}
	}	
	
	public MessageModel getMessageModel() {
		return(messageModel);
	}
	
	@Override
	public void onDetach() {
		try {
			// Removes the model from the shared MessageManager's observers; any error here is
			// swallowed so super.onDetach still runs.
			MessageManager.getInstance().deleteObserver(messageModel);
		} catch(Throwable t) {}		
		super.onDetach();
	}
}
