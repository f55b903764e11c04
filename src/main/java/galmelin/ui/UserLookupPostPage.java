/*
 * Handles the lookup form submission: it reads the email and cache-size parameters from the
 * request path, then either reports that the user is already known or queues a deferred lookup
 * through the user base. Every outcome, including bad input and failures, is written into the same
 * 200 OK page rather than returned as an error status.
 */
package galmelin.ui;

import java.io.IOException;

import galmelin.http.HTTPResponse;
import galmelin.jobs.AlreadyQueuedException;
import galmelin.security.Administrator;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;

// handle a POST from UserLookupPage, sending off a lookup query to Berkeley
class UserLookupPostPage extends PageWriter {

    private UserBase users;
    private Administrator admin;

    UserLookupPostPage(Administrator admin, boolean can_login, UserBase users) {
        super(admin, can_login);
        this.users = users;
        this.admin = admin;
    }

    public HTTPResponse writePage(String path) throws IOException,
        NotFoundException {
        HTTPResponse r = new HTTPResponse("GET", path, "text/html", 200, "OK");
        r.writeLine("<html><head><title>galmeLin - User Lookup Requested" +
            "</title></head><body>");
        writeHeader(r);
        r.writeLine("<center><h2>User Lookup Requested</h2></center>");
        r.writeLine("<a href=\"/users/index.html\">" +
            "back to user list page</a><center>");
        // Parses the submitted parameters out of the path before they are read below.
        scanPost(path);
        try {
            String email = readPostParam("email_addr");
            int cache_size = User.DEFAULTCACHESIZE;
            String csize = readPostParam("cache_size");
            // Only "d" or "D" keeps the default; anything else goes to parseInt, so "abc" or an
            // empty field raises NumberFormatException and the cache-size message is shown.
            if (!csize.toLowerCase().equals("d"))
                cache_size = Integer.parseInt(csize);

            User known = users.lookup(email);
            // A known user whose lookup is still pending also falls through to lookupLater; the
            // AlreadyQueuedException handler below reports a request that is already queued.
            if (known != null && !known.lookupPending()) {
                r.writeLine("<h4>User '"+escapeHtml(email)+
                    "' is already known.</h4>");
            } else {
                users.lookupLater(email, cache_size);

                r.writeLine("<h4>A lookup has been requested for "+
                    escapeHtml(email)+"</h4>");
            }
        } catch(NumberFormatException ex) {
            r.writeLine("<h4>You did not provide a valid number " +
                "for the cache size</h4>");
        } catch(AlreadyQueuedException ex) {
            r.writeLine("<h4>A lookup for this user has already been " +
                "requested - try connecting to Berkeley</h4>");
        } catch(Exception ex) {
            r.writeLine("<h4>An unexpected error occurred: " +
                ex + "</h4>");
        }

        r.writeLine("</center></html></body>");
        return r;
    }

    // encode text for inclusion in HTML
    private static String escapeHtml(String s) {
        // Replaces the five HTML-special characters with entities, e.g. a<b&"c" becomes
        // a&lt;b&amp;&quot;c&quot;; null comes back as null.
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i ++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
