/*
 * Writes a bare HTTP/1.0 401 response asking the client for Basic credentials in the given realm,
 * each line ending in CRLF.
 */
package galmelin.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  Writes out a challenge requesting basic auth authentication from the
 *  client.
 */
public class BasicAuthChallenge {
    String docname,realm;
    public BasicAuthChallenge(String docname,String realm) {
	this.docname=docname;
        this.realm=realm;
    }

    private void writeln(OutputStream out, String s) 
        throws IOException
    {
        out.write(s.getBytes());
        out.write('\r');
        out.write('\n');
    }

    public void writeOut(OutputStream out) throws IOException {
        writeln(out,"HTTP/1.0 401 Not Authorised");
        writeln(out,"WWW-Authenticate: Basic realm=\""+realm+"\"");
        // The empty line ends the headers, so the response carries no body.
        writeln(out,"");
    }
}
