/*
 * Applies the edit form's submission: it scans the parameters from the document path, updates the
 * user's cache size and, when VLAR routing is enabled in Config, the user's VLAR flag. Each
 * outcome is reported as a heading on the returned page.
 */
package galmelin.ui;

import java.io.IOException;

import galmelin.http.HTTPResponse;
import galmelin.jsd.Config;
import galmelin.security.Administrator;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;

class UserEditPostPage extends PageWriter {

    private User user;
    private UserBase users;
    private Administrator admin;

    UserEditPostPage(Administrator admin_, boolean tryagain, UserBase users_, User user_) {
	super(admin_, tryagain);
	user = user_;
	users = users_;
	admin = admin_;
    }

    public HTTPResponse writePage(String doc) throws IOException, NotFoundException {

	HTTPResponse to = new HTTPResponse("GET", doc, "text/html", 200, "OK");
	to.writeLine("<html><head><title>galmeLin - Edited User - "+user+"</title></head><body>");
	writeHeader(to);

	to.writeLine("<center><h2>Edited user - "+user+"</h2></center>");
	to.writeLine("<a href=\"/users/index.html\">back to user list page</a><center>");

	scanPost(doc);

	try {
	    int newcache;
	    // The text "d" in any case selects User.DEFAULTCACHESIZE. Any other text must parse as an
	    // int; for "ten" the parse throws, setCacheSize is never reached, and the old size stays.
	    String cache_text = readPostParam("cache_size");
	    if (cache_text.toLowerCase().equals("d"))
		newcache = User.DEFAULTCACHESIZE;
	    else
		newcache = Integer.parseInt(cache_text);
	    user.setCacheSize(newcache);
	    to.writeLine("<h4>Cache size is now "+user.getCacheSize()+"</h4>");
	    // This runs only after a successful update, so the user base checks against the new size.
	    users.checkCacheLevels(user);
	}

	catch (NumberFormatException nfe) {
	    to.writeLine("<h4>You did not provide a valid number.. update failed</h4>");
	}

	catch (Exception e) {
	    to.writeLine("<h4>Unexpected error - "+e+"</h4>");
	}

	if (Config.vlarr_enabled) {
	    boolean newsetting = false;
	    try {
		// A browser does not submit an unchecked box, so a failed lookup leaves newsetting false
		// and the flag is cleared. This runs whether or not the cache update succeeded.
		newsetting = readPostParam("vlarr").equals("on");
	    }
	    catch (Exception e) {}
	    user.setVLARREnabled(newsetting);
	    to.writeLine("<h4>VLAR routing is now "+(newsetting?"enabled":"disabled")+"</h4>");
	}
	to.writeLine("</center></html></body>");

	return to;
    }

}
