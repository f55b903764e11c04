package galmelin.wi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import galmelin.userbase.UserBase;

/**
 * Fired to look up a new user
 * 
 * @see UserBase
 * @see UserList
 */
class LookupClicked implements ActionListener {
  /**
   * The list is passed on so that a user looked up from the new window is added to it as pending.
   */
  private UserBase users;
  private UserList list;

  LookupClicked(UserList in_list, UserBase in_users) {
    users = in_users;
    list = in_list;
  }

  /**
   * Open the window for looking up a new user
   * 
   * @param evnt the button event
   * 
   */
  public void actionPerformed(ActionEvent evnt) {
    new UserLookup(list, users).show();
  }
}
