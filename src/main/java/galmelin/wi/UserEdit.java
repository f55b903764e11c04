/*
 * Builds the edit window for one user, showing the address, a field prefilled with the current
 * cache size, and Ok and Cancel buttons. Ok hands the field to SaveUserClicked, which parses and
 * stores the size, while Cancel and the window's close box go to WindowCloser.
 */
package galmelin.wi;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

import galmelin.userbase.User;
import galmelin.userbase.UserBase;

/**
 * Set-up for when the users editing pane is displayed
 *
 */
class UserEdit extends Frame {
  UserEdit(UserBase users, User user) {
    super("Edit user");
    Container outer = new Panel(new BorderLayout());
    Container ok   = new Panel();
    TextField cache_size = new TextField(String.valueOf(user.getCacheSize()), 4);
    ok.add(new Label(user.dataEmailAddr()));
    ok.add(new Label("New cache size (d for default)"));
    ok.add(cache_size);
    int hard_size = user.hardCacheSize();
    // The warning panel is added only when hardCacheSize is zero or more, so any negative value
    // skips it and leaves the Center region of the layout empty.
    if(hard_size >= 0) {
      // a cache size set in jsd.conf overrides the new setting on restart
      Container hard_warn = new Panel(new BorderLayout());
      hard_warn.add(new Label("warning: this user has a cache size of " + hard_size), "North");
      hard_warn.add(new Label("set in jsd.conf. This will override any new setting"), "Center");
      hard_warn.add(new Label("on the next restart of galmeLin"), "South");
      outer.add(hard_warn, "Center");
    }
    Container butpan = new Panel();
    Button cancel = new Button("Cancel");
    Button save = new Button("Ok");
    cancel.addActionListener(new WindowCloser(this));
    save.addActionListener(new SaveUserClicked(this, users, user, cache_size));
    butpan.add(save);
    butpan.add(cancel);
		
    outer.add(ok, "North");
    outer.add(butpan, "South");
    addWindowListener(new WindowCloser(this));
    add(outer);
    pack();
    setLocation(200, 200);
  }
}
