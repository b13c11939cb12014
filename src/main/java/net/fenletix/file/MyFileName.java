package net.fenletix.file;

import java.io.File;
import java.net.URI;

/**
 * A file that also holds an application name </br>
 * and the package name of the application. 
 */
public class MyFileName extends File {

	/**
	 * Both names stay null until they are set. FileAppNameComparator needs myName to be set.
	 */
	private String myName;
	/**
	 * equals and hashCode come from File, so two instances with the same path are equal whatever
	 * names they hold.
	 */
	private String packageName;
	
	/**
	 * @param dir
	 * @param name
	 */
	public MyFileName(File dir, String name) {
		super(dir, name);
	}

	/**
	 * @param path
	 */
	public MyFileName(String path) {
		super(path);
	}

	/**
	 * @param dirPath
	 * @param name
	 */
	public MyFileName(String dirPath, String name) {
		super(dirPath, name);
	}

	/**
	 * @param uri
	 */
	public MyFileName(URI uri) {
		super(uri);
	}

	/**
	 * Set the name of an application
	 * @param myName name of the application
	 */
	public void setMyName(String myName) {
		this.myName = myName;
	}

	/**
	 * Get the name of an application
	 * @return the name of the application
	 */
	public String getMyName() {
		return this.myName;
	}

	/**
	 * Set the package name of an application
	 * @param packageName package name of an application
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Get the package name of an application
	 * @return the package name of an application
	 */
	public String getPackageName() {
		return this.packageName;
	}
}
