/*
 * Serves the HTTP user interface: process checks the request's authorisation header and renders
 * the requested page either as the given administrator or as a Guest, then writes the response to
 * the stream. fetchDocument maps the document path to a PageWriter. It falls back to a
 * NotFoundPage when no route matches or when a writer raises NotFoundException. The user base, job
 * manager and job queue are held only to be passed to the page writers that need them.
 */
package galmelin.ui;

import java.io.IOException;
import java.io.OutputStream;

import galmelin.http.HTTPIncomingRequest;
import galmelin.http.HTTPResponse;
import galmelin.jobs.JobManager;
import galmelin.jobs.JobQueue;
import galmelin.jsd.ActivityLog;
import galmelin.jsd.Config;
import galmelin.security.Administrator;
import galmelin.security.Guest;
import galmelin.userbase.UserBase;

public class UIListener extends Thread {

    private UserBase users;
    private JobManager jobman;
    private JobQueue jobq;

    /**
     * Construction fails with an IOException when Config.enable_ui is off, so no listener exists
     * while the interface is disabled.
     */
    public UIListener(UserBase users_, JobManager jobman_, JobQueue jobq_) throws IOException {
	users = users_;
	jobman = jobman_;
	jobq = jobq_;
	if (!Config.enable_ui)
	    throw new IOException("User interface has been disabled at user request");
    }

    public void process(Administrator admin, HTTPIncomingRequest got, OutputStream to) throws ChallengeException {
	HTTPResponse response = null;
	try {
	    // A failed authorisation still serves the page, but as a Guest with tryagain set;
	    // requesting /login.html in that state raises ChallengeException.
	    if (!admin.authoriseHeader(got))
		response = fetchDocument(new Guest(), got.getDoc(), true);
	    else
		response = fetchDocument(admin, got.getDoc(), false);
	    response.writeOut(to);
	}

	catch (ChallengeException ce) {
	    // This handler comes before the generic one so that the challenge reaches the caller
	    // instead of being logged and dropped.
	    throw ce;
	}

	catch (Exception e) {
	    ActivityLog.logException("processing HTTP-UI request", e);
	}

	catch (Throwable e) {
	    // Non-Exception throwables are wrapped only so logException can take them; nothing is
	    // written to the stream on either failure path.
	    ActivityLog.logException("processing HTTP-UI request", new Exception(e.toString()));
	}
    }

    private HTTPResponse fetchDocument(Administrator admin, String doc, boolean tryagain) throws IOException, ChallengeException {
	PageWriter writer = null;
	// Exact /users/ paths and the lookup pages are tested before the catch-all
	// startsWith("/users/"). A path whose permission test fails falls through: /users/lookup.html
	// without canEditUsers reaches UserInfoPage, which reports it as not found.
	if (doc.equals("/") || doc.equals("/index.html"))
	    writer = new IndexPage(admin, tryagain);
	else if (doc.equals("/login.html")) {
	    if (tryagain)
		throw new ChallengeException();
	    writer = new IndexPage(admin, tryagain);
	} else if (doc.equals("/config.html") && admin.canReadConfig())
	    writer = new ConfigPage(admin, tryagain);
	else if (doc.equals("/server.html"))
	    writer = new ServerPage(admin, tryagain, jobman, jobq);
	else if (doc.equals("/kick.html") && admin.canKick())
	    writer = new KickPage(admin, tryagain, jobman);
	else if (doc.equals("/exit.html") && admin.canQuit())
	    writer = new ExitPage(admin);
	else if (doc.equals("/users/") || doc.equals("/users/index.html"))
	    writer = new UserListPage(admin, tryagain, users);
	else if (doc.endsWith("/users/lookup.html") && admin.canEditUsers())
	    writer = new UserLookupPage(admin, tryagain, users);
	else if (doc.startsWith("/users/lookup_post.html") && admin.canEditUsers())
	    writer = new UserLookupPostPage(admin, tryagain, users);
	else if (doc.startsWith("/users/"))
	    writer = new UserInfoPage(admin, tryagain, users);

	if (writer == null)
	    writer = new NotFoundPage(admin);

	HTTPResponse resp = null;
	try {
	    resp = writer.writePage(doc);
	}

	catch (NotFoundException nfe) {
	    // An IOException from this second attempt passes through unchanged; anything else,
	    // including a further NotFoundException, becomes an IOException.
	    writer = new NotFoundPage(admin);
	    try {
	    resp = writer.writePage(doc);
	    }

	    catch (IOException ioe) {
		throw ioe;
	    }

	    catch (Exception e) {
		throw new IOException("unexpected error: "+e);
	    }
	}

	// Every page returned from here, including not-found pages, is marked as not cacheable.
	resp.requestNoCache();
	return resp;
    }

}
