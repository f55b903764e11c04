/*
 * Represents a work unit whose body is not kept: it is either rebuilt from a name and download
 * date with an optional FileTree flag, or streamed once straight into an HTTP response. Every
 * constructor marks it as being processed, and isLost always reports true. When a flag store is
 * present, delete, restore and nowProcessed act on it.
 */
package galmelin.userbase.wus;

import java.io.IOException;
import java.util.Date;

import galmelin.filebase.FileTree;
import galmelin.http.BadResponseException;
import galmelin.http.HTTPContentStream;
import galmelin.http.HTTPResponse;
import galmelin.http.POSTWriter;
import galmelin.userbase.Client;
import galmelin.userbase.User;

public class GhostWorkUnit extends ProcessableWorkUnit {

	private HTTPContentStream softstore;
	private FileTree flagstore;


	/**
	 * No header is parsed here, so task, version and info fields keep their defaults; only the
	 * name and date are known.
	 */
	public GhostWorkUnit (FileTree flagstore, User user, String name, Date download_date) {
		data_name = name;
		this.download_date = download_date;
		softstore = null;
		this.flagstore = flagstore;
		this.user = user;
		proc = true;
	}


	public GhostWorkUnit (FileTree flagstore, User user, String name, Date download_date, Client machine) {
		this(flagstore, user, name, download_date);
		on_machine = machine;
	}


	//passes the unit straight through to the response
	public GhostWorkUnit (User user, HTTPContentStream softstore, HTTPResponse resp, Client on_machine) throws IOException, BadResponseException {
		// The header is read first so writeToPost can emit it again ahead of the info lines and
		// body.
		parseHeader(softstore);

		this.user = user;
		proc = true;
		this.softstore = softstore;
		POSTWriter wr = new POSTWriter(resp);
		wr.setPassThrough();
		writeToPost(wr);

		download_date = new Date();
		// writeToPost has already drained and cleared the stream, so any later post throws.
		this.softstore = null;
		this.on_machine = on_machine;
	}

	public PastWorkUnit nowProcessed (Client client) throws IOException {
		// Only the flag is removed; no PastWorkUnit is built, so callers always get null.
		if (flagstore != null)
			flagstore.delete(this);
		return null;
	}

	public void delete () throws IOException {
		if (flagstore != null)
			flagstore.delete(this);
	}

	public void writeToPost (POSTWriter wr) throws IOException {
		if (softstore != null) {
			wr.writeParam("type", "work unit");
			wr.writeParam("task", data_task);
			wr.writeParam("version", data_version);
			wr.writeParam("name", data_name);
			wr.writeLine("end_header");

			scanInfo(softstore, wr);
			wr.writeSoftStream(softstore);
			softstore = null;
		}
		else
			throw new IOException("lost work unit!");
	}

	public synchronized void restore () throws IOException {
		if (flagstore != null)
			flagstore.restore(this);

		proc = false;
	}

	public synchronized boolean beingProcessed () {
		return proc;
	}

	public synchronized boolean isLost () {	return true; }

	/**
	 * Lets a unit from the pass-through constructor, which has no flag store, gain one later.
	 */
	public void setFlagStore (FileTree flagstore) {
		this.flagstore = flagstore;
	}
}
