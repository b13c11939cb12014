package net.fenletix.file;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import net.fenletix.utils.GenericException;
import net.fenletix.utils.MyLog;

/**
 * To read data from an input stream.
 */
public final class ReadStream {
	
	private static String className=(new ReadStream()).getClass().getName();
	/**
	 * Maximum bytes to read on each read operation. 
	 */
	private static int max2Read=10000;

	/**
	 * @param inStream input stream to read the data
	 * @see #getData(InputStream, int)
	 * @return data the bytes of the input stream data
	 * @throws GenericException
	 */
	public static byte[] getData(InputStream inStream) throws GenericException{
	
		//byte array of all data
		byte[] data=null;
		//an array of bytes
		byte[] buffer=null;
		//holds byte by byte all data
		ByteArrayOutputStream bufferOut=new ByteArrayOutputStream();
		int c=0;
		try {					
	        // Reads to end of stream in chunks of at most max2Read bytes. inStream is always
	        // closed afterwards, even on failure.
	        while (c!=-1) {
	        	buffer=new byte[max2Read];
	        	c=inStream.read(buffer);
	        	if(c!=-1){
		        	// A short read is copied into an exact-length array so unread buffer bytes are
		        	// never written. For example, reads of 10,000 and 5,000 bytes add 15,000
		        	// bytes.
		        	if (c<max2Read){
		        		byte[] temp=new byte[c];
		        		for(int i=0;i<c;i++){
		        			temp[i]=buffer[i];
		            	}
		        		bufferOut.write(temp);
		        	}else{
		        		bufferOut.write(buffer);
		        	}
	        	}
	        }	        
	        bufferOut.flush();
	        data = bufferOut.toByteArray();
	        
     	}catch (Throwable e){
			MyLog.e(className,"getData",e.getMessage(),e);
			throw new GenericException(e.getMessage());
		}finally{
			try {
				if (inStream!=null){	
					inStream.close();
				}
			}catch (Throwable e) {
				MyLog.e(className,"getData","error on closing input stream, " + e.toString());
			}
			try {
				bufferOut.close();
			}catch (Throwable e) {
				MyLog.e(className,"getData","error on closing output stream, " + e.toString());
			}
		}

		return data;

	}
	
	/**
	 * Read input stream data. Suitable to draw data from url. </br>
	 * It closes the input stream once the end of the stream is reached.
	 * @param inStream input stream to read the data
	 * @param bytesToRead specify the number of bytes to read in the stream
	 * @return data the bytes of the input stream data, or null at the end of the stream
	 * @throws GenericException
	 */
	public static byte[] getData(InputStream inStream, int bytesToRead) throws GenericException {
	
		//byte array of all data
		byte[] data=null;
		//an array of bytes
		byte[] buffer=null;
		//holds byte by byte all data
		ByteArrayOutputStream bufferOut=null;
		
		int c=0;
		try {				
				// A negative bytesToRead fails here and is reported as GenericException. Zero
				// returns an empty array and leaves the stream open.
				buffer=new byte[bytesToRead];
	        	c=inStream.read(buffer);
	        	
	        	// End of stream returns null. Otherwise exactly c bytes are returned, which may be
	        	// fewer than bytesToRead.
	        	if(c!=-1){
	        	   bufferOut = new ByteArrayOutputStream();
	        	   bufferOut.write(buffer,0,c);
	        	   bufferOut.flush();
	        	   data = bufferOut.toByteArray(); 		
	        	}
	 
       	} catch (Throwable e){
			MyLog.e(className,"getData",e.getMessage(),e);
			throw new GenericException(e.getMessage());
		} finally{
			try {
				// The stream is closed only once end of stream is reached, so callers can keep
				// calling until null comes back.
				if (inStream!=null && c==-1){
					inStream.close();
				}
			}catch (Throwable e) {
				MyLog.e(className,"getData","error on closing input stream, " + e.toString());
			}
			try {
				if(bufferOut!=null){
					bufferOut.close();
				}
			}catch (Throwable e) {
				MyLog.e(className,"getData","error on closing output stream, " + e.toString());
			}
		}

		return data;
	}
}
