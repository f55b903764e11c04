/*
 * Shows one user as a row of eight components in a UserList: an Edit button, the address and six
 * read-only status fields. The row registers itself as a listener on its user and refills the
 * status fields when change or lookup-failure events arrive. UserList.dispose calls dispose on
 * each row, which removes the listener so the user stops notifying a discarded row.
 */
package galmelin.wi;

import java.awt.Button;
import java.awt.TextField;

import galmelin.userbase.User;
import galmelin.userbase.UserBase;
import galmelin.userbase.UserListener;

/**
 * Holds one line of galmeLin details, printed at one row of the GUI
 *
 */
class UserLine implements UserListener {
  private User user;
  private TextField email;
  private TextField cache_size = new TextField();
  private TextField total_res = new TextField();
  private TextField res_queued = new TextField();
  private TextField wu_waiting = new TextField();
  private TextField wu_active = new TextField();
  private TextField isactive = new TextField();

  UserLine(UserList list, UserBase users, User user) {
    this.user = user;
    email = new TextField(user.dataEmailAddr());

    setTextFields();

    Button ed_button = new Button("Edit");
    ed_button.addActionListener(new EditClicked(users, this.user));
    
    // This order matches the header labels built by UserList, and only the last component ends the
    // grid row.
    list.addComponent(ed_button, false);
    list.addComponent(email, false);
    list.addComponent(isactive, false);
    list.addComponent(cache_size, false);
    list.addComponent(total_res, false);
    list.addComponent(res_queued, false);
    list.addComponent(wu_waiting, false);
    list.addComponent(wu_active, true);
    this.user.addListener(this);
  }

  User getUser() {return user;}

  /**
   * Fills in the text fields from the user
   * 
   */
  private void setTextFields() {
    cache_size.setText(String.valueOf(user.getCacheSize()));
    total_res.setText(String.valueOf(user.dataNResults()));
    res_queued.setText(String.valueOf(user.countQueuedResults()));
    wu_active.setText(String.valueOf(user.countActiveWUs()));
    wu_waiting.setText(String.valueOf(user.countQueuedWUs()));
    // A failed lookup is checked before a pending one, so a user flagged both ways shows "failed
    // lookup", and only a completed lookup shows the Yes or No active flag.
    if (user.lookupFailed()) {
      isactive.setText("failed lookup");
    } else if (user.lookupPending()) {
      isactive.setText("pending");
    } else {
      isactive.setText(user.isActive() ? "Yes" : "No");
    }
  }

  /**
   * Repaint the text fields
   * 
   */
  private void repaint() {
    cache_size.repaint();
    total_res.repaint();
    res_queued.repaint();
    wu_active.repaint();
    wu_waiting.repaint();
    isactive.repaint();
  }

  /**
   * Refreshes the fields when this line's user has changed
   * 
   */
  public void userChanged(User user) {
    // Events for any other user are ignored.
    if (this.user != user) return;
    setTextFields();
  }

  public void userLookupFailed(User user) {
    userChanged(user);
  }
  
  public void userConfigChanged(User user) {
  }

  void dispose() {
    user.removeListener(this);
  }
}
