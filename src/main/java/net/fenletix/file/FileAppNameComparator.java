/*
 * Orders MyFileName objects by the application name they carry rather than by file path, with
 * public flags choosing case sensitivity and direction.
 */
package net.fenletix.file;

import java.io.File;
import java.util.Comparator;

public final class FileAppNameComparator implements Comparator<File>{

	 public boolean ignoreCase=true;
	 public boolean asc=true;
	   
	 /**
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(File f1, File f2) {
	
		// Every element passed in must be a MyFileName, otherwise this cast throws
		// ClassCastException.
		MyFileName mf1 = (MyFileName)f1;
		MyFileName mf2 = (MyFileName)f2;
		
		//name comparison
		if(ignoreCase){
			if(asc){
				return mf1.getMyName().compareToIgnoreCase(mf2.getMyName());
			}else{
				return mf2.getMyName().compareToIgnoreCase(mf1.getMyName());
			}
		}else{
			if(asc){
				return mf1.getMyName().compareTo(mf2.getMyName());
			}else{
				return mf2.getMyName().compareTo(mf1.getMyName());
			}
		}
	}

}
