package galmelin.userbase;

/**
 * Told by User.raiseEvent when a user changes, when its settings change, and when its lookup at
 * Berkeley fails.
 */
public interface UserListener {
  public void userChanged(User user);
  public void userConfigChanged(User user);
  public void userLookupFailed(User user);
}
