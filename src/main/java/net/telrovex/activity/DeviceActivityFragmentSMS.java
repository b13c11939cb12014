/*
 * Shows the SMS screen for the device of the hosting DeviceActivity. Like the message fragment, it
 * registers itself with the activity model when its view is made. Unlike it, it builds and
 * initialises its SMSModel and wires the send, contact search, copy and delete buttons straight
 * away in onViewCreated. Clicks are routed by view name, and contact search opens
 * ContactSelectActivity with the device id.
 */
package net.telrovex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fenletix.various.MyResources;
import net.telrovex.device.Device;

public final class DeviceActivityFragmentSMS extends MyFragment {
	private final String className = getClass().getName();
	private Device device;
	private SMSModel smsModel;
	
	public DeviceActivityFragmentSMS() {
		super();
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		device = ((DeviceActivity)getActivity()).getDeviceActivityModel().getDevice();
		View view = inflater.inflate(MyResources.getLayout("activity_device_fragment_sms", getActivity()), container, false);
		try {
			DeviceActivityModel deviceActivityModel = ((DeviceActivity)getActivity()).getDeviceActivityModel();
			if(deviceActivityModel != null)
				deviceActivityModel.setDeviceActivityFragmentSMS(this);
		} catch(Throwable t1) {}
		return(view);
	}
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        // device was set in onCreateView, which runs before this, so the model gets the same
        // device the view was built for.
        smsModel = new SMSModel(device, (DeviceActivity)getActivity());
		smsModel.init(); 
 
		// Buttons are looked up on the activity window; their resource names must match the
		// strings tested in buttonClick.
		setOnButtonClick(getActivity().findViewById(MyResources.getId("smsSend", getActivity())));
		setOnButtonClick(getActivity().findViewById(MyResources.getId("searchContact", getActivity())));
		setOnButtonClick(getActivity().findViewById(MyResources.getId("copySMSButton", getActivity())));
		setOnButtonClick(getActivity().findViewById(MyResources.getId("deleteSMSButton", getActivity())));				    	
	}
	
	@Override
	protected void buttonClick(View view, String viewName) { 
		if(view == null)
			view = getActivity().findViewById(MyResources.getId(viewName, getActivity()));
        if("smsSend".equals(viewName)) {
			smsModel.send(true); 
		} else if("searchContact".equals(viewName)) {
			// Clears any SMS selection and its contextual icons before opening contact selection,
			// which receives the device id under the key deviceId.
			smsModel.resetSelectedSMS();
			smsModel.hideContextualIcons();
			Intent intent = new Intent(getActivity(), ContactSelectActivity.class);
			intent.putExtra("deviceId", device.getId());
			getActivity().startActivity(intent);
		} else if("deleteSMSButton".equals(viewName)) {
			smsModel.delete();
		} else if("copySMSButton".equals(viewName)) {
			smsModel.copy();		
		}
	}	
	
	public SMSModel getSMSModel() {
		return(smsModel);
	}
}
