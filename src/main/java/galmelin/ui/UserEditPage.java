/*
 * Renders the edit form for one user: a cache-size field, a VLAR routing checkbox when
 * Config.vlarr_enabled is set, and a warning when hardCacheSize reports a fixed size.
 */
package galmelin.ui;

import java.io.IOException;

import galmelin.http.HTTPResponse;
import galmelin.jsd.Config;
import galmelin.security.Administrator;
import galmelin.userbase.User;

class UserEditPage extends PageWriter {

    private User user;
    private Administrator admin;

    UserEditPage(Administrator admin_, boolean tryagain, User user_) {
	super(admin_, tryagain);
	user = user_;
	admin = admin_;
    }

    public HTTPResponse writePage(String doc) throws IOException, NotFoundException {

	HTTPResponse to = new HTTPResponse("GET", doc, "text/html", 200, "OK");
	to.writeLine("<html><head><title>galmeLin - Edit User - "+user+"</title></head><body>");
	writeHeader(to);

	to.writeLine("<center><h2>Edit user - "+user.UILabel(admin.canViewEmailAddr())+"</h2></center>");
	to.writeLine("<a href=\"/users/index.html\">back to user list page</a><center>");

	to.writeLine("<table width=50%><tr align=left><td>");
	// The form submits to /users/<dataID>/edit_post.html, which UserInfoPage hands to
	// UserEditPostPage; the input names cache_size and vlarr must match what that page reads.
	to.writeLine("<form action=\"/users/"+user.dataID()+"/edit_post.html\">");
	to.writeLine("<p>Set cache size to ");
	to.writeLine("<input name=\"cache_size\" size=4 value=\""+user.getCacheSize()+"\">");
	to.writeLine("(d for default)</p>");

	if (Config.vlarr_enabled) {
	    to.writeLine("<p>VLAR routing enabled?");
	    to.writeLine("<input name=\"vlarr\" type=\"checkbox\" "+(user.VLARREnabled()?"checked":"")+"></p>");
	}

	to.writeLine("</tr><tr align=center><td><input align=center type=\"submit\" value=\"Update\"></td></tr>");

	to.writeLine("<tr><td>");
	// A negative value means no fixed size, so the warning is left out; zero or more shows it.
	int hard_size = user.hardCacheSize();
	if (hard_size>=0) {
	    to.writeLine("<p><b>Warning:</b> this user has a cache size of "+hard_size+" set in jsd.conf.");
	    to.writeLine("This will override any new setting when galmeLin is restarted.</p>");
	}

	to.writeLine("</table></center></html></body>");

	return to;
    }

}
