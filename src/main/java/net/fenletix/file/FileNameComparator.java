/*
 * Orders File objects by their last path element from getName(), with public flags choosing
 * case-insensitive or exact comparison and ascending or descending order.
 */
package net.fenletix.file;

import java.io.File;
import java.util.Comparator;

/**
 * Compare the names of 2 File objects. 
 */
public final class FileNameComparator implements Comparator<File>{
	
	 public boolean ignoreCase=true;
	 public boolean asc=true;
	   
	 /**
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(File f1, File f2) {
		
		//name comparison
		if(ignoreCase){
			if(asc){
				return f1.getName().compareToIgnoreCase(f2.getName());
			}else{
				// Descending order swaps the operands instead of negating the result, e.g. "a"
				// against "B" returns a positive value here.
				return f2.getName().compareToIgnoreCase(f1.getName());
			}
		}else{
			if(asc){
				return f1.getName().compareTo(f2.getName());
			}else{
				return f2.getName().compareTo(f1.getName());
			}
		}
	}

}
