package net.fenletix.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;

import net.fenletix.utils.DateUtils;
import net.fenletix.utils.GenericException;
import net.fenletix.utils.MyLog;

/**
 * To save a file's content. 
 */
public final class SaveFile {
	
	//buffering output stream (for text files)
	private BufferedWriter bufferOut;
	//buffer output stream (for binary files)
	private OutputStream binaryStream;
	//keep the file open between saves
	private boolean isAppend=false;
	//append to end of file (add data to bottom of the file)
	private boolean append2End=false;
	private String fileName;
	private String className=getClass().getName();
	
	/**
	 * @param directory	the directory for the file
	 * @param filename the name of the file to store/read the information
	 */
	public SaveFile(String directory,String filename){
		// this() must come first, so the directory is created after the file name is set. The file
		// itself is created only on the first save.
		this(FileUtils.normalizePath(directory) + filename);
		(new File(FileUtils.normalizePath(directory))).mkdirs();
	}
	
	/**
	 * @param FullFileName the full filename (with path) 
	 * Ex: my_phone/myfiles/my_textfile.txt
	 */
	public SaveFile(String FullFileName){
		this.fileName=FullFileName;
	}	

	/**
	 * Open a new text file for writing data
	 * @exception GenericException
	 */
	private void openTextFile() throws GenericException{
		
		try{			
			// Open the file
			bufferOut = new BufferedWriter(new FileWriter(fileName,append2End));			

		} catch (Throwable e){
			MyLog.e(className,"openTextFile",e.toString(),e);
			throw new GenericException(e.getMessage());
		}	
	}

	/**
	 * Save data in filename.
	 * @param data the data to be saved in text format
	 * @exception GenericException
	 */
	public void saveTextFile(String data) throws GenericException{

		//open the file if not opened
		if (bufferOut==null){
			// The writer is opened lazily and, unless isAppend is true, closed after each save.
			// With append2End false each reopen truncates, so only the last saved data remains.
			openTextFile();
		}
		
		try{

			//write the data
			bufferOut.write(data, 0, data.length());
			bufferOut.flush();

		} catch (Throwable e){
			MyLog.e(className,"saveTextFile","error on saving file: "+fileName + ", " + e.toString(),e);
			throw new GenericException(e.toString());
		} finally {
			if (!isAppend){
				close();
			}
		}
		
	}
	
	/**
	 * Open a new binary file for writing data
	 * @exception GenericException
	 */
	private void openBinaryFile() throws GenericException{

		try{		
			// Open the file
			binaryStream = new FileOutputStream( fileName,append2End );	
		} catch (Exception e){
			MyLog.e(className,"openBinaryFile",e.toString(),e);
			throw new GenericException(e.getMessage());
		}	
	}
	
	/**
	 * Save data in fileName
	 * @param data the data to be saved in bytes format
	 * @exception GenericException
	 */
	public void saveBinaryFile(byte[] data) throws GenericException{

		//open the file if not open
		if (binaryStream==null){
			// Same lazy opening and per-save closing as saveTextFile.
			openBinaryFile();
		}
		
		try{
			//writing the data
			binaryStream.write(data);
			binaryStream.flush();

		} catch (Throwable e){
			MyLog.e(className,"saveBinaryFile","error on saving file: "+fileName + ", " + e.toString(),e);
			throw new GenericException(e.toString());
		} finally {
			if (!isAppend){
				close();
			}
		}
		
	}

	/**
	 * True or False 
	 * @return the isAppend
	 */
	public boolean isIsAppend() {
		return isAppend;
	}

	/**
	 * True or False
	 * @param isAppend the isAppend to set
	 */
	public void setIsAppend(boolean isAppend) {
		// When true, the stream stays open between saves until close or finalize runs.
		this.isAppend = isAppend;
	}
	
	/**
	 * Creates a file as a text file where data is its content and date/time is the extension of the data.</br> 
	 * Read old information from filename. 
	 * Save the data in filename plus (.) extension the date/time of the backup.
	 * @exception GenericException
	 */
	public void backupTextFile() throws GenericException{
		SaveFile f=null;
		try {
			ReadFile rf=new ReadFile(fileName);			
			String oldData=rf.readTextFile();		
			// The backup sits next to the original, named fileName plus "." plus
			// DateUtils.getTimeExtension().
			StringBuilder sb=new StringBuilder(fileName).append(".").append(DateUtils.getTimeExtension());
			f=new SaveFile(sb.toString());
			// The new SaveFile keeps isAppend false, so it is already closed here and the close in
			// finally does nothing.
			f.saveTextFile(oldData);
		}catch (GenericException e) {
			throw e;
		}catch (Throwable e) {
			MyLog.e(className,"backupTextFile",e.toString(),e);
			throw new GenericException(e.toString());
		}finally{
			if(f!=null){
				f.close();
			}
		}

	}
	
	/**
	 * Creates a file as a binary file where data is its content and date/time is the extension of the data.</br>
	 * Read old information from filename. 
	 * Save the data in filename plus (.) extension the date/time of the backup.
	 * @exception GenericException
	 */
	public void backupBinaryFile() throws GenericException{
		SaveFile f=null;
		
		try {
			ReadFile rf=new ReadFile(fileName);			
			byte[] oldData=rf.readBinaryFile();		
			StringBuilder sb=new StringBuilder(fileName).append(".").append(DateUtils.getTimeExtension());
			f=new SaveFile(sb.toString());
			f.saveBinaryFile(oldData);
			// close is null-guarded, so the second call in finally does nothing.
			f.close();
		}catch (GenericException e) {
			throw e;
		}catch (Throwable e) {
			MyLog.e(className,"backupBinaryFile",e.toString(),e);
			throw new GenericException(e.toString());
		}finally{
			if(f!=null){
				f.close();
			}
		}

	}
	
	/**
	 * Use it to release all the resources from all objects stored in object SaveFile 
	 */
	public void close(){
		
		try {
			// Each stream is set to null after closing so a later save opens a fresh one and
			// repeated close calls do nothing.
			if (bufferOut!=null){
				bufferOut.flush();
				bufferOut.close();
				bufferOut=null;			
			}
			if(binaryStream!=null){
				binaryStream.flush();
				binaryStream.close();
				binaryStream=null;
			}
		} catch (Throwable e) {
			MyLog.e(className,"close",e.toString());
		}
	
	}
	
	/**
	 * It is calling before a gc() is executed. That means 
	 * that all the resources from all objects stored in object SaveFile are released.
	 */
	@Override
	public void finalize() throws Throwable{

		// finalize runs only if and when the object is collected. Callers that keep files open
		// with isAppend should call close themselves.
		super.finalize();
		//release the resources
		this.close();
	}

	/**
	 * @return the append2End
	 */
	public boolean isAppend2End() {
		return append2End;
	}

	/**
	 * True : save data at the end of file<br>
	 * False: overwrite the file
	 * @param append2End the append2End to set
	 */
	public void setAppend2End(boolean append2End) {
		this.append2End = append2End;
	}
	
}
