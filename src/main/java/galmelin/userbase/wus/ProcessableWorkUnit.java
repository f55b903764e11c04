/*
 * Adds processing state to a work unit: whether a client is processing it, on which machine, and
 * the progress, CPU time and best results that client reports. Each progress report is compared
 * with the previous one to decide whether the unit has stalled. Subclasses decide how the unit is
 * stored, posted, restored and deleted.
 */
package galmelin.userbase.wus;

import java.io.IOException;

import galmelin.http.POSTWriter;
import galmelin.userbase.Client;

public abstract class ProcessableWorkUnit extends WorkUnit {

	private float prog_pc;
	private float prog_cpu;
	private String machine_name;
	private boolean prog_stalled;

	protected Client on_machine;
	protected boolean proc;

	public ProcessableWorkUnit () {
		// -1 means no report yet, and a unit starts out stalled.
		prog_pc = -1;
		prog_cpu = -1;
		prog_stalled = true;
		proc = false;
	}

	public synchronized boolean beingProcessed () {
		return proc;
	}

	public synchronized void setProgress (float prog_pc, float prog_cpu, String machine_name) {
		this.machine_name = machine_name;

		// The reported fraction is stored as a percentage, e.g. 0.25 becomes 25.
		float new_pc = prog_pc * 100;
		// Stalled only when CPU time and percentage both equal the previous report exactly, e.g.
		// two reports of 0.25 at 40 s; the first report is compared against the -1 defaults.
		prog_stalled = prog_cpu == this.prog_cpu && this.prog_pc == new_pc;

		this.prog_pc = new_pc;
		this.prog_cpu = prog_cpu;
	}

	public synchronized void setBestGaussian (double proc_bg_score, double proc_bg_power, double proc_bg_fit) {
		this.proc_bg_score = proc_bg_score;
		this.proc_bg_power = proc_bg_power;
		this.proc_bg_fit = proc_bg_fit;
	}

	public synchronized void setBestSpike (double proc_bs_score, double proc_bs_power) {
		this.proc_bs_score = proc_bs_score;
		this.proc_bs_power = proc_bs_power;
	}

	public synchronized void setBestPulse (double proc_bp_score, double proc_bp_power) {
		this.proc_bp_score = proc_bp_score;
		this.proc_bp_power = proc_bp_power;
	}

	public synchronized void setBestTriplet (double proc_bt_score, double proc_bt_power) {
		this.proc_bt_score = proc_bt_score;
		this.proc_bt_power = proc_bt_power;
	}

	public synchronized boolean isStalled () {
		return prog_stalled;
	}

	public synchronized float getProgress () {
		return prog_pc;
	}

	public synchronized float getCPUTime () {
		return prog_cpu;
	}

	/**
	 * Prefers the name from the latest progress report, then the assigned client's name.
	 */
	public synchronized String procMachineName () {
		if (machine_name != null)
			return machine_name;
		if (on_machine != null)
			return on_machine.name();
		return "";
	}

	public abstract PastWorkUnit nowProcessed (Client client) throws IOException;
	public abstract void restore () throws IOException;
	public abstract void delete () throws IOException;
	public abstract void writeToPost (POSTWriter wr) throws IOException;

	/**
	 * Only clears the processing flag; machine and progress stay as they were.
	 */
	public void clientFailed () throws IOException {
		proc = false;
	}
}
