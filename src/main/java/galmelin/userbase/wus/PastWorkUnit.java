/*
 * Holds the final record of a processed work unit: name, the machine and CPU time that processed
 * it, download and completion dates, and the info and best-result values. It is built by copying a
 * ProcessableWorkUnit, from a Result plus info lines on an HTTP stream, or by reading back a CSV
 * line. writeToCSV emits fields in the same order the CSV constructor reads them. his_ptr starts
 * at -1 and holds the position passed to the CSV constructor or to written().
 */
package galmelin.userbase.wus;

import java.io.IOException;
import java.util.Date;

import galmelin.filebase.CSVWriter;
import galmelin.http.HTTPContentStream;
import galmelin.parser.ParsedLine;
import galmelin.userbase.Client;
import galmelin.userbase.res.Result;

public class PastWorkUnit extends WorkUnit {

	private double proc_cpu_time;
	private Client proc_machine;
	private Date date_calculated;

	/**
	 * -1 until a position is supplied.
	 */
	private long his_ptr;

	public PastWorkUnit (ProcessableWorkUnit unit, Client machine) {
		data_name = unit.dataName();
		// The last CPU time reported through setProgress, or -1 if no report arrived.
		proc_cpu_time = unit.getCPUTime();
		proc_machine = machine;
		download_date = unit.getDownloadDate();
		// The completion time is taken as the moment of construction.
		date_calculated = new Date();

		user = unit.getUser();

		info_start_ra = unit.info_start_ra;
		info_start_dec = unit.info_start_dec;
		info_end_ra = unit.info_end_ra;
		info_end_dec = unit.info_end_dec;
		info_angle_range = unit.info_angle_range;
		info_time_recorded = unit.info_time_recorded;
		info_subband_base = unit.info_subband_base;
		info_receiver = unit.info_receiver;
		info_tape_version = unit.info_tape_version;

		proc_bg_score = unit.proc_bg_score;
		proc_bg_power = unit.proc_bg_power;
		proc_bg_fit = unit.proc_bg_fit;

		proc_bt_score = unit.proc_bt_score;
		proc_bt_power = unit.proc_bt_power;

		proc_bs_score = unit.proc_bs_score;
		proc_bs_power = unit.proc_bs_power;

		proc_bp_score = unit.proc_bp_score;
		proc_bp_power = unit.proc_bp_power;

		his_ptr = -1;
	}

	public PastWorkUnit (Result resolved_by, HTTPContentStream ht_stream) throws IOException {
		// Only the info lines are read, with no header; CPU time and the best-result fields stay
		// at zero and date_calculated stays null.
		scanInfo(ht_stream);
		his_ptr = -1;
		proc_machine = resolved_by.getMachine();
		download_date = null;

		user = resolved_by.getUser();
		data_name = resolved_by.dataName();
	}

	public synchronized boolean isLost () {
		return true;
	}

	public Client procMachine () {
		return proc_machine;
	}

	public double procCPUTime () {
		return proc_cpu_time;
	}

	public Date dateCalculated () {
		return date_calculated;
	}

	public String procMachineName () {
		// An empty string spares callers a null check when no machine is known.
		if (proc_machine == null) return "";
		return proc_machine.name();
	}

	public String writeToCSV () {
		CSVWriter wr = new CSVWriter();

		wr.append("workunit");
		wr.append(data_name);

		// A missing machine and a non-positive CPU time both become empty cells; a CPU time of 0
		// is written empty and read back by the CSV constructor as -1.
		if (proc_machine == null) wr.append();
		else wr.append(proc_machine.ip());

		if (proc_cpu_time > 0) wr.append(proc_cpu_time);
		else wr.append();

		wr.append(download_date);
		wr.append(date_calculated);

		//record
		wr.append(info_start_ra);
		wr.append(info_start_dec);
		wr.append(info_end_ra);
		wr.append(info_end_dec);
		wr.append(info_angle_range);
		wr.append(info_time_recorded);
		wr.append(info_subband_base);
		wr.append(info_receiver);
		// Tape version is kept in hundredths, so 115 is written as 1.15.
		wr.append(info_tape_version/100d);

		// Results are written as gaussian, spike, pulse, triplet; the CSV constructor reads them
		// back in this order.
		wr.append(proc_bg_score);
		wr.append(proc_bg_power);
		wr.append(proc_bg_fit);

		wr.append(proc_bs_score);
		wr.append(proc_bs_power);

		wr.append(proc_bp_score);
		wr.append(proc_bp_power);

		wr.append(proc_bt_score);
		wr.append(proc_bt_power);

		return wr.toLine();
	}

	public PastWorkUnit (long ptr, ParsedLine w) throws IOException {
		// The line's name must be workunit; each later field is reached by advancing nextParam
		// once, in writeToCSV's order.
		if (!w.getName().equals("workunit")) throw new IOException("not a CSV work unit line (" + w.getName().toString() + ")");
		ParsedLine param = w.nextParam();

		data_name = param.getData();

		param = param.nextParam();
		try {
			// If a Client cannot be built from this cell, the machine is left null instead of
			// rejecting the line.
			proc_machine = new Client(param.getData());
		}
		catch (Exception e) {
			proc_machine = null;
		}

		param = param.nextParam();

		// An empty CPU cell becomes -1, the same value meaning no report in ProcessableWorkUnit.
		if (param.dataEmpty())
			proc_cpu_time = -1;
		else
			proc_cpu_time = param.getDataFloat();

		date_calculated = null;
		download_date = null;

		// A date that fails to parse is left null instead of rejecting the whole line.
		try {
			param = param.nextParam();
			download_date = param.getDataLongDate();
		}
		catch (Exception e) {}

		try {
			param = param.nextParam();
			date_calculated = param.getDataLongDate();
		}
		catch (Exception e) {}



		param = param.nextParam();
		info_start_ra = param.getDataFloat();

		param = param.nextParam();
		info_start_dec = param.getDataFloat();

		param = param.nextParam();
		info_end_ra = param.getDataFloat();

		param = param.nextParam();
		info_end_dec = param.getDataFloat();

		param = param.nextParam();
		info_angle_range = param.getDataFloat();

		param = param.nextParam();
		info_time_recorded = param.getDataLongDate();

		param = param.nextParam();
		info_subband_base = param.getDataDouble();

		param = param.nextParam();
		info_receiver = param.getData();

		param = param.nextParam();
		// rounded, e.g. 1.15 * 100 gives 114.99999999999999 and so 115
		info_tape_version = (int)Math.round(param.getDataDouble() * 100);


		param = param.nextParam();
		proc_bg_score = param.getDataDouble();

		param = param.nextParam();
		proc_bg_power = param.getDataDouble();

		param = param.nextParam();
		proc_bg_fit = param.getDataDouble();


		param = param.nextParam();
		proc_bs_score = param.getDataDouble();

		param = param.nextParam();
		proc_bs_power = param.getDataDouble();


		param = param.nextParam();
		proc_bp_score = param.getDataDouble();

		param = param.nextParam();
		proc_bp_power = param.getDataDouble();


		param = param.nextParam();
		proc_bt_score = param.getDataDouble();

		param = param.nextParam();
		proc_bt_power = param.getDataDouble();


		// The position is stored only after every field has been read; an exception earlier aborts
		// construction.
		his_ptr = ptr;
	}

	/**
	 * Sets the position that pointer() later returns.
	 */
	public void written (long his_ptr) {
		this.his_ptr = his_ptr;
	}

	public long pointer () {
		return his_ptr;
	}
}
