/*
 * Holds one sent result, built either from a live Result at send time or from a history line
 * together with that line's offset. writeToCSV and the CSV constructor share one column order: the
 * tag "result", then data name, machine IP, CPU time, sent date and calculated date. Only the
 * Result constructor sets user, so getUser() gives null on a record read from history.
 */
package galmelin.userbase.res;

import java.io.IOException;
import java.util.Date;

import galmelin.filebase.CSVWriter;
import galmelin.parser.ParsedLine;
import galmelin.userbase.Client;
import galmelin.userbase.User;
import galmelin.userbase.wus.PastWorkUnit;

/**
 * record of a sent result, built from the result as it is sent or from a history CSV line
 */
public class PastResult {

	private User user;
	private String data_name;
	private Client machine;
	private double cpu_time;
	private Date date_sent;
	private Date date_calculated;
	private PastWorkUnit work_unit;

	/**
	 * Stays -1 for a record built from a Result, since only the CSV constructor sets it from the
	 * line's offset.
	 */
	private long his_ptr = -1;

	public PastResult (Result r) {
		this(r, null);
	}

	public PastResult (Result r, PastWorkUnit pwu) {
		user = r.getUser();
		data_name = r.dataName();
		machine = r.getMachine();
		cpu_time = r.dataCPUTime();
		// The sent date is the moment the record is built, while the calculated date is when the
		// result was received from the client.
		date_sent = new Date();
		date_calculated = r.getDateReceived();
		work_unit = pwu;
	}

	/**
	 * column order must match the CSV constructor below
	 */
	public String writeToCSV () {
		CSVWriter wr = new CSVWriter();

		wr.append("result");
		wr.append(data_name);

		// An empty column keeps the CPU time and dates in their fixed positions when no machine is
		// set.
		if (machine == null) wr.append();
		else wr.append(machine.ip());

		wr.append(cpu_time);
		wr.append(date_sent);
		wr.append(date_calculated);

		return wr.toLine();
	}

	public PastResult (ParsedLine line, long offset) throws IOException {
		this(line, offset, null);
	}

	/**
	 * offset is the position of this line in history; each column is read in the order writeToCSV
	 * writes it
	 */
	public PastResult (ParsedLine line, long offset, PastWorkUnit wu) throws IOException {
		if (!line.getName().equals("result")) throw new IOException("not a CSV result line (" + line.getName().toString() + ")");
		ParsedLine param = line.nextParam();

		data_name = param.getData();

		param = param.nextParam();
		try {
			machine = new Client(param.getData());
		}
		catch (Exception e) {
			machine = null;
		}

		param = param.nextParam();
		cpu_time = param.getDataDouble();

		param = param.nextParam();
		date_sent = param.getDataLongDate();

		param = param.nextParam();
		date_calculated = param.getDataLongDate();

		work_unit = wu;
		his_ptr = offset;
	}

	public User getUser () {
		return user;
	}

	public String dataName () {
		return data_name;
	}

	public String machineName () {
		if (machine == null) return "";
		return machine.name();
	}

	public double cpuTime () {
		return cpu_time;
	}

	public Date dateSent () {
		return date_sent;
	}

	public Date dateCalculated () {
		return date_calculated;
	}

	public boolean hasWorkUnit () {
		return work_unit != null;
	}

	public PastWorkUnit getWorkUnit () {
		return work_unit;
	}

	public long pointer () {
		return his_ptr;
	}
}
