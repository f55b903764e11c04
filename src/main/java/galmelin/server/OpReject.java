/*
 * Builds a reply holding only the standard header with the given error code. op_code and reason
 * are used only by toString.
 */
package galmelin.server;

import java.io.IOException;

import galmelin.http.HTTPResponse;
import galmelin.http.POSTWriter;

/**
   Reject the request and pray the client will connect again later.
*/
class OpReject extends ServerOperation {
	private int err_code;
	private String op_code;
	private String reason;

	OpReject(int err_code, String op_code, String reason) {
		this.err_code=err_code;
		this.op_code=op_code;
		this.reason=reason;
	}

	public HTTPResponse run() throws BadOperationException, IOException {
		HTTPResponse res=new HTTPResponse("POST", "", "text/html", 200, "OK");
		POSTWriter pw = new POSTWriter(res);
		writeHeader(pw, err_code);
		return res;
	}

	/**
	 * Nothing to undo when the reply cannot be sent.
	 */
	void failed(Exception x) { }

	public String toString() {
		return "invalid request, responding with code "+err_code+"; "+op_code+" - "+reason;
	}
}
