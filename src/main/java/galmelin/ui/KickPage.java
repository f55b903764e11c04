/*
 * Page that nudges the JobManager into trying a server connection. writePage calls jobman.kick
 * once and turns its result code into a message, then links to the status page. kick is called on
 * every render, so reloading the page kicks again.
 */
package galmelin.ui;

import java.io.IOException;

import galmelin.http.HTTPResponse;
import galmelin.jobs.JobManager;
import galmelin.security.Administrator;

class KickPage extends PageWriter
{
    private JobManager jobman;

    KickPage(Administrator admin, boolean allow_login, JobManager jobman)
    {
        super(admin, allow_login);
        this.jobman = jobman;
    }

    public HTTPResponse writePage(String doc_name) throws IOException
    {
        HTTPResponse reply = new HTTPResponse("GET", doc_name, "text/html", 200, "OK");
        reply.writeLine("<html><head><title>galmeLin has been kicked</title></head><body>");
        writeHeader(reply);
        reply.writeLine("<center><h1>Ouch!</h1>");
        // Exactly four codes are handled. Any other return value adds no message line, and the
        // page goes straight to the status link.
        switch(jobman.kick())
        {
            case JobManager.KICK_NOTHING:
                reply.writeLine("<h3>There is nothing to do.</h3>");
                break;

            case JobManager.KICK_BUSY:
                reply.writeLine("<h3>galmeLin is currently busy talking to Berkeley</h3>");
                break;

            case JobManager.KICK_TRYING:
                reply.writeLine("<h3>Attempting to connect to server</h3>");
                break;

            // KICK_TRYINGWIN reports a connection attempt made outside the configured connect
            // window.
            case JobManager.KICK_TRYINGWIN:
                reply.writeLine("<h3>Attempting to connect to server (outside a connect window)</h3>");
                break;
        }
        reply.writeLine("<a href=\"/server.html\">View current connection status</a>");
        reply.writeLine("</center></html></body>");
        return(reply);
    }
}
