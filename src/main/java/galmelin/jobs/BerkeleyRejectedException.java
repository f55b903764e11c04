/*
 * Wraps the nonzero status that BerkeleyJob reads from the server's reply header. getMessage and
 * toString turn the two known codes into text, and show the raw number for any other code.
 */
package galmelin.jobs;

/*
  exception class for when berkeley rejects requests
*/

public class BerkeleyRejectedException extends Exception
{
  private int code;

  // error 'codes'
  public static final int ERR_UNKNOWNACCOUNT = -33;
  /**
   * SubmitResult treats this code as success, so the result is not submitted again.
   */
  public static final int ERR_DUPLICATERESULT = -66;

  BerkeleyRejectedException(int _code)
  {
    code = _code;
  }

  public int getCode()
  {
    return code;
  }  

  public String getMessage()
  {
    String msg = getMessageString();
    // Unknown codes give null, so -1 yields "unknown code (-1)".
    if (msg == null)
    {
      return "unknown code (" + code + ")";
    }
    else
    {
      return msg;
    }
  }

  private String getMessageString()
  {
    switch(code)
    {
      case ERR_UNKNOWNACCOUNT:
      {
        return "No account with this e-mail address";
      }

      case ERR_DUPLICATERESULT:
      {
        return "Attempt to submit duplicate result";
      }

      default:
      {
        return null;
      }
    }
  }

  public String toString()
  {
    String msg = getMessageString();
    if (msg == null)
    {
      return "Berkeley rejected with code " + code;
    }
    else
    {
      return "Berkeley rejected; " + msg;
    }
  }
  
}
