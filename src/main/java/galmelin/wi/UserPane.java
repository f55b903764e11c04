/*
 * Wraps a UserList in a scroll pane whose scroll bars always show, exposing the list and passing
 * dispose through to it.
 */
package galmelin.wi;

import java.awt.ScrollPane;

import galmelin.userbase.UserBase;

class UserPane extends ScrollPane {
  private UserList userlist;

  UserPane(UserBase in_users) {
    super(ScrollPane.SCROLLBARS_ALWAYS);
    userlist = new UserList(in_users);
    addImpl(userlist, null, 0);
  }

  void dispose() {
    userlist.dispose();
  }

  UserList getUserList() {
    return userlist;
  }
}
