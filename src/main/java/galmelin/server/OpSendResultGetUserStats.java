package galmelin.server;

import java.io.IOException;

import galmelin.filebase.FileTree;
import galmelin.http.BadResponseException;
import galmelin.http.HTTPContentStream;
import galmelin.http.HTTPResponse;
import galmelin.http.POSTWriter;
import galmelin.http.SETIRequestHeader;
import galmelin.jobs.BerkeleyRejectedException;
import galmelin.jsd.ActivityLog;
import galmelin.userbase.Client;
import galmelin.userbase.User;
import galmelin.userbase.res.DuplicateResultException;
import galmelin.userbase.res.Result;

/**
   Dispose of a result, storing it in the hard store.
*/

class OpSendResultGetUserStats extends ServerOperation {
	private HTTPContentStream post_data;

	private User user;
	private Result res;
	private SETIRequestHeader head;
	private FileTree hardstore;

	private Client client;

	OpSendResultGetUserStats(User u, FileTree hs, HTTPContentStream pd, SETIRequestHeader h, Client c) {
		this.hardstore=hs;
		this.post_data=pd;
		this.user=u;
		this.head=h;
		this.client=c;
	}

	public HTTPResponse run() throws BadOperationException, IOException {
		boolean dupl=false;

		try {
			// The result is stored before it is registered. A malformed post loses it, and the
			// client gets no reply.
			res=new Result(hardstore, user, post_data, head);
			user.registerResult(res, client);
		}
		catch (DuplicateResultException e) {
			ActivityLog.logMessage(user+" attempted to submit duplicate result - ignoring");
			dupl=true;
			post_data.cancel(); // no more post input - likely to shut down socket and annoy client
		}
		catch (BadResponseException e) {
			ActivityLog.logException("client submitting result - result lost", e);
			// DuplicateResultException is a subclass of BadResponseException, so this clause must
			// be below the clause concerning it.
			throw new BadOperationException("badly formed request");
		}

		HTTPResponse resp=new HTTPResponse("POST", "", "text/plain", 200, "OK");
		POSTWriter pw=new POSTWriter(resp);
		// A duplicate still gets the user's stats, with the duplicate status instead of 0.
		writeHeader(pw, dupl ? BerkeleyRejectedException.ERR_DUPLICATERESULT : 0);
		user.writeToPost(pw, true);

		return resp;
	}

	/**
	 * The result was registered in run, so it is kept even when the reply could not be sent.
	 */
	void failed(Exception x) {
		ActivityLog.logException("client submitting result - result kept", x);
		complete();
	}

	public String toString() {
		if(res==null) return user+" - send_result_get_user_stats";
		return user+" - send_result_get_user_stats; "+res.dataName();
	}
}
