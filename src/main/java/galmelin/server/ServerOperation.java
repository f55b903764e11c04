package galmelin.server;

import java.io.IOException;

import galmelin.http.HTTPResponse;
import galmelin.http.POSTWriter;

/** defines the basic operation a server must do. These represent the
    actual operations that a client can make, and parameters for those
    operations. */
public abstract class ServerOperation {
	/** Tells the operation to do whatever it wishes to do, and
	    returns a reply to be conveyed to the client. If the reply
	    cannot be written or transmitted, failed(Exception) will be
	    called to handle the response. */
	abstract HTTPResponse run() throws BadOperationException, IOException;

	/** Called by ClientHandler when the server response could not be
	    written or transmitted. */
	abstract void failed(Exception x) throws IOException;

	/** called after a successful connection has been confirmed. */
	void complete() { }

	void writeHeader(POSTWriter pw) throws IOException {
		// Status 0 means success.
		writeHeader(pw, 0);
	}

	void writeHeader(POSTWriter pw, int err_code) throws IOException {
		// The header must end with end_reply_header, and callers write any body after it. The
		// version sent is 0.50 with quit 0.
		pw.writeParam("status", err_code);
		pw.writeParam("major_version", 0);
		pw.writeParam("minor_version", 50);
		pw.writeParam("major_version_comment", "");
		pw.writeParam("minor_version_comment", "");
		pw.writeParam("message", "");
		pw.writeParam("message_url", "");
		pw.writeParam("quit", 0);
		pw.writeLine("end_reply_header");
	}
}
