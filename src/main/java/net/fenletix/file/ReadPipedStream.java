package net.fenletix.file;

import java.io.PipedInputStream;

import net.fenletix.utils.GenericException;
import net.fenletix.utils.MyLog;

/**
 * To read data from a piped input stream.
 */
public final class ReadPipedStream {

	private PipedInputStream inStream;
	private String className=getClass().getName();
	
	/**
	 * @param inStream an InputStream of data
	 */
	public ReadPipedStream(PipedInputStream inStream){	
		this.inStream=inStream;
	}
	
	/**
	 * @return the bytes of the piped input stream data
	 * @exception GenericException
	 */
	public synchronized byte[] getData() throws GenericException{ 
				
		try {	
			// This takes only what the pipe has buffered right now. With nothing available the
			// result is an empty array and the call does not block.
			int availSize=inStream.available();
			byte[] data=new byte[availSize];
			inStream.read(data, 0, availSize);		
			return data;
		}catch (Throwable e){
			MyLog.e(className,"getData",e.getMessage(),e);
			throw new GenericException(e.getMessage());
		}

	}
}
