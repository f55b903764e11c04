package galmelin.wi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import galmelin.userbase.User;
import galmelin.userbase.UserBase;

/**
 * Edit the users
 *
 */
class EditClicked implements ActionListener {
  /**
   * Every click opens a fresh edit window; several can be open for one user.
   */
  private User user;
  private UserBase users;

  EditClicked(UserBase users, User user) {
    this.user = user;
    this.users = users;
  }

  /**
   * Open the edit window for this user
   * 
   * @param evnt
   * 	the button event
   */
  public void actionPerformed(ActionEvent evnt) {
    new UserEdit(users, user).show();
  }
}
