/*
 * Runs the "get_work_unit" job for a user. The request carries data_class 0, readResponse wraps
 * the download stream in a work unit, and succeeded or failed then report the outcome to the user
 * and the hard store. hardstore is set only by prepare, and readResponse, succeeded and failed all
 * read it. When an HTTPResponse and a Client are supplied, the unit is built to relay to that
 * client; with the one-argument constructor the unit is only cached.
 */
package galmelin.jobs;

import java.io.IOException;

import galmelin.filebase.FileTree;
import galmelin.http.BadResponseException;
import galmelin.http.HTTPContentStream;
import galmelin.http.HTTPResponse;
import galmelin.http.POSTWriter;
import galmelin.http.PipeException;
import galmelin.jsd.ActivityLog;
import galmelin.userbase.Client;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;
import galmelin.userbase.wus.CachedWorkUnit;
import galmelin.userbase.wus.GhostWorkUnit;
import galmelin.userbase.wus.ProcessableWorkUnit;

public class WorkUnitRequest extends BerkeleyJob {
	private FileTree hardstore;

	private ProcessableWorkUnit newunit;

	private HTTPContentStream download_stream;

	private HTTPResponse cc;
	private Client to_host;

	String getOperation() {
		return "get_work_unit";
	}

 	public WorkUnitRequest(User user) {
		super(user);
	}
	
	public WorkUnitRequest(User user, HTTPResponse cc, Client to_host) {
		super(user);
		this.cc = cc;
		this.to_host = to_host;
	}
	
	public void prepare(UserBase base) {
		this.hardstore = base.getHardStore();
	}

	void writeJob(POSTWriter writer) throws IOException {
		writer.writeParam("data_class", 0);
	}

	void readResponse(HTTPContentStream download_stream)
		throws BadResponseException, IOException {

		User user = getUser();
		
		this.download_stream = download_stream;
		// With a client to relay to, a user whose noCache is set gets a GhostWorkUnit, which is
		// not given the hard store; otherwise a CachedWorkUnit is created.
		if (cc != null) {
			if (this.user.noCache())
				newunit = new GhostWorkUnit(user, download_stream, cc, to_host);
			else
				newunit = new CachedWorkUnit(
					hardstore, user, download_stream, to_host, cc);
		} else {
			newunit = new CachedWorkUnit(hardstore, getUser(), download_stream);
		}
	}

	void succeeded() {
		user.jobSucceeded(this);
		// Only relayed requests tell the hard store that the unit has finished loading.
		if (to_host != null) hardstore.loadingComplete(newunit, to_host);
	}

	void succeeded(PipeException e) {
		try {
			newunit.clientFailed();
		} catch (Exception e1) { }
		ActivityLog.logBerkJobComplete(this);
		succeeded();
	}
	

	void failed(Exception e) {
		if (e instanceof PipeException) {
			PipeException pe = (PipeException) e;
			// A pipe error that comes from the client and from the primary only counts as success.
			// The unit is told its client failed, with any error from that ignored, and the job
			// then completes normally.
			if (pe.fromClient() && pe.fromPrimaryOnly()) {
				succeeded(pe);
				return;
			}
		}
		
		super.failed(e);
		
		ActivityLog.logException("requesting workunit", e);

		if (e instanceof BerkeleyRejectedException) {
			user.jobRejected(this, (BerkeleyRejectedException) e);
		} else {
			user.jobFailed(this);
		}

		// A failed cached unit is handed back to the hard store; a GhostWorkUnit or a null unit is
		// skipped.
		if (newunit instanceof CachedWorkUnit)
			hardstore.loadingFailed((CachedWorkUnit) newunit);
	}

	public ProcessableWorkUnit getWorkUnit() {
		return newunit;
	}

	public String describe() {
		return "fetch work unit";
	}

	public String status() {
		// Uses integer division, so 1535 transferred shows as "downloading.. 1k".
		if (download_stream != null && !hasFinished()) {
			return new StringBuffer("downloading.. ").
			append(download_stream.transferred() / 1024).
			append("k").toString();
		}
		return super.status();
	}

	public String toString() {
		String s = getUser() + " - " + describe();
		if (newunit == null) return s;
		return s + "; " + newunit.dataName();
	}
}
