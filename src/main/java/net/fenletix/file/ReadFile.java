package net.fenletix.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import net.fenletix.utils.GenericException;
import net.fenletix.utils.MyLog;

/**
 * To read text files or binary file. </br> 
 * In the case of text files, there is a support for several text encode characters. 
 */
public final class ReadFile {
	
	/**
	 * The name of the file.
	 */
	private String fileToRead;
	/**
	 * Specify the text encode type. Default: ISO-8859-1
	 */
	private String encodeType="ISO-8859-1";	
	private String className=getClass().getName();
	
	/**
	 * @param directory the path of the file to be read
	 * @param filename the name of the file to be read
	 * @see net.fenletix.file.ReadFile#setTextEncode(String)
	 */
	public ReadFile(String directory,String filename){
		// The directory goes through FileUtils.normalizePath before the name is appended. The file
		// name is used as given.
		this.fileToRead=FileUtils.normalizePath(directory) + filename;		
	}
	
	/**
	 * @param fullFilename The name of the file to be read. 
	 * It is included the directory. 
	 * Ex: C:/myfiles/savedFiles/mylastdata.xml
	 * @see net.fenletix.file.ReadFile#setTextEncode(String)
	 */
	public ReadFile(String fullFilename){
		this.fileToRead=fullFilename;		
	}
	
	/**
	 * @return the full filename of the file to read
	 */
	public String getFileToRead() {
		return fileToRead;
	}

	/**
	 * Set text encode type. Default: ISO-8859-1 
	 */
	public void setTextEncode(String characterType){
		// This takes effect only on the next readTextFile call. An unknown charset name fails
		// there, not here.
		this.encodeType=characterType;
	}
	
	/**
	 * Read a text file. Suitable for reading a small amount of data
	 * @return the content of the file
	 * @throws GenericException
	 */
	public String readTextFile() throws GenericException {
		BufferedReader buffer=null;
		
		String record=null;		
	
		try {
			File workFile=new File(fileToRead);
			// Bytes are decoded with encodeType. An unsupported name surfaces as a
			// GenericException naming the file.
			buffer=new BufferedReader(new InputStreamReader(new FileInputStream(workFile),encodeType));
			StringBuilder sb = new StringBuilder(0);
			int c =0;
			int bufferLenght=4096;
			char[] charBuff=new char[bufferLenght];
			//read each character from buffer
			while((c = buffer.read(charBuff,0,bufferLenght)) != -1){				
				// Only the first c characters of this read are kept, because the rest of the
				// 4096-char buffer is not file content. An empty file yields an empty string.
				sb.append(new String(charBuff).substring(0,c));
				charBuff =new char[bufferLenght];
			}
			record=sb.toString();	
			
		}catch (Throwable e){
			// The cause is only logged. Callers see just the file name in the GenericException.
			MyLog.e(className,"readTextFile",e.toString(),e);
			throw new GenericException("error on reading file: "+fileToRead);
		}finally{
			if(buffer!=null){
				try {
	        		buffer.close();
	        	} catch (IOException e) {
	    			MyLog.e(className,"readTextFile",e.toString());
	        	}
			}
		}
		
		return record;
	}
	
	/**
	 * Read a binary file. Suitable for reading a small amount of data
	 * @return the content of the file
	 * @throws GenericException
	 */
	public byte[] readBinaryFile() throws GenericException {
		FileInputStream fis=null;
		byte[] data=null;
		try {
			fis=new FileInputStream(fileToRead);
			// ReadStream.getData already closes fis, so closing it again below has no effect.
			data=ReadStream.getData(fis);
		}catch (Throwable e){
			MyLog.e(className,"readBinaryFile",fileToRead,e);
			throw new GenericException("error on reading file: "+fileToRead);
		} finally{
			try {
				if (fis!=null){
					fis.close();
				}
			}catch (Throwable e) {
				MyLog.e(className,"readBinaryFile","error on closing input stream, " + e.toString());
			}
		}
		return data;
	}	

	/**
	 * @param os the output stream to receive the data
	 * @throws GenericException
	 */
	public void readAndWriteBinaryFile(OutputStream os) throws GenericException {
		FileInputStream is=null;
		try {			
			is=new FileInputStream(fileToRead);
			// false keeps os open for the caller. Only the file stream is closed here.
			SaveStream.setData(is, os, false);				
		} catch (GenericException e) {
			// Rethrown unchanged so the message from SaveStream is kept rather than wrapped.
			throw e;
		} catch (Throwable e) {
			MyLog.e(className,"readAndWriteBinaryFile",e);
			throw new GenericException(e.getMessage());
		} finally{
			try {
				if (is!=null){
					is.close();
				}
			}catch (Throwable e) {
				MyLog.e(className,"readAndWriteBinaryFile","error on closing input stream, " + e.toString());
			}
		}
	}	

}
