/*
 * Builds the active-user table page: after the shared header it walks every user the user base
 * knows, skips inactive ones, and writes one row per active user with links and counters. The
 * page-level lookup link and each row's edit link appear only when the administrator can edit
 * users.
 */
package galmelin.ui;

import java.io.IOException;
import java.util.Enumeration;

import galmelin.http.HTTPResponse;
import galmelin.security.Administrator;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;

// writes an HTML page with a list of all the users being served
class UserListPage extends PageWriter {

    private UserBase users;
    private Administrator admin;

    /**
     * Passes the administrator to the base class and also keeps it here for the edit-rights checks
     * in writePage.
     */
    UserListPage(Administrator admin, boolean can_login, UserBase users) {
        super(admin, can_login);
        this.users = users;
        this.admin = admin;
    }

    // writes an HTML page in response to a request whose path is path
    public HTTPResponse writePage(String path) throws IOException {
        HTTPResponse r = new HTTPResponse("GET", path, "text/html", 200, "OK");
        r.writeLine("<html><head><title>galmeLin - Active User List</title>" +
        "</head><body>");
        writeHeader(r);
        if (admin.canEditUsers()) {
            r.writeLine("<a href=\"/users/lookup.html\">lookup new user</a>");
        }
        r.writeLine("<center><h2>Active Users</h2>");

        r.writeLine("<table border=1 cellspacing=0 bgcolor=skyblue>");
        r.writeLine("<tr bgcolor=lightsteelblue><th><th>Name" +
            "<th>Cache size<th>Total WU's" +
            "<th>Queued Results<th>Waiting WU's<th>Active WU's<th>Dirty?</tr>");
        // The enumeration covers all known users, active or not, so an empty or all-inactive user
        // base produces a table with only the heading row.
        Enumeration e = users.knownUsers();
        while(e.hasMoreElements()) {
            User u = (User)e.nextElement();
            if (u.isActive()) {
                r.writeLine("<tr align=center>");
                // Links are built from the user's data ID, so each user's detail and edit pages
                // live under /users/<id>/.
                r.writeLine("<td>" +
                    "<a href=\"/users/"+u.dataID()+"/index.html\">more info..</a>");
                if (admin.canEditUsers()) {
                    r.writeLine("<a href=\"/users/"+u.dataID()+
                        "/edit.html\">edit..</a>");
                }
                r.writeLine("</td>");
                r.writeLine("<td>"+u+"</td>");
                r.writeLine("<td>"+u.getCacheSize()+"</td>");
                r.writeLine("<td>"+u.dataNResults()+"</td>");
                r.writeLine("<td>"+u.countQueuedResults()+"</td>");
                r.writeLine("<td>"+u.countQueuedWUs()+"</td>");
                r.writeLine("<td>"+u.countActiveWUs()+"</td>");
                if (u.isDirty()) {
                    r.writeLine("<td>Yes</td>");
                }
                r.writeLine("</tr>");
            }
        }
        r.writeLine("</table>");

        r.writeLine("</center></html></body>");
        return r;
    }
}
