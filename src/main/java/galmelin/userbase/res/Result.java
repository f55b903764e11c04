package galmelin.userbase.res;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import galmelin.filebase.FileTree;
import galmelin.http.BadResponseException;
import galmelin.http.HTTPContentStream;
import galmelin.http.POSTWriter;
import galmelin.http.SETIRequestHeader;
import galmelin.jobs.BerkeleyRejectedException;
import galmelin.jobs.SubmitResult;
import galmelin.jsd.ActivityLog;
import galmelin.parser.POSTParser;
import galmelin.parser.ParsedLine;
import galmelin.userbase.Client;
import galmelin.userbase.User;
import galmelin.userbase.wus.PastWorkUnit;
import galmelin.userbase.wus.WorkUnit;

/**
 * a result uploaded by a client, held as the upload stream (softstore) until it is stored in the
 * file tree (hardstore), then queued on its user until it has been submitted to Berkeley
 */
public class Result {

	private HTTPContentStream softstore;
	private FileTree hardstore;

	private User user;
	private SETIRequestHeader head;
	private Vector header_lines = new Vector();
	private String data_name;
	private double data_cpu_time;
	private Date date_received;
	private Client machine;
	private PastWorkUnit work_unit;

	private boolean being_submitted = false;
	private boolean dirty = false;

	//a result just uploaded; it is stored before the constructor returns
	public Result (FileTree hardstore, User user, HTTPContentStream post_data, SETIRequestHeader head) throws IOException, BadResponseException {
		parseHeader(post_data);

		this.user = user;
		this.head = head;
		this.softstore = post_data;
		date_received = new Date();
		// hardstore stays null during writeOut, so writeToPost takes the softstore branch
		this.hardstore = null;
		hardstore.writeOut(this);
		this.hardstore = hardstore;
	}

	//parses a stored result
	public Result (FileTree hardstore, User user, InputStream in, Date date_received) throws IOException {
		try {
			parseHeader(new HTTPContentStream(in));
		}
		catch (BadResponseException e) {
			throw new IOException("Badly formed file : " + e.getMessage());
		}
		finally {
			in.close();
		}

		this.user = user;
		this.hardstore = hardstore;
		this.date_received = date_received;
		head = new SETIRequestHeader(user, "send_result_get_user_stats");
	}

	/**
	 * reads type=result, then keeps every line up to end_header; name is required
	 */
	private void parseHeader (HTTPContentStream stream) throws BadResponseException, IOException {
		POSTParser parse = new POSTParser(stream);

		if (!parse.parseParam("type").equals("result"))
			throw new BadResponseException("type != result");

		while (true) {
			ParsedLine line = parse.parseLine();
			if (line.getName().equals("end_header")) break;

			if (line.getName().equals("name"))
				data_name = line.getData();
			else
			if (line.getName().equals("cpu_time"))
				data_cpu_time = line.getDataDouble();

			header_lines.addElement(line);
		}

		if (data_name == null)
			throw new BadResponseException("no name in result header");
	}

	public void writeToPost (POSTWriter wr) throws IOException {
		// the stored copy is preferred; it goes with its length
		if (hardstore != null) {
			wr.writeHardStream(hardstore.readContainer(this));
		}
		else if (softstore != null) {
			wr.writeParam("type", "result");
			Enumeration lines = header_lines.elements();
			while (lines.hasMoreElements()) {
				ParsedLine line = (ParsedLine) lines.nextElement();
				wr.writeParam(line.getNameVal(), line.getData());
			}
			wr.writeLine("end_header");
			wr.writeSoftStream(softstore);
			softstore = null;
		}
		else
			throw new IOException("lost result!");
	}

	/**
	 * a Result, WorkUnit or String of the same data name
	 */
	public boolean equals (Object o) {
		if (o instanceof Result)
			return ((Result)o).dataName().equals(data_name);
		else
		if (o instanceof WorkUnit)
			return data_name.equals(((WorkUnit)o).dataName());
		else
		if (o instanceof String)
			return o.equals(data_name);
		else
			return false;
	}

	public User getUser () {
		return user;
	}

	public String dataName () {
		return data_name;
	}

	public double dataCPUTime () {
		return data_cpu_time;
	}

	public Date getDateReceived () {
		return date_received;
	}

	public Client getMachine () {
		return machine;
	}

	public void setMachine (Client machine) {
		this.machine = machine;
	}

	public String machineName () {
		if (machine == null) return "";
		return machine.name();
	}

	public SETIRequestHeader getRequestHeader () {
		return head;
	}

	public synchronized SubmitResult submit () {
		being_submitted = true;
		return new SubmitResult(this);
	}

	public synchronized boolean beingSubmitted () {
		return being_submitted;
	}

	public synchronized boolean isDirty () {
		return dirty;
	}

	public synchronized void jobFailed (SubmitResult j) {
		being_submitted = false;
	}

	/**
	 * a rejected result is not tried again in this run
	 */
	public synchronized void jobRejected (SubmitResult j, BerkeleyRejectedException e) {
		being_submitted = false;
		dirty = true;
	}

	/**
	 * logged to the history first, since the stored copy is gone afterwards
	 */
	public synchronized void jobSucceeded (SubmitResult j) {
		being_submitted = false;
		hardstore.logResult(this);
		try {
			hardstore.delete(this);
		}
		catch (IOException e) {
			ActivityLog.logException("removing sent result " + data_name, user, e);
		}
	}

	public void setWorkUnit (PastWorkUnit work_unit) {
		this.work_unit = work_unit;
	}

	/**
	 * with no past unit yet, one is made from the stored result's own info lines and logged, so the
	 * history holds the workunit line that the result line names later
	 */
	public void setWorkUnit () {
		if (work_unit != null) return;

		try {
			HTTPContentStream in = hardstore.readContainer(this);
			try {
				PastWorkUnit pwu = new PastWorkUnit(this, in);
				hardstore.logWorkUnit(pwu);
				work_unit = pwu;
			}
			finally {
				in.close();
			}
		}
		catch (Exception e) {
			ActivityLog.logException("recording work unit of result " + data_name, user, e);
		}
	}

	public boolean hasWorkUnit () {
		return work_unit != null;
	}

	public PastWorkUnit getWorkUnit () {
		return work_unit;
	}
}
