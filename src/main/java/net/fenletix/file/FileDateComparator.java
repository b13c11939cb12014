package net.fenletix.file;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last-modified time. A missing file reports 0, so it sorts as the oldest.
 */
public final class FileDateComparator implements Comparator<File>{

	 public boolean asc=true;
	   
	 /**
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(File f1, File f2) {
	
		//equal dates must compare as equal to keep the comparator consistent
		if(f1.lastModified() == f2.lastModified()){
			return 0;
		}
		//date comparison		
		if(asc){			
			return f1.lastModified() > f2.lastModified() ? 1 : -1;			
		}else{			
			return f1.lastModified() > f2.lastModified() ? -1 : 1;
		}
	}

}
