/*
 * Opens the users window on each Users press and reuses the open one until UserManager.dispose
 * calls listClosed to clear it.
 */
package galmelin.wi;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import galmelin.userbase.UserBase;

class UsersClicked implements ActionListener {
  private UserBase users;
  private Frame userwindow;

  UsersClicked(UserBase users) {
    this.users = users;
  }

  public void actionPerformed(ActionEvent evnt) {
    if (userwindow == null)
      userwindow = new UserManager(this, users);
    userwindow.show();
  }

  void listClosed() {
    userwindow = null;
  }
}
