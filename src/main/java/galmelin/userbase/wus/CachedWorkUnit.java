/*
 * Keeps a work unit either as a live HTTP stream (softstore) or as a stored copy in a FileTree
 * (hardstore), and moves it from the first to the second. The stream constructors parse the
 * header, then hand the unit to the FileTree to write out while hardstore is still null, so any
 * call back into writeToPost or isLost during that write sees only the stream. Once hardstore is
 * set, posting, deleting, marking and logging the unit all go through the FileTree. A separate
 * slot lets one caller leave an OutputStream for another to take once.
 */
package galmelin.userbase.wus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import galmelin.filebase.FileTree;
import galmelin.http.BadResponseException;
import galmelin.http.HTTPContentStream;
import galmelin.http.HTTPResponse;
import galmelin.http.POSTWriter;
import galmelin.userbase.Client;
import galmelin.userbase.User;

public class CachedWorkUnit extends ProcessableWorkUnit {

	/**
	 * Live source of the unit's body; writeToPost consumes it once and then sets it to null.
	 */
	private HTTPContentStream softstore;
	/**
	 * Null until writeOut returns in the stream constructors; a unit with both stores null counts
	 * as lost.
	 */
	private FileTree hardstore;

	private OutputStream file_stream;

	public CachedWorkUnit (FileTree hardstore, User user, HTTPContentStream softstore) throws IOException, BadResponseException {
		// With no client or response, the unit is written out plainly and starts unprocessed.
		this(hardstore, user, softstore, null, null);
	}

	//with a response, the unit is passed on while it is written out and counts as being processed
	public CachedWorkUnit (FileTree hardstore, User user, HTTPContentStream softstore, Client machine, HTTPResponse response) throws IOException, BadResponseException {
		// Must come first: it consumes type, task, version and name, leaving the info lines and
		// body on the stream for the write that follows.
		parseHeader(softstore);

		this.user = user;
		this.softstore = softstore;
		this.hardstore = null;

		if (response == null) {
			hardstore.writeOut(this);
		}

		else {
			proc = true;
			hardstore.writeOut(this, response);
		}

		// Reached only if writeOut succeeded; a failed write aborts construction.
		this.hardstore = hardstore;
		download_date = new Date();
		on_machine = machine;
	}


	//parses a stored unit
	public CachedWorkUnit (FileTree hardstore, User user, InputStream input, Date download_date) throws IOException {
		HTTPContentStream softstore = new HTTPContentStream(input);

		try {
			parseHeader(softstore);
			// A stored unit is read at once, header and then info lines up to tape_version;
			// softstore here is a local, so the field stays null and posts read the stored
			// container.
			scanInfo(softstore);
		}
		catch (BadResponseException e) {
			// Parse errors are turned into IOException, so callers of this constructor handle one
			// exception type.
			throw new IOException("Badly formed file : " + e.getMessage());
		}

		this.user = user;
		this.hardstore = hardstore;
		this.download_date = download_date;
	}

	public PastWorkUnit nowProcessed (Client client) throws IOException {
		if (hardstore == null)
			throw new IOException("not stored");

		// The stored copy is removed before the FileTree logs the unit and builds its
		// PastWorkUnit.
		hardstore.delete(this);
		return hardstore.logWorkUnit(this, client);
	}

	public void delete () throws IOException {
		if (hardstore != null) {
			hardstore.delete(this);
		}
	}

	public void writeToPost (POSTWriter wr) throws IOException {
		if (hardstore != null) {
			// A stored copy takes precedence over the stream and can be posted any number of
			// times.
			wr.writeHardStream(hardstore.readContainer(this));
		}
		else if (softstore != null) {
			wr.writeParam("type", "work unit");
			wr.writeParam("task", data_task);
			wr.writeParam("version", data_version);
			wr.writeParam("name", data_name);
			wr.writeLine("end_header");

			// scanInfo both parses the info lines and echoes them to the writer, then the rest of
			// the stream is copied; clearing softstore means a later post with no hardstore
			// throws.
			scanInfo(softstore, wr);
			wr.writeSoftStream(softstore);
			softstore = null;
		}
		else
			throw new IOException("lost work unit!");
	}

	public synchronized void markProcessing (Client machine) throws IOException {
		if (machine == null)
			hardstore.markProcessing(this);
		else
			hardstore.markProcessing(this, machine);
		// on_machine may become null here, so procMachineName falls back to the reported name or
		// an empty string.
		on_machine = machine;
		proc = true;
	}

	public synchronized void restore () throws IOException {
		if (hardstore != null)
			hardstore.restore(this);

		proc = false;
	}

	public synchronized boolean isLost () {
		if (softstore == null && hardstore == null)
			return true;

		return false;
	}

	public synchronized void setFileStream (OutputStream stream) {
		file_stream = stream;
	}

	public synchronized OutputStream getFileStream () {
		// Take-once: the slot is cleared, so a second call returns null until setFileStream is
		// called again.
		OutputStream stream = file_stream;
		file_stream = null;
		return stream;
	}
}
