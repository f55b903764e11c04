/*
 * Page that asks the program to shut down. writePage fills the reply with the exit notice and then
 * calls SetiDoor.requestExit. The reply is still returned afterwards, so the caller can send the
 * notice.
 */
package galmelin.ui;

import java.io.IOException;

import galmelin.http.HTTPResponse;
import galmelin.jsd.SetiDoor;
import galmelin.security.Administrator;

class ExitPage extends PageWriter
{
    ExitPage(Administrator admin)
    {
        super(admin, false); // no login allowed
    }

    public HTTPResponse writePage(String doc_name) throws IOException
    {
        HTTPResponse reply = new HTTPResponse("GET", doc_name, "text/html", 200, "OK");
        reply.writeLine("<html><head><title>galmeLin - Exit</title></head><body>");
        writeHeader(reply);
        reply.writeLine("<center><h1>Exit</h1>");
        reply.writeLine("<p>galmeLin will exit once all connections have been closed</p>");
        reply.writeLine("</center></html></body>");
        // Requested only after the whole body is written, so the page content is complete before
        // the exit is signalled.
        SetiDoor.requestExit();
        return(reply);
    }
}
