/*
 * Lays out a grid of users, with one header row and then one UserLine per user, and keeps it in
 * step with the user base by listening for known and pending users. Rows come from three paths:
 * the initial enumeration, newKnownUser events and newPendingUser calls from AddClicked. All three
 * go through addUser, which skips users already listed, and dispose unregisters the list and each
 * of its rows.
 */
package galmelin.wi;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.util.Enumeration;
import java.util.Vector;

import galmelin.userbase.User;
import galmelin.userbase.UserBase;
import galmelin.userbase.UserBaseListener;

/**
 * Create a list of galmeLin users
 * 
 * @see UserBase
 *
 */
public class UserList extends Panel implements UserBaseListener {
  private UserBase users;
  private Vector lines = new Vector();
  /**
   * This one constraints object is reused for every cell and reset before each add, relying on
   * GridBagLayout keeping its own copy of the constraints for each component.
   */
  private GridBagConstraints con = new GridBagConstraints();

  UserList(UserBase base) {
    super(new GridBagLayout());
    users = base;

    buildHeaders();
    // The listener is added before existing users are listed, so no user is missed. A user both
    // announced and listed is caught by the duplicate check in addUser.
    users.addListener(this);    
    for (Enumeration allusers = users.knownUsers(); allusers.hasMoreElements(); ){
      addUser((User) allusers.nextElement());
    }
  }

  public void newKnownUser(User user) {
    addUser(user);
    // validate lays out the new row's components after they have been added.
    validate();
  }
  
  public void newPendingUser(User user) {
    addUser(user);
    validate();
  }

  /**
   * This method is synchronized so that an event thread and the constructor or AddClicked cannot
   * both pass the duplicate check for the same user.
   */
  private synchronized void addUser(User user) {
    for(Enumeration lines_enum = lines.elements(); lines_enum.hasMoreElements(); ){
      UserLine ul = (UserLine) lines_enum.nextElement();
      if(ul.getUser().equals(user)) {
	// the user is already listed
	return;
      }
    }
    lines.addElement(new UserLine(this, users, user));
  }

  void dispose() {
    users.removeListener(this);
    
    for(Enumeration lines_enum = lines.elements(); lines_enum.hasMoreElements(); )
      ((UserLine) lines_enum.nextElement()).dispose();
  }

  private void buildHeaders() {
    this.addComponent(new Label(""), false);
    this.addComponent(new Label("Email Address"), false);
    this.addComponent(new Label("Active?"), false);
    this.addComponent(new Label("Cache size"), false);
    this.addComponent(new Label("Total Results"), false);
    this.addComponent(new Label("Results Waiting"), false);
    this.addComponent(new Label("WU Waiting"), false);
    this.addComponent(new Label("WU Active"), true);
  }
  
  void addComponent(Component comp, boolean end_of_line) {
    con.fill = GridBagConstraints.BOTH;
    if (end_of_line)
      con.gridwidth = GridBagConstraints.REMAINDER;
    else
      con.gridwidth = 1;
      
    this.add(comp, con);
    if(comp instanceof TextField) ((TextField) comp).setEditable(false);
  }
}
