package galmelin.userbase;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import galmelin.filebase.FileTree;
import galmelin.filebase.ResultHistory;
import galmelin.jobs.AlreadyQueuedException;
import galmelin.jobs.BerkeleyJob;
import galmelin.jobs.JobQueue;
import galmelin.jobs.UserInfoRequest;
import galmelin.jsd.ActivityLog;
import galmelin.jsd.Config;
import galmelin.userbase.wus.PastWorkUnit;
import galmelin.userbase.wus.ProcessableWorkUnit;

/**
 * The registry of users: those known from the hard store or from a lookup at Berkeley, and those
 * whose lookup is still pending.
 */
public class UserBase {
  private FileTree hardstore;
  private JobQueue jobs;
  private Vector known = new Vector();
  private Vector pending = new Vector();
  private Vector monitors = new Vector();
  private Vector listeners = new Vector();

  /**
   * Reads the stored users, applies the CacheSize lines of the config (looking up the accounts not
   * yet known) and sets up the monitors. Throws when DataPath is missing.
   */
  public UserBase(JobQueue jobs) throws IOException {
    this.jobs = jobs;
    hardstore = new FileTree();
    hardstore.scanUsers(this);

    for (int i = 0; i < Config.n_users; i++) {
      User user = lookup(Config.user_names[i]);
      if (user != null && !user.lookupPending()) {
        user.setCacheSize(Config.user_maxwu[i]);
      } else {
        try {
          lookupLater(Config.user_names[i], Config.user_maxwu[i]);
        } catch (AlreadyQueuedException e) {
          // the same account on two lines is looked up once
        }
      }
    }

    for (int i = 0; i < Config.n_monitors; i++) {
      try {
        monitors.addElement(new Monitor(this, Config.monitor_paths[i], Config.monitor_names[i]));
      } catch (IOException e) {
        ActivityLog.logException("setting up monitor " + Config.monitor_names[i], e);
      }
    }
  }

  /**
   * Called for each stored user and for each user that Berkeley has just answered a lookup for.
   */
  public void registerNewUser(User user) {
    synchronized (this) {
      pending.removeElement(user);
      if (known.contains(user)) {
        return;
      }
      known.addElement(user);
    }
    user.addListener(hardstore);
    user.nowKnown();
    try {
      hardstore.writeOut(user);
      hardstore.userConfigChanged(user);
    } catch (IOException e) {
      ActivityLog.logException("saving user details", user, e);
    }
    if (Config.secman != null) {
      user.setActive(Config.secman.allowUser(user));
    }
    Enumeration l = listeners.elements();
    while (l.hasMoreElements()) {
      ((UserBaseListener) l.nextElement()).newKnownUser(user);
    }
  }

  public synchronized User lookup(long id) {
    Enumeration e = known.elements();
    while (e.hasMoreElements()) {
      User user = (User) e.nextElement();
      if (user.equals(id)) {
        return user;
      }
    }
    return null;
  }

  /**
   * A known user, or else a user with that address whose lookup is still under way, so that the
   * security lists hold the very User that the lookup fills in.
   */
  public synchronized User lookup(String email_addr) {
    Enumeration e = known.elements();
    while (e.hasMoreElements()) {
      User user = (User) e.nextElement();
      if (user.equals(email_addr)) {
        return user;
      }
    }
    e = pending.elements();
    while (e.hasMoreElements()) {
      User user = (User) e.nextElement();
      if (user.lookupPending() && user.dataEmailAddr() != null && user.equals(email_addr)) {
        return user;
      }
    }
    return null;
  }

  /**
   * The known user, or null once a lookup at Berkeley is under way for an unknown one.
   */
  public User lookupConnect(long id) {
    User user = lookup(id);
    if (user == null) {
      queueLookup(new User(id, User.DEFAULTCACHESIZE));
    }
    return user;
  }

  public User lookupConnect(String email_addr) {
    User user = lookup(email_addr);
    if (user == null || user.lookupPending()) {
      queueLookup(new User(email_addr, User.DEFAULTCACHESIZE));
      return null;
    }
    return user;
  }

  /**
   * A user whose lookup is still pending is not looked up again.
   */
  private void queueLookup(User user) {
    synchronized (this) {
      int i = pending.indexOf(user);
      if (i >= 0 && ((User) pending.elementAt(i)).lookupPending()) {
        return;
      }
    }
    try {
      lookupLater(user);
    } catch (AlreadyQueuedException e) {
      // already on its way
    }
  }

  public User lookupLater(String email_addr, int cache_size) throws AlreadyQueuedException {
    return lookupLater(new User(email_addr, cache_size));
  }

  private User lookupLater(User user) throws AlreadyQueuedException {
    UserInfoRequest request = new UserInfoRequest(user);
    request.registerWith(this);
    jobs.enqueueOnce(request);
    synchronized (this) {
      pending.removeElement(user);
      pending.addElement(user);
    }
    Enumeration l = listeners.elements();
    while (l.hasMoreElements()) {
      ((UserBaseListener) l.nextElement()).newPendingUser(user);
    }
    return user;
  }

  public synchronized Enumeration knownUsers() {
    return ((Vector) known.clone()).elements();
  }

  public void checkSecurity() {
    Enumeration e = knownUsers();
    while (e.hasMoreElements()) {
      User user = (User) e.nextElement();
      user.setActive(Config.secman.allowUser(user));
    }
  }

  /**
   * Queues at most one job for each active user; JobManager calls again once its queue is empty.
   */
  public void checkCacheLevels() {
    Enumeration e = knownUsers();
    while (e.hasMoreElements()) {
      User user = (User) e.nextElement();
      if (user.isActive()) {
        checkCacheLevels(user);
      }
    }
  }

  public void checkCacheLevels(User user) {
    BerkeleyJob job = user.checkCacheLevels();
    if (job != null) {
      jobs.enqueue(job);
    }
  }

  public FileTree getHardStore() {
    return hardstore;
  }

  public ResultHistory resultHistory(User user, boolean sentnotcalc, Date from, Date to)
      throws IOException {
    return hardstore.resultHistory(user, sentnotcalc, from, to);
  }

  public ResultHistory resultHistory(User user, boolean sentnotcalc, Date from, long offset)
      throws IOException {
    return hardstore.resultHistory(user, sentnotcalc, from, offset);
  }

  public PastWorkUnit lookupHistoricalWorkUnit(User user, long offset) throws IOException {
    return hardstore.lookupHistoricalWorkUnit(user, offset);
  }

  public ProcessableWorkUnit lookupWorkUnit(String name) {
    Enumeration e = knownUsers();
    while (e.hasMoreElements()) {
      ProcessableWorkUnit wu = ((User) e.nextElement()).lookupWorkUnit(name);
      if (wu != null) {
        return wu;
      }
    }
    return null;
  }

  /**
   * A scan that fails is passed on, and PollMonitors then stops polling.
   */
  public void scanMonitors() throws IOException {
    Enumeration e = monitors.elements();
    while (e.hasMoreElements()) {
      ((Monitor) e.nextElement()).scan();
    }
  }

  public void addListener(UserBaseListener l) {
    listeners.addElement(l);
  }

  public void removeListener(UserBaseListener l) {
    listeners.removeElement(l);
  }
}
