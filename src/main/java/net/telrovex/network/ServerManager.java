/*
 * Runs the listening side: a server socket accepts incoming connections on a background thread and
 * hands each one, with the context, to a new Receiver. setContext must come first, because it
 * picks the port from the version check and unblocks start. start binds the port, launches the
 * accept loop and, 2.5 seconds later, the network scan. stop clears the loop flag and closes the
 * socket so the loop exits. The accept thread and start share LOOP_ACCEPTING and isInLoop, which
 * let start wait for a stopping loop to finish before binding again.
 */
package net.telrovex.network;

import android.content.Context;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import net.fenletix.utils.MyLog;
import net.telrovex.utils.VersionUtils;

public final class ServerManager implements Runnable{
	private static final ServerManager instance = new ServerManager();
	private String className;
	private Context context;
	private ServerSocket serverSocket;

	private final int PORT_TELROVEX = 51167; // the server port of the standard TelroVex version
	private final int PORT_MONITORING = 52167; // the server port of the TelroVex-Monitoring version
	private int PORT2USE = -1; // the port that this version uses

	/**
	 * Read by the accept loop and by isListening; cleared by stop and by a failed start.
	 */
	private volatile boolean LOOP_ACCEPTING = true;
	/**
	 * True from start until the accept loop exits.
	 */
	private volatile boolean isInLoop = false;

	private volatile boolean isInit = false;
	private boolean isBindErrorShown = false; // the port message is shown once, though start retries
	private final StringBuilder forSynchronize = new StringBuilder();

	private ServerManager(){
		className = ServerManager.class.getName();
	}

	public static ServerManager getInstance(){
		return instance;
	}

	private void waitInit(){
		while(!isInit){
			try{
				Thread.sleep(10);
			}
			catch(Throwable e){}
		}
	}

	public void setContext(Context context){
		if(!isInit){
			synchronized(forSynchronize){
				if(!isInit){
					this.context = context;
					boolean isMonitoringVersion = VersionUtils.isMonitoringVersion(context);
					if(isMonitoringVersion){
						PORT2USE = PORT_MONITORING;
					}
					else{
						PORT2USE = PORT_TELROVEX;
					}
					isInit = true;
				}
			}
		}
	}

	public void start(){
		waitInit();
		synchronized(forSynchronize){
			// If stop was called but the loop is still running, waits in 500 ms steps for it to
			// end before binding again.
			if(!LOOP_ACCEPTING && isInLoop){
				while(isInLoop){
					try{
						Thread.sleep(500);
					}
					catch(Throwable e){}
				}
			}
			if(!isInLoop){
				try{
					LOOP_ACCEPTING = true;
					isInLoop = true;
					if(PORT2USE!=-1){
						// Allows a backlog of 254 pending connections. The 120-second accept
						// timeout lets the loop recheck LOOP_ACCEPTING even without a stop.
						serverSocket = new ServerSocket(PORT2USE, 254);
						serverSocket.setSoTimeout(120000);
						new Thread(this).start();
						// The scan begins 2.5 seconds after the accept thread is launched;
						// ScanNetworkManager.start does nothing unless isListening is true.
						new Thread(new Runnable(){//delayed discovery
							@Override
							public void run(){
								try{
									Thread.sleep(2500);
								}
								catch(Throwable e){}
								ScanNetworkManager.getInstance().start();
							}
						}).start();
					}
				}
				catch(Throwable e){
					LOOP_ACCEPTING = false;
					isInLoop = false;
					MyLog.e(className, "start", e);
					// The notification is shown only for the first failure; later failures are
					// only logged.
					if(isBindErrorShown)
						return;
					isBindErrorShown = true;
					String msg = "Can't listen on port "+PORT2USE+". It is not possible to use more"+
						" than one version of TelroVex on the same device. If you have installed the versions Pro, Essential or Go"+
						" on the same device you have to keep only one of them and uninstall the others.";
					MyLog.notificationInfo(context,msg);
				}
			}
		}
	}

	public void stop(){
		try{
			if(serverSocket!=null){
				// Cleared before closing, so the loop reads the SocketException from accept as a
				// stop and exits.
				LOOP_ACCEPTING = false;
				serverSocket.close();
				serverSocket = null;
			}
		}
		catch(Throwable e){
			MyLog.e(className, "stop", e);
		}
	}

	/**
	 * Accept timeouts are ignored and the loop runs again. A SocketException continues the loop
	 * only while still accepting. Other errors are logged and the loop goes on.
	 */
	public void run(){
		while(LOOP_ACCEPTING){
			try{
				Socket socket = serverSocket.accept();
				new Receiver(socket,context);
			}
			catch(SocketTimeoutException e){}
			catch(SocketException e){
				if(LOOP_ACCEPTING){
					continue;
				}
				break;
			}
			catch(Throwable e){
				MyLog.e(className, "run", e);
			}
		}
		isInLoop = false;
	}

	/**
	 * Reports the loop flag, not the socket state: the flag starts true and is cleared by stop or
	 * by a failed start.
	 */
	public boolean isListening(){
		return(LOOP_ACCEPTING);
	}

	public int getPort(){
		return(PORT2USE);
	}

	protected void finalize() throws Throwable{
		super.finalize();
	}
}
