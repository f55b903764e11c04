/*
 * Writes a fixed form page that depends neither on the request path nor on the user base;
 * submitting it sends email_addr and cache_size to /users/lookup_post.html.
 */
package galmelin.ui;

import java.io.IOException;

import galmelin.http.HTTPResponse;
import galmelin.security.Administrator;
import galmelin.userbase.UserBase;

// write an HTML page with a form for looking up new SETI users
class UserLookupPage extends PageWriter {

    private UserBase users;
    private Administrator admin;

    UserLookupPage(Administrator admin, boolean can_login, UserBase users) {
        super(admin, can_login);
        this.users = users;
        this.admin = admin;
    }

    // write page in response to GET of path
    public HTTPResponse writePage(String path) throws IOException,
        NotFoundException {
        HTTPResponse r = new HTTPResponse("GET", path, "text/html", 200, "OK");
        r.writeLine("<html><head><title>galmeLin - New User Lookup" +
            "</title></head><body>");
        writeHeader(r);
        r.writeLine("<center><h2>New User Lookup</h2></center>");
        r.writeLine("<a href=\"/users/index.html\">" +
            "back to user list page</a><center>");
        // No method attribute is given, so the browser submits the fields as a query string on a
        // GET to the action path.
        r.writeLine("<form action=\"/users/lookup_post.html\">");
        r.writeLine("<p>Enter email address");
        r.writeLine("<input name=\"email_addr\" size=30></p>");
        r.writeLine("<p>Enter cache size (d for default)");
        // The field starts at 0; the post handler keeps the default only for the letter d, in
        // either case, and otherwise parses the text as an integer.
        r.writeLine("<input name=\"cache_size\" size=4 value=0></p>");
        r.writeLine("<input type=\"submit\" value=\"Lookup\"></p>");
        r.writeLine("</center></html></body>");
        return r;
    }
}
