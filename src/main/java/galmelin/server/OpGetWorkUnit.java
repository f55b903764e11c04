/*
 * Answers get_work_unit with a work unit taken from the user's queue or, when none is queued, by
 * passing the request through with a WorkUnitRequest that fills the same response. After
 * ClientHandler confirms delivery, complete releases the pass-through connection and records the
 * fetch. failed releases it with the error and puts a dequeued unit back on the user.
 */
package galmelin.server;

import java.io.IOException;

import galmelin.http.BadResponseException;
import galmelin.http.HTTPResponse;
import galmelin.http.POSTWriter;
import galmelin.jobs.WorkUnitRequest;
import galmelin.jsd.ActivityLog;
import galmelin.parser.Parser;
import galmelin.userbase.Client;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;
import galmelin.userbase.wus.ProcessableWorkUnit;

/**
   Get the work unit...
*/

class OpGetWorkUnit extends ServerOperation {
	private Parser parser;
	private ProcessableWorkUnit sending;
	private User user;
	private UserBase ub;
	private WorkUnitRequest runner;
	private Client address;

	OpGetWorkUnit(UserBase ub, User u, Parser prs, Client a) {
		this.ub=ub;
		this.user=u;
		this.parser=prs;
		this.address=a;
	}

	public HTTPResponse run() throws BadOperationException, IOException {
		try {
			// data_class must parse as an int, otherwise the request is refused.
			parser.parseParamInt("data_class");
		}
		catch(BadResponseException br) {
			throw new BadOperationException("bad work unit request format");
		}

		HTTPResponse resp=new HTTPResponse("POST", "", "text/plain", 200, "OK");
		POSTWriter pw=new POSTWriter(resp);
		// The header is written before a source is chosen, so both paths reply with status 0.
		writeHeader(pw);

		try {
			// Any exception while dequeuing is treated as an empty queue and falls through to
			// pass-through.
			sending=user.dequeueWorkUnit(address);
		}
		catch(Exception e) {
			sending=null;
		}

		if(sending==null) {
			// nothing queued for this user: pass the request through to Berkeley
			runner=new WorkUnitRequest(user, resp, address);
			runner.prepare(ub);

			try {
				runner.openSocket();
			} catch (Exception e) {
				throw new IOException("cache empty"); // Internal cache empty, can't open connection
			}

			runner.holdOpen();

			try {
				runner.execute();
			}
			catch(Exception e) {
				ActivityLog.logMessage(user, "couldn't answer wu request - cache empty & Berkeley connection failed");
				throw new IOException("cache empty");
			}
		} else {
			sending.writeToPost(pw);
		}

		return resp;
	}

	void complete() {
		if(runner!=null) {
			runner.readyToClose();
			runner=null;
		}
		user.fetchedWorkUnit();
	}

	public void failed(Exception x) throws IOException {
		if(runner!=null) {
			runner.readyToClose(x);
			runner=null;
		}
		ActivityLog.logMessage(user, "wu fetch request from client failed; "+x.getMessage());
		// In pass-through mode nothing was dequeued, so there is nothing to restore.
		if(sending==null) return;
		user.restoreWorkUnit(sending);
	}

	public String toString() {
		if(sending == null)
			return user+" - get_work_unit (pass through)";

		return user+" - get_work_unit; "+sending.dataName();
	}
}
