package galmelin.jsd;

import galmelin.userbase.UserBase;

/**
* Periodically scans the monitored paths of the user base.
* Stops polling if a scan fails.
*/
class PollMonitors extends Thread {

  private UserBase userbase;
  private long timeout = 1000*60*5; // 5 mins

  PollMonitors(UserBase u) {
    userbase = u;
    timeout = 1000*60*Config.monitor_time;
    setDaemon(true);
  }
  private synchronized void sleep() {
    try {
      // Waits up to timeout ms; an interruption just ends the wait early.
      wait(timeout);
    } catch (Exception e) { }
  }

  public void run() {
    boolean cont = true;
    while (cont) {
      try {
        userbase.scanMonitors();
      } catch (Exception e) {
        // One failed scan ends polling after a final wait.
        cont = false;
      }
      sleep();
    }
  }
}
