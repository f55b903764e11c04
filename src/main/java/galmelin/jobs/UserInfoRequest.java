package galmelin.jobs;

import java.io.IOException;

import galmelin.http.BadResponseException;
import galmelin.http.HTTPContentStream;
import galmelin.http.POSTWriter;
import galmelin.jsd.ActivityLog;
import galmelin.parser.POSTParser;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;

/*
  Represents a request for more user information to the server.
*/

public class UserInfoRequest extends BerkeleyJob
{
  private UserBase toreg;
  String getOperation() {return "lookup_user_name";}

  public UserInfoRequest(User _user)
  {
    // The request header is built from getOperation(), which is "lookup_user_name".
    super(_user);
  }

  public void registerWith(UserBase base)
  {
    toreg = base;
  }

  void writeJob(POSTWriter writer) throws IOException
  {
    getUser().writeToPost(writer, false);
  }

  void readResponse(HTTPContentStream hstr) throws BadResponseException, IOException
  {
    POSTParser p = new POSTParser(hstr);

    User user = getUser();
    
    // Registration happens only if registerWith() was called, and only after the response parsed
    // without an exception.
    user.readFromPost(p);

    // register this info with a database
    if (toreg != null) toreg.registerNewUser(user);
  }

  void failed(Exception ex)
  {
    // super.failed() is not called, so the failed and completed flags keep their previous values.
    ActivityLog.logException("requesting user info", ex);
    getUser().jobFailed(this);
  }

  public String describe()
  {
    return "request user stats";
  }

  public String toString()
  {
    return "request user info; " + getUser().dataEmailAddr();
  }

  // used by JobQueue.enqueueOnce() so that the same user isn't queued for
  // a request twice; two requests are equal if they are for equal users
  public boolean equals(Object o)
  {
    if (o == this)
    {
      return true;
    }
    else if (o instanceof UserInfoRequest)
    {
      // Only other UserInfoRequests can match, compared through User.equals().
      return ((UserInfoRequest) o).getUser().equals(getUser());
    }
    else return false;
  }
  
}
