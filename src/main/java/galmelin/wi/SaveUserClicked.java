package galmelin.wi;

import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import galmelin.userbase.User;
import galmelin.userbase.UserBase;

/**
 * Save details of this particular user
 * 
 * @see User#setCacheSize
 */
class SaveUserClicked implements ActionListener {
  private User user;
  private TextField cache_size;
  private Frame win;
  private UserBase users;

  SaveUserClicked(Frame in_win, UserBase in_users, User in_user, TextField in_cache_size) {
    user = in_user;
    cache_size = in_cache_size;
    win = in_win;
    users = in_users;
  }

  /**
   * Save the entered cache size to the user
   * @param evnt the button event
   * 
   */
  public void actionPerformed(ActionEvent evnt) {
    try {
      // "d" in any case means the default size.
      int cacheSize = User.DEFAULTCACHESIZE;
      String str = cache_size.getText();
      if(!str.toLowerCase().equals("d"))
	cacheSize = Integer.parseInt(str);
      // The size is stored before the cache levels are rechecked, so the check sees the new value.
      // Disposal happens only if both succeed.
      user.setCacheSize(cacheSize);
      users.checkCacheLevels(user);
      win.dispose();
    }
    // invalid entry: the window stays open
    catch (NumberFormatException x) {
      new Warning("You have not entered a valid number for the cache size").show();
    }
    catch (Exception x) {
      new Warning("An unexpected error occurred: " + x).show();
    }
  }
}
