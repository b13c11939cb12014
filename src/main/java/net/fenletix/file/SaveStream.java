package net.fenletix.file;

import java.io.InputStream;
import java.io.OutputStream;

import net.fenletix.utils.Async;
import net.fenletix.utils.Encryption;
import net.fenletix.utils.GenericException;
import net.fenletix.utils.MyLog;

/**
 * To save data in an output stream.
 */
public final class SaveStream{
	
	/**
	 * Data is gathered into a cache of this size before writing, and read in chunks of max2Read
	 * bytes.
	 */
	private static int maxCachedBytes=10000000;
	private static int max2Read=100000;
	private static String className=(new SaveStream()).getClass().getName();
	
	/**
	 * @param inStream input stream to read the data
	 * @param outStream output stream to write the data
	 * @param closeStreams 
	 * 	True to close input and output streams when done or false if you want to keep the streams open
	 * @param encrypt 
	 * 	You can specify how you want to encrypt (set an instance of Encryption class)</br>
	 * 	or set null to not encrypt.
	 * @param asyncTask you can specify the process to get update information that is class Async
	 * @exception GenericException
	 * @see net.fenletix.utils.Encryption
	 */
	public static void setData(InputStream inStream, OutputStream outStream, 
			boolean closeStreams, Encryption encrypt,Async asyncTask) throws GenericException{

		//an array of bytes
		byte[] buffer=null;
		byte[] tempData=null;
		int c=0;
		int p=0;
		int pMax=0;
		int tData=0;
		//streams actually read from / written to (possibly wrapped by the encryption)
		InputStream is=inStream;
		OutputStream os=outStream;
		boolean encrypted=encrypt!=null;
		
		try {
			
			// The whole cache is allocated up front, so each call needs about 10 MB even for a
			// tiny stream.
			tempData=new byte[maxCachedBytes];

			//in case we encrypt/decrypt data
			if(encrypted){
				// Type 1 wraps the output stream. Any other type wraps the input stream instead.
				if(encrypt.getType()==Encryption.TO_ENCRYPT){
					//encrypt data
					os=encrypt.getOutputStream(outStream);
				}else{
					//decrypt data
					is=encrypt.getInputStream(inStream);
				}
			}

	        while (c!=-1) {
				buffer=new byte[max2Read];
	        	c=is.read(buffer);
	        	if(c==-1){
	        		break;
	        	}
	        	
	        	if (asyncTask!=null){
	        		asyncTask.update(c);
	        	}      	
	        	
	        	tData+=c;
	        	// Example: with 9,950,000 bytes cached and a read of 100,000, tData is 10,050,000,
	        	// dif is 50,000 and pMax is 50,000, so only the first 50,000 fit.
	        	if (tData>maxCachedBytes){
	        		int dif=tData-maxCachedBytes;
	        		pMax=c-dif;
	        	}else{
	        		pMax=c;
	        	}
	        	for(p=0;p<pMax;p++){
        			// tData-c is the cache fill level before this read, so new bytes continue
        			// where the last ones ended.
        			tempData[p+tData-c]=buffer[p];
            	}
	        	if(tData>=maxCachedBytes){
					// The full cache is written in one call and then replaced by an empty one.
					os.write(tempData);
					os.flush();
					tempData=new byte[maxCachedBytes];
					// The bytes of this read that did not fit start the new cache, so tData
					// becomes 50,000 in the example above.
					if(pMax!=c){
						tData=0;
						int x=0;
						for(p=pMax;p<c;p++){
		        			tempData[x]=buffer[p];
		        			x++;
		            	}
						tData=x;
					}else{
						tData=0;
					}
	        		
	        	}
	        }	        

	        // The last partial cache is trimmed to tData bytes so unused cache bytes are never
	        // written. An empty input writes nothing.
	        if(tData!=0){
				byte[] temp=new byte[tData];
				for(p=0;p<tData;p++){
	    			temp[p]=tempData[p];
	        	}
				os.write(temp);
	        }
			// Streams are flushed but left open unless closeStreams is true.
			os.flush();
	        
		}catch (Throwable e){
			MyLog.e(className,"setData",e);
			throw new GenericException(e.getMessage());
		}finally{
			if(closeStreams){
				try {
					if (inStream!=null){
						// The wrapper from Encryption is closed before the stream it wraps.
						// Without encryption only the given streams are closed.
						if (encrypted && encrypt.getType()==Encryption.TO_DECRYPT){
							is.close();
						}
						inStream.close();
					}
				}catch (Throwable e) {
					MyLog.e(className,"saveData","error on closing input stream, " + e.toString());
				}
				
				try {
					if (outStream!=null){
						if (encrypted && encrypt.getType()==Encryption.TO_ENCRYPT){
							os.close();
						}
						outStream.close();
					}
				}catch (Throwable e) {
					MyLog.e(className,"saveData","error on closing output stream, " + e.toString());
				}
			}
		}
		
	}
	
	/**
	 * @param inStream input stream to read the data
	 * @param outStream output stream to write the data
	 * @param closeStreams 
	 * 	True to close input and output streams when done or false if you want to keep the streams open
	 * @param encrypt 
	 * 	You can specify how you want to encrypt (set an instance of Encryption class)</br>
	 * 	or set null to not encrypt.
	 * @exception GenericException
	 * @see net.fenletix.utils.Encryption
	 */
	public static void setData(InputStream inStream, OutputStream outStream, 
			boolean closeStreams, Encryption encrypt) throws GenericException{

		setData(inStream,outStream, closeStreams, encrypt, null);
	
	}
	
	/**
	 * @param inStream input stream to read the data
	 * @param outStream output stream to write the data
	 * @param closeStreams
	 * 	True to close input and output streams when done or false if you want to keep the streams open
	 * @exception GenericException
	 */
	public static void setData(InputStream inStream, OutputStream outStream, boolean closeStreams) throws GenericException{
	
		setData(inStream,outStream, closeStreams, null, null);
	
	}
	
	/**
	 * @param inStream input stream to read the data
	 * @param outStream output stream to write the data
	 * @param asyncTask you can specify the process to get update information that is class Async
	 * @exception GenericException
	 */
	public static void setData(InputStream inStream, OutputStream outStream,Async asyncTask) throws GenericException{
	
		// This overload and the two-argument one close both streams when done.
		setData(inStream,outStream, true, null,asyncTask);
	
	}
	
	/**
	 * @param inStream input stream to read the data
	 * @param outStream output stream to write the data
	 * @exception GenericException
	 */
	public static void setData(InputStream inStream, OutputStream outStream) throws GenericException{
	
		setData(inStream,outStream, true, null, null);
	
	}
	
}
