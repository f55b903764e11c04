package galmelin.jobs;

import java.io.IOException;

import galmelin.filebase.FileTree;
import galmelin.http.BadResponseException;
import galmelin.http.HTTPContentStream;
import galmelin.http.POSTWriter;
import galmelin.jsd.ActivityLog;
import galmelin.parser.POSTParser;
import galmelin.userbase.UserBase;
import galmelin.userbase.res.Result;

/**
   This job is a mix between a submit and an updateStats.

   SubmitResult will ALWAYS belong to a Result object. Once a result has been
   successfully submitted, the user details are written out to the hard-store.
*/

public class SubmitResult extends BerkeleyJob
{
  // our job is to send the result to the server, which will send us the user's stats
  private Result res;
  // the hard store the user is written to on success of submitting
  private FileTree hardstore;
  
  String getOperation() {return "send_result_get_user_stats";}

  /**
     @param _res is the Result object which this Job will attempt to submit. The Result
     object may be any subtype of a <code>Result</code>. The Result object writes its
     own data, and this object just facilitates submission.
  */
  public SubmitResult(Result _res)
  {
    // The Result supplies the request header, so getOperation() is not used to build it.
    super(_res.getUser(), _res.getRequestHeader());
    res = _res;
  }

  // write the result
  void writeJob(POSTWriter writer) throws IOException
  {
    res.writeToPost(writer);
  }

  // read the new user info
  void readResponse(HTTPContentStream hstr) throws BadResponseException, IOException
  {
    POSTParser p = new POSTParser(hstr);
    user.readFromPost(p);
  }

  void failed(Exception ex)
  {
    super.failed(ex);

    ActivityLog.logException("submitting result " + res.dataName(), ex);
    
    if (ex instanceof BerkeleyRejectedException)
    {
      BerkeleyRejectedException bex = (BerkeleyRejectedException) ex;
      // A duplicate is treated as success, so the result and the user are told of success and the
      // user is written out. execute() still rethrows, and JobManager handles it as a rejection.
      if (bex.getCode() == BerkeleyRejectedException.ERR_DUPLICATERESULT)
      {
        // prevent us from trying to submit it again
        succeeded();
        return;
      }
      else
      {
        res.jobRejected(this, bex);
        user.jobRejected(this, bex);
      }
    }
    else
    {
      res.jobFailed(this);
      user.jobFailed(this);
    }
  }

  void succeeded()
  {
    // This also runs from failed() for duplicates, and super.succeeded() then clears the failed
    // flag.
    super.succeeded();
    // tell the result & user
    res.jobSucceeded(this);    
    user.jobSucceeded(this);
    // realize the new data on disk
    try
    {
      // hardstore is set only in prepare(), which JobManager calls before execute(). Write errors
      // are logged and do not change the job's outcome.
      hardstore.writeOut(user);
    }
    catch(Exception ex)
    {
      ActivityLog.logException("saving user details", ex);
    }
  }

  public void prepare(UserBase base)
  {
    hardstore = base.getHardStore();
  }

  public Result getResult()
  {
    return res;
  }

  public String describe()
  {
    return "submit result & update stats";
  }
  
  public String toString()
  {
    return getUser() + " - " + describe() + "; " + res.dataName();
  }
}
