/*
 * Page that deletes one work unit from a user's list as a side effect of being rendered. The User
 * and ProcessableWorkUnit are fixed at construction, so each writePage call deletes that same unit
 * again.
 */
package galmelin.ui;

import java.io.IOException;

import galmelin.http.HTTPResponse;
import galmelin.security.Administrator;
import galmelin.userbase.User;
import galmelin.userbase.wus.ProcessableWorkUnit;

class DeleteWorkUnitPage extends PageWriter
{
    private User user;
    private ProcessableWorkUnit wu;

    DeleteWorkUnitPage(Administrator admin, boolean allow_login,
        User user, ProcessableWorkUnit wu)
    {
        super(admin, allow_login);
        this.user = user;
        this.wu = wu;
    }

    public HTTPResponse writePage(String doc_name) throws IOException, NotFoundException
    {
        HTTPResponse reply = new HTTPResponse("GET", doc_name, "text/html", 200, "OK"); 
        reply.writeLine("<html><head><title>Delete Work Unit</title></head><body>");
        writeHeader(reply);
        reply.writeLine("<center><h2>Delete Work Unit</h2>");
        // The deletion happens after the header is written. If deleteWorkUnit throws, the
        // confirmation line is never written and no reply is returned.
        user.deleteWorkUnit(wu);
        reply.writeLine("<p>Work unit "+wu+" has been deleted</p>");
        // The relative link goes one directory up from the current page's path to reach the user
        // summary index.
        reply.writeLine("<a href=\"../index.html\">back to user summary page</a>");
        reply.writeLine("</center></html></body>");
        return(reply);
    }
}
