/*
 * Finds devices on the local network by sending a ping message across the subnet from a background
 * thread. setContext must be called first, because start blocks until it has run. start launches a
 * thread only while no search is running and ServerManager reports it is listening. The thread
 * waits for a connection and derives the subnet prefix from the device's IP. For two counted
 * rounds it then pings authorized devices at their internal IPs, the configured ping address and
 * every other host from .1 to .254, sleeping 30 seconds after each round.
 */
package net.telrovex.network;

import android.content.Context;

import java.util.List;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.telrovex.autostart.Startup;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Utils;
import net.telrovex.xml.PingStealthXML;
import net.telrovex.xml.PingXML;

public final class ScanNetworkManager implements Runnable{
	private static final ScanNetworkManager instance = new ScanNetworkManager();
	private String className;
	private Context context;
	private final int maxLoops = 2;//how many times to broadcast the discovery message
	private final int sleepBeforeLoop = 30000;//sleeping this millis after each discovery loop

	/**
	 * Set once by setContext; volatile so that the thread polling in waitInit sees the change.
	 */
	private volatile boolean isInit = false;
	private final StringBuilder forSynchronize = new StringBuilder();

	private ScanNetworkManager(){
		className = ScanNetworkManager.class.getName();
	}

	public static ScanNetworkManager getInstance(){
		return(instance);
	}

	/**
	 * Polls every 10 ms with no timeout until setContext has run; interruptions are ignored.
	 */
	private void waitInit(){
		while(!isInit){
			try{
				Thread.sleep(10);
			}
			catch(Throwable e){
			}
		}
	}

	/**
	 * Checked twice, the second time under the lock, so the first context is kept and later calls
	 * are ignored.
	 */
	public void setContext(Context context){
		if(!isInit){
			synchronized(forSynchronize){
				if(!isInit){
					this.context=context;
					isInit = true;
				}
			}
		}
	}

	/**
	 * Set under the lock in start and cleared by run on every exit path, so calling start again
	 * while a search is running does nothing.
	 */
	private boolean isSearching = false;
	public void start(){
		waitInit();
		synchronized(forSynchronize){
			if(!isSearching && ServerManager.getInstance().isListening()){
				try{
					isSearching = true;
					Thread thread = new Thread(this);
					thread.start();
				}
				catch(Throwable e){
					MyLog.e(className, "start", e);
				}
			}
		}
	}

	public void run(){
		try{
			//wait for an available network
			int loop = 0;
			while(!Utils.isConnected(context)){
				Thread.sleep(15000);
				loop++;
				if(loop>1){
					isSearching = false;
					return;
				}
			}
			//obtain my IP
			String ip = NetworkUtils.getLocalWiFiIpAddress(context);
			// The fallback address is kept only if it starts with 192.168. Anything else becomes
			// null, which makes baseIp empty and ends the search.
			if(Miscellaneous.isEmpty(ip)){
				ip = NetworkUtils.getLocalIpAddress();
				if(!Miscellaneous.isEmpty(ip)&&ip.startsWith("192.168")){
					//it looks like it is connected to WiFi
				}
				else{
					ip = null;//not a local WiFi address
				}
			}
			String baseIp = getBaseIp(ip);
			if(Miscellaneous.isEmpty(baseIp)){
				isSearching = false;
				return;
			}
			String lIP = getMyIpEnd(ip);
			//Discover devices
			if(!Miscellaneous.isEmpty(lIP)){
				// A last part that is not a number throws here; the outer catch logs it.
				int myNet = Integer.parseInt(lIP);
				int loops = 0;
				while(true){
					// Rebuilt each round, so a change to the visibility settings applies from the
					// next round.
					byte[] msg = getMessage();
					//send the ping message to the authorized devices with a known internal IP
					try{
						List authorized = DeviceManager.getInstance().getAuthorized();
						if(authorized!=null){
							for(int i=0;i<authorized.size();i++){
								try{
									// Each device is tried on its own, so one failing entry does
									// not stop the rest.
									if(NetworkUtils.isValidIP(((Device)authorized.get(i)).getInternalIP())){
										Utils.sendMessage(msg, ((Device)authorized.get(i)).getInternalIP());
									}
								}
								catch(Throwable e){
								}
							}
						}
					}
					catch(Throwable e){
					}
					//check the configured ping IP
					try{
						ping(Startup.getInstance().getPingIp());
					}
					catch(Throwable e){
					}
					//send the ping message to all devices in local network
					boolean sent = true;
					try{
						for(int i=1;i<255;i++){
							if(myNet!=i){
								Utils.sendMessage(msg, baseIp + i);
							}
						}
					}
					catch(Throwable e){
						sent = false;//a failed round is not counted
					}
					if(sent){
						loops++;
					}
					// The 30-second sleep also follows the final round, before the break.
					try{
						Thread.sleep(sleepBeforeLoop);
					}
					catch(Throwable e){
					}
					if(loops==maxLoops){
						break;
					}
				}
			}
		}
		catch(Throwable e){
			MyLog.e(className, "run", e);
		}
		isSearching = false;
	}

	public void ping(String discoveredLocalIP){
		try{
			if((discoveredLocalIP!=null)&&(discoveredLocalIP.endsWith(".*"))){
				discoveredLocalIP=discoveredLocalIP.substring(0,discoveredLocalIP.lastIndexOf("."))+".";
				if(NetworkUtils.isValidIP(discoveredLocalIP+"0")){
					byte[] msg = getMessage();
					for(int i=1;i<255;i++){
						Utils.sendMessage(msg,discoveredLocalIP+i);
					}
				}
			}
			else if(NetworkUtils.isValidIP(discoveredLocalIP)){
				byte[] msg = getMessage();
				Utils.sendMessage(msg,discoveredLocalIP);
			}
		}
		catch(Throwable e){
		}
	}

	/**
	 * The full PingXML is sent only when the device is visible to both authorized and unauthorized
	 * devices; any other combination sends the stealth variant.
	 */
	public byte[] getMessage() throws Exception{
		boolean visibleFromAuthorized = SettingManager.getInstance().get().isVisibleFromAuthorized();
		boolean visibleFromUnauthorized = SettingManager.getInstance().get().isVisibleFromUnauthorized();
		if(visibleFromAuthorized&&visibleFromUnauthorized){
			return new PingXML(null,context).get();
		}
		return new PingStealthXML(null,context).get();
	}

	private String getBaseIp(String myIP){
		if(!"0.0.0.0".equals(myIP) && !Miscellaneous.isEmpty(myIP)){
			return myIP.substring(0,myIP.lastIndexOf(".")+1);
		}
		return null;
	}

	/**
	 * Needs an address with a dot; run calls it only after getBaseIp has succeeded.
	 */
	private String getMyIpEnd(String myIP){
		return myIP.substring(myIP.lastIndexOf(".")+1);
	}
}
