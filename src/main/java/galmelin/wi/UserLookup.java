/*
 * Builds the lookup window for adding a user: an empty address field, a cache size field prefilled
 * with "d" for the default, and Lookup and Cancel buttons. Lookup passes both fields, the list and
 * this window to AddClicked, which validates them and closes the window on success.
 */
package galmelin.wi;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

import galmelin.userbase.UserBase;

class UserLookup extends Frame {
  UserLookup(UserList list, UserBase users) {
    super("Lookup New User");
    Container outer = new Panel(new BorderLayout());
    Container ok   = new Panel();
    Container butpan = new Panel();
    TextField email_addr = new TextField("", 30);
    TextField cache_size = new TextField("d", 4);
    ok.add(new Label("Email address"));
    ok.add(email_addr);
    ok.add(new Label("Cache size (d for default)"));
    ok.add(cache_size);

    Button cancel = new Button("Cancel");
    Button add = new Button("Lookup");
    cancel.addActionListener(new WindowCloser(this));
    add.addActionListener(new AddClicked(this, list, users, email_addr, cache_size));
    butpan.add(add);
    butpan.add(cancel);
		
    outer.add(ok, "Center");
    outer.add(butpan, "South");
    add(outer);
    pack();
    addWindowListener(new WindowCloser(this));
    setLocation(100,200);
  }
}
