/*
 * Page that takes a work unit back out of processing for one user. It checks user.isActive first,
 * so only an active unit is passed to restoreWorkUnit. An inactive unit is reported as already
 * waiting and is left untouched.
 */
package galmelin.ui;

import java.io.IOException;

import galmelin.http.HTTPResponse;
import galmelin.security.Administrator;
import galmelin.userbase.User;
import galmelin.userbase.wus.GhostWorkUnit;
import galmelin.userbase.wus.ProcessableWorkUnit;

class RestoreWorkUnitPage extends PageWriter
{
    private User user;
    private ProcessableWorkUnit wu;

    RestoreWorkUnitPage(Administrator admin, boolean allow_login, User user, ProcessableWorkUnit wu)
    {
        super(admin, allow_login);
        this.user = user;
        this.wu = wu;
    }

    public HTTPResponse writePage(String doc_name) throws IOException, NotFoundException
    {
        HTTPResponse reply = new HTTPResponse("GET", doc_name, "text/html", 200, "OK");
        reply.writeLine("<html><head><title>Restore Work Unit</title></head><body>");
        writeHeader(reply);
        reply.writeLine("<center><h2>Restore Work Unit</h2>");
        // The isActive test decides between acting and only reporting. Calling the page for a unit
        // already on the waiting queue changes nothing.
        if(user.isActive(wu))
        {
            user.restoreWorkUnit(wu);
            // The result depends on the unit's type. A GhostWorkUnit (pass-through) is just
            // dropped from processing, while any other unit is put back on the waiting queue.
            if(wu instanceof GhostWorkUnit)
                reply.writeLine("<p>Work unit "+wu+" has been removed from the processing list. (it was a pass through work unit.)</p>");
            else
                reply.writeLine("<p>Work unit "+wu+" has been replaced on the waiting queue</p>");
        }
        else
            reply.writeLine("<p>Work unit "+wu+" is already on the waiting queue</p>");
        reply.writeLine("<a href=\"../index.html\">back to user summary page</a>");
        reply.writeLine("</center></html></body>");
        return(reply);
    }
}
