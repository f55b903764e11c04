package galmelin.filebase;

import java.io.File;
import java.io.FilenameFilter;

/**
 *  The filename filter used in order to figure out which directories count
 *  as User directories.
 */
class UserDirFilter implements FilenameFilter {
    /**
     * Accepts only names beginning "user_" that are directories. Plain files with that prefix are
     * rejected.
     */
    public boolean accept(File dir,String name) { 
	if (name.startsWith("user_")) {
	    File f=new File(dir,name);
	    return f.isDirectory();
	}
	return false;
    }	
}
