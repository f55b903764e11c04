/*
 * Serves one accepted connection on its own thread. It reads a single HTTP request, hands GET
 * requests to the web interface when one is present, and turns POST requests into a
 * ServerOperation chosen by the operation name. For POST, the reply is written, then a read waits
 * for the client before complete is called; a failure while writing or confirming goes to failed
 * instead. Exceptions are logged, and the socket is closed either way.
 */
package galmelin.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import galmelin.http.BasicAuthChallenge;
import galmelin.http.HTTPContentStream;
import galmelin.http.HTTPIncomingRequest;
import galmelin.http.HTTPResponse;
import galmelin.http.MalformedHeaderException;
import galmelin.http.SETIRequestHeader;
import galmelin.jobs.BerkeleyRejectedException;
import galmelin.jsd.ActivityLog;
import galmelin.parser.POSTParser;
import galmelin.security.Administrator;
import galmelin.ui.ChallengeException;
import galmelin.ui.UIListener;
import galmelin.userbase.Client;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;

class ClientHandler extends Thread {
	private Socket sock;
	private OutputStream out;
	private UserBase users;
	private String berkhost;

	private UIListener uil;
	private galmelin.security.SecurityManager secman;

	/**
	 * Milliseconds the confirming read may wait after a reply, for every operation other than
	 * get_work_unit.
	 */
	private static final int so_timeout=4000;

	ClientHandler(ThreadGroup tg, galmelin.security.SecurityManager secman, String berkhost, UserBase users, Socket s) {
		super(tg, "client connection");
		sock = s;
		this.users=users;
		this.berkhost=berkhost;
		this.uil = null;
		this.secman=secman;
	}

	ClientHandler(ThreadGroup tg, galmelin.security.SecurityManager secman, String berkhost, UserBase users, Socket s, UIListener uil) {
		this(tg, secman, berkhost, users, s);
		this.uil = uil;
	}

	public void run() {
		boolean check_cache=false;

		try {
			InputStream i=sock.getInputStream();
			out=sock.getOutputStream();

			HTTPIncomingRequest req=new HTTPIncomingRequest(i);

			if(req.getType().equals("POST")) {
				processPost(sock.getOutputStream(), req.getContent(), i);
				check_cache=true;
			} else if(req.getType().equals("GET")) {
				processGet(sock.getInetAddress(), sock.getOutputStream(), req);
			}
			sock.close();
		}
		catch(Exception x) {
			ActivityLog.logException("processing SETI client request", x);
			try { sock.close(); } catch(Exception e) { }			// don't care
		}
		// Reached after an exception too, but check_cache is only true when processPost returned
		// without throwing.
		if(check_cache) users.checkCacheLevels();
	}

	private void processGet(InetAddress ia, OutputStream out, HTTPIncomingRequest req) {
		if(uil==null) return; // no web interface available

		Administrator admin=secman.lookupAdmin(ia, req);
		try {
			uil.process(admin, req, out);
		}
		catch (ChallengeException e) {
			// An auth challenge for the realm "galmeLin" is sent instead. A failure to write it
			// is ignored.
			BasicAuthChallenge bac=new BasicAuthChallenge(req.getDoc(),"galmeLin");
			try { bac.writeOut(out); }
			catch (Exception x) { }
		}
	}

	private void processPost(OutputStream out, HTTPContentStream content, InputStream in) throws
		IOException, MalformedHeaderException, BadOperationException {

		POSTParser prs=new POSTParser(content);

		SETIRequestHeader headers=new SETIRequestHeader(prs);
		String op=headers.dataOperation();
		long id=headers.dataUserID();

		Client cl=new Client(sock.getInetAddress(), headers);
		User u;

		// Only a positive id is looked up. Zero or below leaves u null, so every operation past
		// the two name checks below is rejected as an unknown account.
		if(id > 0) u=users.lookupConnect(id);
		else u=null;

		ServerOperation sop=null;

		// and the operation itself

		if(op.equals("lookup_user_name")) {
			// These two are matched before the user checks, so they are answered even without a
			// valid id.
			sop=new OpLookupUserName(secman, prs, users);
		}

		else if(op.equals("create_user")) {
			sop=new OpReject(-33, op, "unimplemented operation");
		}

		else if (u==null) {
			sop=new OpReject(BerkeleyRejectedException.ERR_UNKNOWNACCOUNT, op, "no user specified");
		}

		else if (!secman.allowUser(u)) {
			sop=new OpReject(BerkeleyRejectedException.ERR_UNKNOWNACCOUNT, op, "user not permitted");
		}

		else if (op.equals("get_work_unit")) {
			sop=new OpGetWorkUnit(users, u, prs, cl);
		}

		else if (op.equals("send_result_get_user_stats")) {
			sop=new OpSendResultGetUserStats(u, users.getHardStore(), content, headers, cl);
		}

		// A permitted user with an unrecognised operation leaves sop null. The exception reaches
		// run, which logs it and closes the socket without a reply.
		if(sop==null) {
			throw new MalformedHeaderException("unimplemented operation: "+op);
		}

		ActivityLog.logClientReq(sop);
		// Exceptions from run propagate out of processPost, so failed is not called for them.
		HTTPResponse resp=sop.run();

		try {
			resp.writeOut(berkhost, out);
			try {
				// The read returns when the client sends a byte or closes, or throws once the 4000
				// ms timeout passes. For other operations that exception is swallowed so complete
				// still runs; get_work_unit sets no timeout here and rethrows, sending the failure
				// to failed.
				if(!(sop instanceof OpGetWorkUnit)) sock.setSoTimeout(so_timeout);
				in.read();
			} catch (IOException e) {
				if(sop instanceof OpGetWorkUnit) throw e;		// otherwise desired behaviour
			}
			sock.setSoTimeout(0);
			sop.complete();
			ActivityLog.logClientReqComplete(sop);
		}
		catch (Exception e) { sop.failed(e); }
	}
}
