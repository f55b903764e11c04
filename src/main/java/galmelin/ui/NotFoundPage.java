package galmelin.ui;

import java.io.IOException;

import galmelin.http.HTTPResponse;
import galmelin.security.Administrator;

// used to produce a page saying the document requested was not found
class NotFoundPage extends PageWriter
{
    NotFoundPage(Administrator admin)
    {
        super(admin, false); // no login allowed
    }

    // makes the requested name safe to place in the html
    private static String escapeHtml(String text)
    {
        if(text == null)
            return(null);
        return(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
    }

    public HTTPResponse writePage(String doc_name) throws IOException
    {
        HTTPResponse reply = new HTTPResponse("GET", doc_name, "text/html", 404, "Not found");
        reply.writeLine("<html><body>");
        reply.writeLine("<h1>Not found</h1>");
        reply.writeLine("<h2>"+escapeHtml(doc_name)+"</h2>");
        reply.writeLine("<font 5>This document is not known - try /index.html");
        reply.writeLine("</html></body>");
        return(reply);
    }
}
