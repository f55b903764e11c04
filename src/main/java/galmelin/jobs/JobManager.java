package galmelin.jobs;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import galmelin.jsd.ActivityLog;
import galmelin.jsd.Config;
import galmelin.userbase.UserBase;

/**
   a <code>JobManager</code> reads jobs from the <code>JobQueue</code> and
   constructs <code>BerkeleyConnections</code> to execute the jobs.
   <br><b>Disconnection</b><br>
   when jobs prove to be unperformable and exception is inevitably thrown either
   within the <code>BerkeleyConnection</code> itself or while reading the response,
   the connection must then be closed.<br>
   <br><b>Resumption</b><br>
   After a disconnection the <code>JobManager</code> sleeps (30 minutes, or until the
   next connect window) and then carries on where it left off, taking jobs off the
   head of the <code>JobQueue</code><br>
   <br><b>Kicks</b><br>
   When kicked, the <code>JobManager</code> is woken and again takes jobs
   off the head of the queue and processes them.
*/
public class JobManager extends Thread
{
  private JobQueue queue;

  private volatile boolean must_exit = false;

  public static final int KICK_NOTHING = 0;
  public static final int KICK_LOOKING = 1;
  public static final int KICK_BUSY = 2;
  public static final int KICK_TRYING = 3;
  public static final int KICK_TRYINGWIN = 4;

  public static final int STAT_NOTHING = 0;
  public static final int STAT_SLEEPING = 1;
  public static final int STAT_BUSY = 2;
  public static final int STAT_SLEEPINGWIN = 3;
  public static final int STAT_SLEEPINGWINFAIL = 4;  
  
  // internal statuses
  // sleeping after an error or a failed connect
  private static final int ISTAT_SLEEPING = 0;
  // connecting to the server or executing a job
  private static final int ISTAT_CONNECTED = 1;
  // running - not connected to SETI but not sleeping either
  private static final int ISTAT_NOTHING = 2;

  // when we're sleeping till next connect window
  private static final int ISTAT_SLEEPINGWIN = 3;    

  // when we're sleeping till the next connect window because a connect failed
  private static final int ISTAT_SLEEPINGWINFAIL = 4;  
  
  private int internal_status;

  private Date last_connect_time;
  private BerkeleyJob active_job;

  // this keeps track of the last response status made by kick() 
  private Date last_kick;
  private int last_resp = -1;

  // stores a vector of ConnectWindows which indicate when connections may be made
  private Vector connect_windows;

  // milliseconds per minute
  private static long mills_min = 1000L * 60L;

  // if there are no connect_windows, this contains true
  private boolean connect_anytime;
  
  // the connect window that is open, or the one being slept towards
  private ConnectWindow active_window;
  
  // the users whose cache levels are checked when the queue is empty
  private UserBase users;

  public JobManager(JobQueue _queue, UserBase _users) throws UnknownHostException
  {
    queue = _queue;
    users = _users;

    // Config.connect_windows must not be null. An empty list leaves connect_windows null, which
    // means connect at any time. Otherwise the Config vector itself is shared.
    if (!Config.connect_windows.isEmpty())
    {
      connect_windows = Config.connect_windows;
    }
    connect_anytime = connect_windows == null;
  }

  public synchronized int status()
  {
    switch(internal_status)
    {
      case ISTAT_SLEEPING:
      {
        return STAT_SLEEPING;
      }

      case ISTAT_CONNECTED:
      {
        return STAT_BUSY;
      }

      case ISTAT_SLEEPINGWIN:
      {
        return STAT_SLEEPINGWIN;
      }

      case ISTAT_SLEEPINGWINFAIL:
      {
        return STAT_SLEEPINGWINFAIL;
      }

      default:
      {
        return STAT_NOTHING;
      }      
    }
  }

  private synchronized void set_i_status(int _i_status)
  {
    internal_status = _i_status;
    // Resetting last_resp on every status change keeps the next kick from being compared with a
    // response given in another state.
    last_resp = -1;
  }

  // returns true if the connect window is now open, implicitly sets the active_window
  // pointer
  private boolean connectWindowOpen()
  {
    if (connect_windows == null)
    {
      // no window means we have connect anytime
      return true;
    }
    
    Date now = new Date();

    for (Enumeration enu = connect_windows.elements(); enu.hasMoreElements();)
    {
      ConnectWindow connect_window = (ConnectWindow) enu.nextElement();

      if (connect_window.windowOpen(now))
      {
        // The first open window in list order wins. active_window is not cleared when none is
        // open, so it keeps its last value.
        active_window = connect_window;
        return true;
      }
    }
    
    return false;
  }

  // if the connect window is open, returns the ConnectWindow that is.
  // if there are no connection windows, then always returns null;
  public ConnectWindow activeWindow()
  {
    if (connect_anytime) return null;
    // The lookup happens only while active_window is unset, so a previously found window is
    // returned even after it closes.
    if (active_window == null) connectWindowOpen();
    return active_window;
  }

  // if there are connect windows that are open, it returns
  // the largest number of minutes till one closes, else
  // this returns -1
  private int windowOpenFor()
  {
    if (connect_windows == null) return -1;

    // Stays -1 when no window is open, because openFor() returns -1 for closed windows.
    int open_for = -1;
    Date now = new Date();

    for (Enumeration enu = connect_windows.elements(); enu.hasMoreElements();)
    {
      ConnectWindow connect_window = (ConnectWindow) enu.nextElement();

      int of = connect_window.openFor(now);
      if (of > open_for ) open_for = of;
    }
    
    return open_for;
  }

  // the window that will open soonest
  private ConnectWindow nextWindow()
  {
    if (connect_windows == null) return null;

    int best_gap = -1;
    ConnectWindow win = null;
    Date now = new Date();

    for (Enumeration enu = connect_windows.elements(); enu.hasMoreElements();)
    {
      ConnectWindow connect_window = (ConnectWindow) enu.nextElement();

      int gap = connect_window.gapFrom(now);
      // The window with the fewest minutes until it opens is picked. On ties the earlier one in
      // the list is kept.
      if (best_gap < 0 || gap < best_gap)
      {
        best_gap = gap;
        win = connect_window;
      }
    }

    return win;
  }
  
  /**
     Wakes the JobManager thread and logs what it is doing.
     @returns one of the JobManager.KICK_* constants
  */ 
  public synchronized int kick()
  {
    int stat;

    switch(internal_status)
    {
      case ISTAT_SLEEPING:
      {
        stat = KICK_TRYING;
        break;
      }

      case ISTAT_CONNECTED:
      {
        stat = KICK_BUSY;
        break;
      }

      case ISTAT_SLEEPINGWIN:
      {
        stat = KICK_TRYINGWIN;
        break;
      }

      case ISTAT_SLEEPINGWINFAIL:
      {
        // sleeping because a connect failed, so waking means trying the server again
        stat = KICK_TRYING;
        break;
      }        

      default:
      {
        stat = KICK_NOTHING;
      }
    }

    Date now = new Date();

    // note whether this kick comes within 5 secs of the previous one
    boolean restrict = false;

    if (last_kick != null)
    {
      // Two kicks less than 5000 ms apart count as a repeat.
      if ((now.getTime() - last_kick.getTime()) < 5000L) restrict = true;
    }

    last_kick = now;
    
    if (stat != last_resp || !restrict)
    {
      wakeUp();
    }
    else
    {
      switch(stat)
      {
        default:
        {
          wakeUp();
          break;
        }
      }
    }

    switch(stat)
    {
      case KICK_NOTHING:
      {
        ActivityLog.logKick("Nothing to do");
        break;
      }

      case KICK_BUSY:
      {
        ActivityLog.logKick("I'm busy");
        break;
      }

      case KICK_TRYING:
      {
        ActivityLog.logKick("Trying server..");
        break;
      }
      
      case KICK_TRYINGWIN:
      {
        ActivityLog.logKick("Trying server.. (outside connect window)");
        break;
      }      


      
    }

    // Remembered so the next kick can be compared with this response.
    last_resp = stat;    
    return stat;
  }

  private synchronized void wakeUp()
  {
    notifyAll();
  }

  // waits for the given number of minutes, or until woken
  private synchronized void sleepFor(int minutes)
  {
    try
    {
      // wait() releases the monitor, so kick() and requestExit() can call notifyAll() and end the
      // wait early. Zero minutes would wait until woken.
      // must_exit is set under this monitor, so an exit asked for before the wait is not missed
      if (!must_exit) wait(minutes * mills_min);
    }
    catch(Exception ex)
    {
      
    }
  }
  
  public synchronized void sleep()
  {
    set_i_status(ISTAT_SLEEPING);

    // Holds the monitor only while waiting, which wait() releases.
    sleepFor(30);
  }


  /**
     Sleeps the JobManager thread until the next connect window opens
  */
  public synchronized void sleepTillWindow(boolean failed_connect)
  {
    // if there are no connect windows this returns immediately
    ConnectWindow active = nextWindow();
    
    if (active == null) return;

    active_window = active;

    Date now = new Date();

    int gap = active.gapFrom(now);

    if (gap <= 0) return;

    if (failed_connect)
    {
      set_i_status(ISTAT_SLEEPINGWINFAIL);
    }
    else
    {
      set_i_status(ISTAT_SLEEPINGWIN);
    }
    
    // gapFrom() yields 1 to 1440 minutes, so this sleeps at most a day unless kicked.
    sleepFor(gap);
  }  

  public void run()
  {
    // must_exit is set to true when the package is closing

    boolean unexpected_error = false;
    boolean not_connected = true;
    boolean failed_connect = false;

    while (!must_exit)
    {
      // this 'resting' status applies briefly between the internal breaks
      // & queries.
      set_i_status(ISTAT_NOTHING);

      /*
        the following cases are handled:
        1) unexpected failure on previous iteration -> sleep, then reconnect.
        2) the job queue is empty -> the connection is considered closed.
        3) there are jobs but the connect window isn't open -> sleep till the next window
        4) else connect and execute the job
      */

      // 1)
      if (unexpected_error)
      {
        unexpected_error = false;
        
        ActivityLog.logMessage("disconnecting due to unexpected error");
        
        // sleeps for 30 mins unless woken by a kick
        sleep();
        // regardless whether we slept for 30 mins or a millisecond, we now need to reconnect...
        not_connected = true;
        continue;
      }
      
      // some user may now want jobs made, so check the cache levels first
      if (queue.isEmpty())
      {
        // 2)
        
        users.checkCacheLevels();

        // checkCacheLevels() may have queued jobs, so emptiness is tested again.
        if (queue.isEmpty())
        {
          // we will always get here if the queue is empty and no user wants to
          // download a job

          if (!not_connected)
          {
            ActivityLog.logMessage("disconnected from Berkeley, job queue is empty");            
          }
          
          not_connected = true;
        }
      }

      BerkeleyJob job;

      try
      {
        // Blocks until a job is queued. After cancel() it throws, and the loop re-checks
        // must_exit.
        job = queue.dequeue();
      }
      catch(IOException ex)
      {
        // the queue has been cancelled
        continue;
      }

      // 3) if the connect window isn't open, or the last connect failed,
      // sleep until the next connect window
      if (!connectWindowOpen() || failed_connect)
      {
        // Set while sleeping so activeJob() shows the job that is waiting for the window.
        active_job = job;

        if (!not_connected)
        {
          ActivityLog.logMessage("disconnected from Berkeley, sleeping until next connect window");
        }

        sleepTillWindow(failed_connect);
        // After this sleep, the connection is attempted without re-checking the window. A kick
        // therefore leads to a try outside the window.
        failed_connect = false;
        
        // force not_connected so reconnect is attempted
        not_connected = true;        
      }

      // 4) - connect to the server

      try
      {
        set_i_status(ISTAT_CONNECTED);
        
        job.setStatus("attempting connection");

        active_job = job;        
        
        if (not_connected)
        {
          // Updated only when starting a fresh connection, not for each job.
          last_connect_time = new Date();
        }

        // throws exception when connection fails
        job.openSocket();

        if (not_connected)
        {
          ActivityLog.logMessage("connected to Berkeley..");  
        }
      }
      catch(IOException e)
      {
        // failed to connect to the server
        active_job = null;
        // The job is re-queued at the tail, so any other queued jobs run before it.
        not_connected = true;

        // put the job back and try again later: either after 30 mins, or, if the
        // connect window is closed or closes within 30 mins, at the next connect window
        
        queue.enqueue(job);

        // Retry in 30 minutes only when there are no windows, or the current window stays open
        // more than 30 minutes. Otherwise failed_connect makes the next pass sleep until the next
        // window.
        if (connect_anytime ||
            (connectWindowOpen() && windowOpenFor() > 30))
        {
          ActivityLog.logMessage("failed to connect to server (" + e.getMessage() + ") " +
                                 "connection suspended for 30 mins");
          
          sleep();  
          // need to pick up where we left off
          continue;          
        }
        else
        {
          ActivityLog.logMessage("failed to connect to server (" + e.getMessage() + ") " +
                                 "connection suspended until next connect window");

          failed_connect = true;
          
          // this lets us jump to the beginning of the loop & sleep till the next window.
          continue;
        }
      }

      // we are connected, so get the job to execute itself

      try
      {
        // not_connected only controls logging and last_connect_time. Each job still opens its own
        // socket.
        not_connected = false;
        job.prepare(users);
        // execute() records the job's failure itself. A server rejection lets the loop go straight
        // to the next job; any other exception causes the 30-minute sleep on the next pass.
        job.execute();
        active_job = null;
      }
      catch(Exception e)
      {
        // anything but a BerkeleyRejectedException counts as an unexpected error
        unexpected_error = !(e instanceof BerkeleyRejectedException);
        active_job = null;
      }
    }
  }

  // returns the time when AN ATTEMPT was made to connect to the server
  public Date lastConnectAttempt()
  {
    return last_connect_time;
  }

  public synchronized void requestExit()
  {
    must_exit = true;
    // cancel() unblocks dequeue() and wakeUp() ends any sleep, so the loop can see must_exit.
    queue.cancel();
    wakeUp();
  }

  public synchronized BerkeleyJob activeJob()
  {
    return active_job;
  }
}
