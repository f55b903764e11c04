package galmelin.jsd;

import galmelin.jobs.JobManager;

/**
* Waits for user to type "exit" on standard input and
* sets galmeLin into exit mode; "kick" kicks the job manager.
* This thread is set to die when the main program terminates.
*/
class ExitWaiter extends Thread {

  private JobManager jobman;

  ExitWaiter(JobManager j) {
    jobman = j;
    // A daemon thread, so it does not keep the JVM alive.
    setDaemon(true);
  }

  public void run() {

    byte[] buf = new byte[5];
    int i;
    String c = null;
    System.out.println("Type 'exit' to exit safely. 'kick' to attempt to connect to server");
    for (;;) {
      try {
        // Checking available() every two seconds keeps read from blocking.
        Thread.sleep(2000);
        i = 0;
        if (System.in.available() > 0)
          i = System.in.read(buf);
      } catch (Exception e) {
        i = 0;
      }
      // Only a read of exactly five bytes, four letters and a line end, is taken as a command.
      if (i == 5)
        c = new String(buf, 0, 4).toLowerCase();
      else
        c = null;
      if (c != null && c.equals("kick"))
        jobman.kick();
      if (c != null && c.equals("exit"))
        break;
    }
    // Reached only after "exit".
    SetiDoor.requestExit();
  }
}
