/*
 * Sends bytes to a peer at serverIp on the port taken from ServerManager, in two modes.
 * sendAndClose opens a separate socket on a new thread for each message and closes it after
 * writing. sendAsync, sendSync and readSync share one connection, which initSync opens lazily on
 * first use. Any failure sets onError and onErrorString; once set, the shared-connection methods
 * stop doing I/O.
 */
package net.telrovex.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;

import net.fenletix.utils.MyLog;

public final class Sender{
	private String className = Sender.class.getName();

	private final int TIMEOUT = 20000;//millisecs
	/**
	 * -1 means unset. The first connect replaces it with TIMEOUT, and the value serves as both the
	 * connect timeout and the read timeout.
	 */
	private int timeout = -1;
	private Socket socket = null;
	private OutputStream out = null;
	private BufferedOutputStream bout = null;
	private InputStream in = null;
	private BufferedInputStream bin = null;
	private String serverIp;
	private StringBuilder forSynchronize = new StringBuilder();
	private boolean onError = false;
	private String onErrorString;

	public Sender(String serverIp){
		this.serverIp=serverIp;
	}

	public void setTimeout(int timeout){
		this.timeout=timeout;
	}

	/**
	 * Returns at once; the outcome can only be seen later through isOnError. Connection-refused
	 * and unreachable-host errors are recorded but not logged.
	 */
	public void sendAndClose(final byte[] message){
		Thread th = new Thread(){
			public void run(){
				OutputStream o=null;
				Socket s=null;
				try{
					if(timeout==-1){
						timeout = TIMEOUT;
					}
					s = new Socket();
					s.connect(new InetSocketAddress(serverIp, ServerManager.getInstance().getPort()), timeout);
					s.setSoTimeout(timeout);
					o = s.getOutputStream();
					if(o!=null){
						o.write(message);
					}
				}
				catch(Throwable e){
					//unreachable destinations are not logged
					if(!(e.toString().contains("EHOSTUNREACH") || e.toString().contains("ECONNREFUSED") || e instanceof NoRouteToHostException)){
						MyLog.e(className, "sendAndClose",e.toString());
					}
					onErrorString=e.toString();
					onError=true;
				}
				finally{
					// The stream flush and close are tried separately from the socket close, so a
					// failing stream still lets the socket be closed.
					try{
						if(o!=null){
							o.flush();
							o.close();
						}
					}
					catch(Throwable e){
						MyLog.e(className, "sendAndClose",e);
					}
					try{
						if(s!=null){
							s.close();
						}
					}
					catch(Throwable e){
						MyLog.e(className, "sendAndClose",e);
					}
				}
			}
		};
		th.start();
	}

	/**
	 * Writes on a new thread directly to the unbuffered stream, bypassing bout. Separate calls run
	 * on separate threads, so their order on the wire is not guaranteed. Write errors only set the
	 * error fields.
	 */
	public void sendAsync(final byte[] message){
		try{
			if(!onError){
				if(socket==null){
					initSync();
				}
				Thread th = new Thread(){
					public void run(){
						try{
							out.write(message);
						}
						catch(Throwable e){
							onErrorString=e.toString();
							onError=true;
						}
					}
				};
				th.start();
			}
		}
		catch(Throwable e){
			onErrorString=e.toString();
			onError=true;
		}
	}

	/**
	 * Flushes after each write so the bytes leave at once. When onError is already set, it returns
	 * silently without sending.
	 */
	public void sendSync(byte[] bytes) throws Exception{
		try{
			if(!onError){
				if(socket==null){
					initSync();
				}
				bout.write(bytes);
				bout.flush();
			}
		}
		catch(Throwable e){
			//unreachable destinations are not logged
			if(!(e.toString().contains("EHOSTUNREACH") || e.toString().contains("ECONNREFUSED") || e instanceof NoRouteToHostException)){
				MyLog.e(className, "sendSync",e);
			}
			throw e;
		}
	}

	/**
	 * Does a single read, so fewer than length bytes may arrive and the remaining bytes stay zero.
	 * Returns null at end of stream, and a zero-filled buffer when onError is set.
	 */
	public byte[] readSync(int length) throws Exception{
		byte[] bytes = new byte[length];
		try{
			if(!onError){
				if(socket==null){
					initSync();
				}
				int read = bin.read(bytes);
				if(read==-1){
					bytes=null;
				}
			}
		}
		catch(Throwable e){
			MyLog.e(className, "readSync",e);
			throw e;
		}
		return(bytes);
	}

	/**
	 * Checked twice, the second time under the lock, so concurrent first calls open only one
	 * socket. A failed connect closes the attempt and rethrows, leaving socket null so a later
	 * call retries.
	 */
	public void initSync() throws Exception{
		synchronized(forSynchronize){
			if(socket==null){
				if(timeout==-1){
					timeout = TIMEOUT;
				}
				Socket s = new Socket();
				try{
					s.connect(new InetSocketAddress(serverIp, ServerManager.getInstance().getPort()), timeout);
					s.setSoTimeout(timeout);
				}
				catch(Exception e){
					s.close();
					throw e;
				}
				socket = s;
				out = socket.getOutputStream();
				in = socket.getInputStream();
				if(in==null || out==null){
					throw new Exception("can't open streams");
				}
				bout = new BufferedOutputStream(out);
				bin = new BufferedInputStream(in);
			}
		}
	}

	/**
	 * Each close is tried on its own, so one failure does not skip the rest. The fields keep their
	 * references, so initSync will not reconnect this Sender afterwards.
	 */
	public void close(){
		try{
			if(bout!=null){
				bout.close();
			}
		}
		catch(Throwable e){
		}
		try{
			if(out!=null){
				out.close();
			}
		}
		catch(Throwable e){
		}
		try{
			if(bin!=null){
				bin.close();
			}
		}
		catch(Throwable e){
		}
		try{
			if(in!=null){
				in.close();
			}
		}
		catch(Throwable e){
		}
		try{
			if(socket!=null){
				socket.close();
			}
		}
		catch(Throwable e){
		}
	}

	public boolean isOnError(){
		return onError;
	}

	public String getOnErrorString(){
		return onErrorString;
	}
}
