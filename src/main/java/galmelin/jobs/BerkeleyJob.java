package galmelin.jobs;

import java.io.EOFException;
import java.io.IOException;

import galmelin.http.BadResponseException;
import galmelin.http.BerkeleyConnection;
import galmelin.http.HTTPContentStream;
import galmelin.http.POSTWriter;
import galmelin.http.SETIRequestHeader;
import galmelin.jsd.ActivityLog;
import galmelin.jsd.Config;
import galmelin.parser.POSTParser;
import galmelin.parser.Parser;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;

/*
  Represents a command sent over a Socket to Berkeley.
*/


public abstract class BerkeleyJob
{
  // the user who this job is for
  protected User user;
  
  // the request header written before the job
  private SETIRequestHeader head;
  

  BerkeleyJob(User _user)
  {
    user = _user;
    // getOperation() runs here before any subclass constructor body, so an override must not
    // depend on subclass fields. The overrides shown return constants.
    head = new SETIRequestHeader(user, getOperation());
  }

  BerkeleyJob(User _user, SETIRequestHeader _head)
  {
    user = _user;
    // The supplied header is used as given, and getOperation() is not consulted to build it.
    head = _head;
  }

  /**
     Called just before the job is executed. A class should override this method if it needs
     objects from the UserBase that are only looked up at execution time.

     The default implementation does nothing.

     @param base the UserBase we're dealing with
  */
  public void prepare(UserBase base)
  {
    
  }
  
  public User getUser()
  {
    return user;
  }
  
  // reads the header created by the server once the connection is made in reply to our request
  void readSETIReplyHeader(HTTPContentStream hstr) throws BerkeleyRejectedException, IOException
  {
    // The reply header and the job's response come from the same stream, so the header has to be
    // read up to its end marker before readResponse() starts.
    Parser p = new POSTParser(hstr);

    try
    {
      int code = p.parseParamInt("status");

      if (code != 0)
      {
        // A non-zero status stops reading here and the rest of the header stays unread. execute()
        // records the failure and rethrows.
        throw new BerkeleyRejectedException(code);
      }
    }
    catch (BadResponseException ex)
    {
      // there's a problem, the server is probably sending us binary garbage of some sort
      throw new IOException("bad header from Berkeley server");
    }

    // read lines until the header is finished
    while (true)
    {
      // Header lines other than "status" are read and discarded.
      if (p.parseLine().getName().equals("end_reply_header")) break;
    }

  }
  
  // writes the SETIRequestHeader to the HTTPSocket.
  void writeSETIRequestHeader(POSTWriter writer) throws IOException
  {
    head.writeToPost(writer);
  }
  
  // the operation that represents this job
  abstract String getOperation();
  // writes the job to the server
  abstract void writeJob(POSTWriter writer) throws IOException;
  // reads the server's response
  abstract void readResponse(HTTPContentStream hstr) throws IOException, BadResponseException, EOFException;
 
  // called on exceptions and failed requests (requests rejected by server).
  synchronized void failed(Exception ex)
  {
    // failed() and succeeded() always set the two flags to opposite values, so at most one of them
    // is true.
    failed = true;
    completed = false;
    stat = null;
  }

  // this is called when the job completes successfully
  synchronized void succeeded()
  {
    failed = false;
    completed = true;
    stat = null;
  }

  public synchronized boolean hasFinished() {return failed || completed;}
  public synchronized boolean hasFailed() {return failed;}
  public synchronized boolean hasSucceeded() {return completed;}

  public synchronized String toString()
  {
    return user + " - " + this.getOperation();
  }
  
  public synchronized String status()
  {
    // A status set through setStatus() takes precedence over the derived one. enqueue() resets it
    // to null so that "queued" shows again, and failed() and succeeded() so that the outcome shows.
    if (stat == null)
    {
      if (completed) return "complete";

      if (failed) return "failed";

      return "queued";
    }

    return stat;
  }

  synchronized void setStatus(String _stat)
  {
    stat = _stat;
  }

  public abstract String describe();

  private boolean failed = false;
  private boolean completed = false;
  private String stat;

  // the last connection made
  private BerkeleyConnection sock;

  // when true, execute() leaves the socket open
  private boolean hold_open = false;

  // opens the socket to perform this job
  public void openSocket() throws IOException
  {
    // The socket is opened only once per job, and later calls reuse it. sock is assigned only
    // after open() returns, so a failed open leaves it null and the next call tries again.
    if (sock == null)
    {
      BerkeleyConnection tsock = null;
      if (Config.use_proxy)
      {
        // Proxy credentials are used only when both the username and the password are set.
        if (Config.proxy_username != null && Config.proxy_password != null)
        {
          tsock = new BerkeleyConnection(Config.name_proxy, Config.port_proxy, Config.name_data_host, Config.proxy_username, Config.proxy_password);
        }
        else
        {
          tsock = new BerkeleyConnection(Config.name_proxy, Config.port_proxy, Config.name_data_host);
        }
      }
      else
      {
        tsock = new BerkeleyConnection(Config.name_data_host, Config.port_data_host);
      }
      
      tsock.open();
      sock = tsock;
    }
  }
  
  // when this method is called the socket is kept open after execute().
  public void holdOpen()
  {
    hold_open = true;
  }
  
  /**
     Acknowledges and closes the socket, then calls failed() instead of succeeded().
     @param ex is the exception to pass to failed()
  */
  public void readyToClose(Exception ex)
  {
    try
    {
      // Errors from acknowledging or closing are ignored, so the job's outcome is still recorded.
      sock.acknowledge();
      sock.close();
    }
    catch(Exception ex2)
    {
      
    }

    failed(ex);
  }

  /**
     Called when the job can be closed - i.e. after readResponse() on an ordinary job
  */
  public void readyToClose()
  {
    try
    {
      sock.acknowledge();
      sock.close();      
    }
    catch(Exception ex)
    {
      
    }

    succeeded();
    
    ActivityLog.logBerkJobComplete(this);
  }
  
  // performs this job
  public void execute() throws Exception
  {
    try
    {
      // try to open socket
      openSocket();

      POSTWriter pw = new POSTWriter(sock);

      // Order matters: prepare the post, write the header, then the job body, and submit only
      // after both are written.
      sock.prepare_post();

      ActivityLog.logBerkJob(this);

      setStatus("making request");

      // write the request header
      writeSETIRequestHeader(pw);

      // call derived class, writes the job content
      writeJob(pw);

      sock.post_submit();

      setStatus("awaiting response");

      HTTPContentStream str = sock.getResponse();

      setStatus("reading response");

      // read the header
      readSETIReplyHeader(str);

      // call derived classes to read response
      readResponse(str);

      // With holdOpen(), the job is not marked succeeded here. The caller must call readyToClose()
      // itself later.
      if (!hold_open)
      {
        readyToClose();  
      }
      
    }
    catch (BerkeleyRejectedException ex)
    {
      // The state is set before rethrowing, so status() already reflects the failure when the
      // caller sees the exception. The connection is closed and dropped, so a retry opens a new one.
      try { sock.close(); } catch (Exception e) { }
      sock = null;
      failed(ex);
      throw ex;
    }
    catch (Exception ex2)
    {
      try { sock.close(); } catch (Exception e) { }
      sock = null;
      failed(ex2);
      throw ex2;
    }
  }
}
