/*
 * Builds the users window around a scrolling UserPane, with one button that opens the lookup
 * window and a Done button that closes this one.
 */
package galmelin.wi;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.Panel;

import galmelin.userbase.UserBase;

/**
 * Shows the users
 * 
 * @see UserList
 *
 */
class UserManager extends Frame {
  private UserBase users;
  private UserPane userpane;
  private Panel pan = new Panel( new BorderLayout() );
  private Panel butpan = new Panel();
  UsersClicked inform;

  UserManager(UsersClicked in_inform, UserBase in_users) {
    super("Known users");
    inform = in_inform;
    Button lookup = new Button("Lookup new user");
    Button done = new Button("Done");
    users = in_users;
    userpane = new UserPane(users);
    pan.add(userpane, "Center");
    done.addActionListener(new WindowCloser(this));
    lookup.addActionListener(new LookupClicked(userpane.getUserList(), users));
    butpan.add(lookup);
    butpan.add(done);
    pan.add(butpan, "South");
    add(pan);
    addWindowListener(new WindowCloser(this));
    pack();
    setLocation(200, 200);
    setSize(500, 200);
  }

  /**
   * Closing first removes the pane's listeners, then tells UsersClicked to forget this window so
   * that the next Users press builds a fresh one.
   */
  public void dispose() {
    userpane.dispose();
    super.dispose();
    inform.listClosed();
  }
}
