package galmelin.jobs;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/*
  Queue of berkeley jobs.
*/

public class JobQueue
{
  Vector queue = new Vector();
  private boolean cancelled = false;

  public JobQueue()
  {
  }

  public synchronized void enqueue(BerkeleyJob job)
  {
    queue.addElement(job);
    // Clears any status left from an earlier attempt, so status() shows "queued" after a re-queue.
    job.setStatus(null);
    // Wakes a dequeue() blocked on an empty queue.
    notifyAll();
  }

  public synchronized boolean isEmpty()
  {
    return queue.isEmpty();
    
  }

  /**
     Stops the queue from blocking & unblocks dequeue()
  */
  synchronized void cancel()
  {
    // Calling notifyAll() before setting the flag works because waiters cannot resume until this
    // synchronized method returns.
    notifyAll();
    cancelled = true;
  }

  /**
     @returns Enumeration of jobs in the queue
  */
  public synchronized Enumeration summarise()
  {
    // Enumerates the live vector, not a copy.
    return queue.elements();
  }  

  synchronized BerkeleyJob dequeue() throws IOException
  {
    // cancelled is tested first, so after cancel() dequeue() always throws even if jobs remain.
    while(!cancelled && queue.isEmpty())
    {
      try
      {
        wait();
      }
      catch(InterruptedException ex)
      {
        continue;
      }
    }

    if (cancelled) throw new IOException("queueing cancelled");

    BerkeleyJob job = (BerkeleyJob) queue.firstElement();

    try
    {
      queue.removeElementAt(0);
    }
    catch(Exception fatal)
    {
    }
    
    return job;
  }

  /**
     This will check to see if an equal object is already queued before trying to
     add it. If you are particularly worried about not adding duplicate Job
     objects use this instead of enqueue.
  */
  public synchronized void enqueueOnce(BerkeleyJob job) throws AlreadyQueuedException
  {
    // contains() uses equals(). UserInfoRequest counts requests for equal users as equal.
    if (queue.contains(job))
    {
      throw new AlreadyQueuedException();
    }
    else enqueue(job);
  }
}
