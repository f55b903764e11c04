/*
 * Starts the daemon. main loads the config, switches on file logging, then builds the user base,
 * security manager, job manager and client listener around one shared JobQueue. It then starts the
 * optional banner, the stdin watcher and the monitor poller, and runs the listener on the main
 * thread. Any startup failure logs and exits with status 1. requestExit is the shared shutdown
 * path that stops the listener and the job manager.
 */
package galmelin.jsd;

import java.io.FileNotFoundException;
import java.io.IOException;

import galmelin.jobs.JobManager;
import galmelin.jobs.JobQueue;
import galmelin.server.ClientListener;
import galmelin.userbase.UserBase;
import galmelin.wi.Banner;

/**
 * Starts the client listener.
 *
 */
public class SetiDoor {

  private static String default_config = "jsd.conf";
  private static ClientListener maintask;
  private static JobManager jobman;
  private static boolean exiting = false;

  public static void main(String[] args) throws IOException, FileNotFoundException {

    // This single queue is shared by the user base, the security manager, the job manager and the
    // listener.
    JobQueue q = new JobQueue();

    ActivityLog.setup();
    ActivityLog.logMessage("galmeLin v"+Config.version_string+" starting..");
    String conf_file;
    if (args.length > 0)
      conf_file = args[0];
    else
      conf_file = default_config;

    try {
      Config.load(conf_file);
    } catch (FileNotFoundException e) {
      ActivityLog.logException(e);
      ActivityLog.logMessage("exiting cleanly..");
      System.exit(1);
    } catch (Exception e) {
      ActivityLog.logException("reading configuration", e);
      System.exit(1);
    }

    // File logging starts only after the config has loaded, so earlier messages go to the default
    // log.
    if (Config.aclog_file != null) {
      ActivityLog.logToFile(Config.aclog_file,
                            Config.force_stdout);
    }
    // Updated before each step so that the failure message names the step that threw.
    String task = "reading user base";
    UserBase ub = null;

    try {
      ub = new UserBase(q);
      task = "reading security details";
      Config.scanSecurityFile(ub, q);
      ub.checkSecurity();
    } catch (IOException e) {
      ActivityLog.logException(task, e);
      ActivityLog.logMessage("exiting cleanly..");
      System.exit(1);
    }

    // Must exist before the listener, the banner and ExitWaiter, which all take it.
    jobman = new JobManager(q, ub);
    try {
      maintask = new ClientListener(ub, jobman, q);
    } catch (IOException e) {
      ActivityLog.logException("initialising proxy-listener.. exiting cleanly", e);
      System.exit(1);
    }
    if (Config.show_banner) {
      Banner b = new Banner(jobman, ub);
      b.run();
      ActivityLog.bannerOpen(b);
    }

    // Started before ExitWaiter, which may call kick on it.
    jobman.start();
    // Make thread to read stdin and exit when required
    if (Config.poll_stdin)
      new ExitWaiter(jobman).start();
    // scan monitored paths
    if (Config.n_monitors > 0)
      new PollMonitors(ub).start();
    // SetiDoor now ready
    ActivityLog.logMessage("Started and ready at "
                  +ActivityLog.init_time);
    ub.checkCacheLevels();
    // Runs the listener on the main thread; main waits on the job manager only after this returns.
    maintask.run();

    try { jobman.join(); } catch (Exception e) { }
    ActivityLog.logMessage("exiting at user request");
    // Ends the process even if non-daemon threads are still running.
    System.exit(0); // force everything to stop
  }

/**
* Tell galmeLin to exit cleanly
*/
  public static synchronized void requestExit() {
    // The null checks allow a call before startup has created these objects.
    if (maintask != null)
      maintask.requestExit();
    if (jobman != null)
      jobman.requestExit();
    ActivityLog.logMessage("user has requested exit. waiting for any open connections to close.");
  }

}
