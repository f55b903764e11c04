/*
 * Handles the Lookup button of the new-user window. It checks the typed address and cache size,
 * queues a lookup through the user base, adds the pending user to the list and closes the window.
 * Each failed check shows one of the prepared warnings and leaves the window open.
 */
package galmelin.wi;

import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import galmelin.jobs.AlreadyQueuedException;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;

class AddClicked implements ActionListener {
  private UserBase users;
  private TextField email_addr;
  private TextField cache_size;
  private Warning warn_email = new Warning("Not a valid e-mail address");
  private Warning warn_already = new Warning("This user is already known");
  private Warning warn_again = new Warning("A lookup for this user is already pending - try connecting to Berkeley");
  private Warning warn_number = new Warning("You have not entered a valid number for the cache size");
  private Frame win;
  private UserList list;

  AddClicked(Frame win, UserList list, UserBase users, TextField email_addr, TextField cache_size) {
    this.users = users;
    this.email_addr = email_addr;
    this.cache_size = cache_size;
    this.win = win;
    this.list = list;
  }

  public void actionPerformed(ActionEvent evnt) {
    String addr = email_addr.getText();
    
    // Any address shorter than five characters, such as "a@b" with three, is refused before the
    // user base is asked.
    if (addr.length() < 5) {
      warn_email.show();
      return;
    }
    User known = users.lookup(addr);
    // A known user whose lookup is still pending falls through to lookupLater, and a repeat
    // request is reported by the AlreadyQueuedException handler.
    if (known != null && !known.lookupPending()) {
      warn_already.show();
      return;
    }
    
    User user;
    try {
      String cache_text = cache_size.getText();
      // "d" in any case means the default cache size.
      int cache = User.DEFAULTCACHESIZE;

      if(!cache_text.toLowerCase().equals("d"))
        cache = Integer.parseInt(cache_size.getText());
      user = users.lookupLater(addr, cache);
      list.newPendingUser(user);
    }
    catch (NumberFormatException x) {
      warn_number.show();
      return;
    }
    catch (AlreadyQueuedException x) {
      warn_again.show();
      return;
    }
    catch (Exception x) {
      x.printStackTrace();
      new Warning("An unexpected error occurred: " + x).show();
      return;
    }
    // The window closes only after a lookup was queued, because every failure path returns early
    // and keeps it open.
    win.dispose();
  }
}
