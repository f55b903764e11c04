package galmelin.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import galmelin.jobs.JobManager;
import galmelin.jobs.JobQueue;
import galmelin.jsd.ActivityLog;
import galmelin.jsd.Config;
import galmelin.ui.UIListener;
import galmelin.userbase.UserBase;

/** Listens on the data port for connections from clients */
public class ClientListener {

	private UserBase users;
	private JobQueue jobs;

	private ServerSocket sock;
	private String berkhost;

	private boolean must_exit=false;

	private UIListener ui;

	private galmelin.security.SecurityManager secman;

	/** Creates a new ClientListener that listens for connections from
	    clients, to connect instances of <tt>User</tt> to the client
	    <tt>IP</tt> */
	public ClientListener(UserBase users, JobManager jm, JobQueue jobs) throws IOException {
		this.users=users;
		this.jobs=jobs;

		this.secman=Config.secman;

		// The port is bound here, so a port in use makes the constructor throw.
		this.sock=new ServerSocket(Config.port_data_local);
		this.berkhost=Config.name_data_host;

		try{
			this.ui = new UIListener(users, jm, jobs);
		} catch (Exception e) {
			this.ui=null;
		}
	}

	/** Runs this server. */
	public void run() {
		Thread t;
		ThreadGroup tg=new ThreadGroup("open connections");

		while(!must_exit) {
			try {
				Socket newsock=sock.accept();
				// Connections from addresses that are not allowed are closed without a reply.
				if(secman.allowIP(newsock.getInetAddress())) {

					if(ui!=null)
						t=new ClientHandler(tg, secman, berkhost, users, newsock, ui);
					else
						t=new ClientHandler(tg, secman, berkhost, users, newsock);

					t.start();
				} else {
					newsock.close();
				}
			}
			catch (SocketException x) { } // likely exiting...
			catch (Exception e) { ActivityLog.logException("handling client request", e); }
		}

		// wait for all to complete
		Thread[] threads=new Thread[tg.activeCount()+5]; // just to be safe...
		// enumerate fills at most threads.length slots. The spare slots allow for activeCount
		// being an estimate.
		int num=tg.enumerate(threads);
		for(int i=0; i<num; i++) {
			try{ threads[i].join(); } catch(Exception e) { }
		}
	}

	/** Request this object to release resources and stop serving
 	    connections. Must be prepared to catch the resulting
	    exceptions. */
	public void requestExit() {
		// Set before the close, so the loop sees it when accept fails.
		must_exit=true;
		try{ sock.close(); } catch(Exception e) { }
	}
}
