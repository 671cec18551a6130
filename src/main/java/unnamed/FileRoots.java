/*
 * Lists the file-system roots as trimmed path strings in an Enumeration, returning null when
 * File.listRoots gives null. Both permission checks return false without using the listener.
 */
package unnamed;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class FileRoots {
	
	public static Enumeration listRoots(){
		File[] list = File.listRoots();
		if(list == null)return null;
		Vector ret = new Vector();
		for (int i = 0; i < list.length; i++) {
			String path = list[i].getPath();
			if(path == null) continue;
			path = path.trim();
			ret.addElement(path);				
		}
		return ret.elements();
	}
	public static boolean canRead(StatusListener listener){
		return false;
	}
	public static boolean canWrite(StatusListener listener){
		return false;
	}
}
