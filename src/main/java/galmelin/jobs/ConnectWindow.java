package galmelin.jobs;

import java.util.Date;

/**
   Stores a pairing of two ConnectTime objects which describe the beginning and end of a
   'connect window'.
*/

public class ConnectWindow
{
  private ConnectTime t_from, t_to;

  public ConnectWindow(ConnectTime _t_from, ConnectTime _t_to)
  {
    t_from = _t_from;
    t_to = _t_to;
  }

  /**
     @param d is a Date object which specifies the time we want to know if the window is open at.
     @returns true if (d) happens inside the window.
  */
  boolean windowOpen(Date d)
  {
    // isAfter() is inclusive, so from == to also takes this branch. Since one of the two tests
    // then always holds, such a window is open all day.
    if (t_from.isAfter(t_to))
    {
      // here, the 'from' is later than the 'to', this means our window
      // is between (say) 2300h & 0030h a bit more complicated..

      if (t_from.isBefore(d) || t_to.isAfter(d))
      {
        // inside: the current time is after the 'from' time or before the 'to' time
        return true;
      }
      else return false;
      
    }
    else
    {
      // here t_from is earlier than t_to -> the hours are not cyclic so we simply determine
      // if d falls between them.
      
      return t_from.isBefore(d) && t_to.isAfter(d);
    }
    
  }

  public String toString()
  {
    return t_from + " - " + t_to;
  }

  /**
     @returns The number of minutes from Date d to the opening of this window.
  */
  int gapFrom(Date d)
  {
    // Example: a window opening at 22:00 with d at 21:15 gives 45. At exactly 22:00 it gives 1440,
    // not 0.
    return t_from.gapFrom(d);
  }

  /**
     @returns -1 if no part of this window is open at Date d, or the number of mins until
     it closes.
  */
  int openFor(Date d)
  {
    // Example: window 22:00 - 02:00 with d at 23:30 gives (24+2-23)*60 - 30 = 150. At 02:00 itself
    // gapFrom gives 1440, but the window closes then, unless it is open all day (from == to).
    if (windowOpen(d)) {
      int gap = t_to.gapFrom(d);
      if (gap == 1440 && !(t_from.isAfter(t_to) && t_to.isAfter(t_from))) return 0;
      return gap;
    }
    return -1;
  }
}
