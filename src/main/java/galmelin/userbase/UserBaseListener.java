package galmelin.userbase;

/**
 * Told by UserBase when a user becomes known and when a lookup is queued for a new one.
 */
public interface UserBaseListener {
  public void newKnownUser(User user);
  public void newPendingUser(User user);
}
