/*
 * Holds the daemon's settings as static fields, which are filled by load from a keyword-per-line
 * config file and by scanSecurityFile from a separate security file. load must run first, because
 * it sets sec_file and alias_file and checks the required keys once the parser signals end of
 * file. scanSecurityFile builds the shared security manager in secman and feeds it permit, ban and
 * admin rules, using parseAdminSpec to turn the trailing parameters of an admin line into an
 * AdminSpec. Other classes read the fields directly once loading has finished.
 */
package galmelin.jsd;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

import galmelin.jobs.ConnectTime;
import galmelin.jobs.ConnectWindow;
import galmelin.jobs.JobQueue;
import galmelin.parser.ConfigParser;
import galmelin.parser.ParsedLine;
import galmelin.parser.ParsedString;
import galmelin.security.AdminSpec;
import galmelin.userbase.UserBase;

/**
 * All galmeLin configuration options
 *
 */
public class Config {

  /**
   * Capacity of the parallel user arrays; load logs and drops CacheSize or User entries beyond
   * this count instead of failing.
   */
  private static final int max_users = 50;
  /**
   * Capacity of the parallel monitor arrays; extra Monitor lines are logged and skipped.
   */
  private static final int max_mons = 50;
  private static final int max_vlarrs = 50;


  public static final int version_major = 1;
  public static final int version_minor = 5;
  /**
   * Zero-pads a minor version below 10, so major 1 and minor 5 give "1.05" followed by the release
   * label.
   */
  public static final String version_string = version_major+"."+
                                            (version_minor<10 ? "0" : "")
                                            +version_minor
                                            +" (31 July 2001)";

  public static final int server_timeout = 30;

  /**
   * -1 marks an unset value; load rejects a missing SetiHost and a LocalPort below 1, but does not
   * check SetiHostPort.
   */
  public static String name_data_host = null;
  public static int port_data_host = -1;
  public static int port_data_local = -1;

  /**
   * Only a ProxyServer line turns this on; ProxyPort alone leaves the proxy disabled.
   */
  public static boolean use_proxy = false;
  public static String name_proxy = null;
  public static int port_proxy = -1;
  public static String proxy_username = null;
  public static String proxy_password = null;

  /**
   * user_names and user_maxwu are parallel and valid for indexes 0 to n_users-1.
   */
  public static String[] user_names = new String[max_users];
  public static int[] user_maxwu = new int[max_users];
  public static int n_users = 0;

  public static String data_path = null;

  public static boolean show_banner = false;
  public static String aclog_file = null;
  public static boolean backup_results = true;

  /**
   * load always overwrites this default from ForceKeyboard, ForceStdout, ActivityLog and
   * ShowBanner.
   */
  public static boolean poll_stdin = true;
  public static boolean force_stdout = false;

  /**
   * monitor_paths and monitor_names are parallel and valid for indexes 0 to n_monitors-1.
   */
  public static String[] monitor_names = new String[max_mons];
  public static String[] monitor_paths = new String[max_mons];
  public static int n_monitors = 0;

  /**
   * PollMonitors multiplies this by 60000 to get its wait in milliseconds.
   */
  public static int monitor_time = 5; //minutes

  public static int default_cache_size = 0;

  public static boolean enable_ui = true;

  /**
   * Null until scanSecurityFile runs, which replaces it on every call.
   */
  public static galmelin.security.SecurityManager secman;

  public static String sec_file = "security.jsd";

  public static String alias_file = "aliases.jsd";

  public static boolean vlarr_enabled = false;
  public static double vlarr_threshold = 0.225;
  public static int vlarr_weight = 2;
  /**
   * Each VLARR_SuitableSystem line appends here, so repeated keys build a list rather than
   * overwrite.
   */
  public static Vector vlarr_suitablesystems = new Vector();

  /**
   * Each ConnectBetween line appends one ConnectWindow.
   */
  public static Vector connect_windows = new Vector();


  /**
   * Read configuration file and populate the Config class variables.
   * Unspecified parameters have defaults already set by the variable initialisation.
   *
   * @param config_path path to config file
   * @throws FileNotFoundException the specified config file does not exist
   * @throws IOException some error occurred, such as an invalid configuration value
   */
  public static void load(String config_path) throws IOException, FileNotFoundException {

    // Stays null when ForceKeyboard is absent, so the end of load can tell "not given" apart from
    // an explicit yes or no.
    String set_keyboard = null;

    ActivityLog.logMessage("using configuration file: "+config_path);
    // Opened before the try, so a missing file throws FileNotFoundException with nothing to close.
    FileReader r = new FileReader(config_path);
    ParsedLine pl;
    ParsedString val;
    ConfigParser cp = new ConfigParser(r);
    try {
      // The only normal way out is the EOFException from parseLine; an unknown key throws an
      // IOException that ends loading.
      for (;;) {
        pl = cp.parseLine();
        val = pl.getName();
        // Scalar keys overwrite any earlier value, so the last occurrence in the file wins.
        if (val.equals("SetiHost"))
          name_data_host = pl.getData();
        else if (val.equals("SetiHostPort"))
          port_data_host = pl.getDataInt();
        else if (val.equals("LocalPort"))
          port_data_local = pl.getDataInt();
        else if (val.equals("EnableHTMLUI"))
          enable_ui = pl.getDataBool();
        else if (val.equals("ProxyServer")) {
          name_proxy = pl.getData();
          use_proxy = true;
        } else if (val.equals("ProxyPort"))
          port_proxy = pl.getDataInt();
        else if (val.equals("ProxyLogin")) {
          // The pair after the keyword carries the username in its name part and the password in
          // its data part.
          pl = pl.nextParam();
          proxy_username = pl.getNameVal();
          proxy_password = pl.getData();
        } else if (val.equals("CacheSize") || val.equals("User")) {
          // User is handled exactly like CacheSize and only adds a warning.
          if (val.equals("User"))
            ActivityLog.logMessage("config-warning: 'User' is obsolete, use CacheSize");
          // Moves to the pair whose name is the account and whose data is the integer limit.
          pl = pl.nextParam();
          if (n_users<max_users) {
            user_names[n_users] = pl.getName().toString();
            user_maxwu[n_users] = pl.getDataInt();
            n_users++;
          } else
            ActivityLog.logMessage("user limit exceeded - skipping account spec for "+pl.getName());
        } else if (val.equals("Monitor")) {
          pl = pl.nextParam();
          if (n_monitors<max_mons) {
            // The pair's name is stored as the path and its data as the display name.
            monitor_paths[n_monitors] = pl.getName().toString();
            monitor_names[n_monitors] = pl.getData();
            n_monitors++;
          } else
            ActivityLog.logMessage("monitor limit exceeded - skipping "+pl.getName());
        } else if (val.equals("DataPath"))
          data_path = pl.getData();
        else if (val.equals("ShowBanner"))
          show_banner = pl.getDataBool();
        else if (val.equals("ActivityLog"))
          aclog_file = pl.getData();
        else if (val.equals("SecuritySpec"))
          sec_file = pl.getData();
        else if (val.equals("LogToFile")) {
          // Shares aclog_file with ActivityLog, so whichever of the two keys appears later wins.
          aclog_file = pl.getData();
          ActivityLog.logMessage("config-warning: LogToFile is obsolete; use ActivityLog");
        } else if (val.equals("BackupResults"))
          backup_results = pl.getDataBool();
        else if (val.equals("ForceKeyboard"))
          set_keyboard = (pl.getDataBool() ? "yes" : "no");
        else if (val.equals("ForceStdout"))
          force_stdout = pl.getDataBool();
        else if (val.equals("MonitorTime"))
          monitor_time = pl.getDataInt();
        else if (val.equals("DefaultCacheSize"))
          default_cache_size = pl.getDataInt();
        else if (val.equals("DateFormat"))
          try {
            // A rejected format is only logged, and loading goes on with the existing format.
            ActivityLog.setDateFormat(pl.getData());
          } catch (Exception e) {
            ActivityLog.logMessage("user date format rejected; "+pl.getData());
          }
        else if (val.equals("Aliases"))
          alias_file = pl.getData();
        else if (val.equals("VLARR_Threshold"))
          vlarr_threshold = pl.getDataDouble();
        else if (val.equals("VLARR_Enabled"))
          vlarr_enabled = pl.getDataBool();
        else if (val.equals("VLARR_Weight"))
          vlarr_weight = pl.getDataInt();
        else if (val.equals("VLARR_SuitableSystem"))
          vlarr_suitablesystems.addElement(pl.getData());
        else if (val.equals("ConnectBetween")) {
          // The pair after the keyword gives the window's start time as its name part and its end
          // time as its data.
          pl = pl.nextParam();
          ConnectTime start, end;
          start = new ConnectTime(pl.getNameVal());
          end = new ConnectTime(pl.getData());
          connect_windows.addElement(new ConnectWindow(start, end));
        } else
          throw new IOException("Invalid configuration parameter - "+val);
      }
    } catch (EOFException e) {
      // Runs once the whole file is read and checks the required keys; each failure throws
      // IOException, and the finally block still closes the reader.
      if (name_data_host == null)
        throw new IOException("SetiHost parameter not set");
      if (port_data_local < 1)
        throw new IOException("LocalPort parameter not set");
      if (data_path == null)
        throw new IOException("DataPath parameter not set");
      // A proxy port is required only when ProxyServer was given.
      if (name_proxy != null && port_proxy < 1)
        throw new IOException("ProxyPort parameter not set");
    } finally {
      r.close();
    }
    // An explicit ForceKeyboard wins; otherwise stdin is polled when ForceStdout is set or when
    // there is neither a log file nor a banner. With ActivityLog set, ForceStdout off and no
    // ForceKeyboard, poll_stdin becomes false.
    if (set_keyboard != null)
      poll_stdin = set_keyboard.equals("yes");
    else
      poll_stdin = force_stdout || (aclog_file == null && !show_banner);

    // Runs after validation so that it uses any alias_file set by an Aliases line.
    Aliases.readAliases(alias_file);

  }

  /**
  * Parser for security details. Keywords are:
  * SecurityMode - open/closed
  * PermitUser - username which can connect
  * PermitMachine - IP address which can connect
  * PermitSubnet - subnet which can connect
  * PermitAnyUser, PermitAnyMachine - allow any user / machine
  * BanUser, BanMachine, BanSubnet - prevent user / address / subnet from connecting
  * SuperGlobalAdmin - add a super global administrator
  * SuperAdmin - add a super administrator from an admin spec
  * UserAdmin - add an administrator for a user from an admin spec
  */
  static void scanSecurityFile(UserBase ub, JobQueue q) throws IOException {

    // Created before the existence check, so a missing security file still leaves a manager in its
    // default state.
    secman = new galmelin.security.SecurityManager(ub, q);

    ActivityLog.logMessage("using security file: "+sec_file);
    // A missing security file is not an error; the rules stay at the manager's defaults.
    if (!new File(sec_file).exists()) {
      return;
    }

    FileReader r = new FileReader(sec_file);
    ParsedLine pl;
    ParsedString val;
    ConfigParser scp = new ConfigParser(r);
    try {
      for (;;) {
        pl = scp.parseLine();
        val = pl.getName();
        if (val.equals("SecurityMode")) {
          // Mode values are matched case-insensitively, and anything other than open or closed
          // aborts the scan.
          if (pl.getData().toLowerCase().equals("open")) {
            secman.setModeOpen();
          } else if (pl.getData().toLowerCase().equals("closed")) {
            secman.setModeClosed();
          } else
            throw new IOException("unknown security mode; "+pl.getData());
        } else if (val.equals("PermitUser")) {
          secman.permitUser(pl.getData());
        } else if (val.equals("PermitMachine")) {
          secman.permitIP(pl.getData());
        } else if (val.equals("PermitSubnet")) {
          pl = pl.nextParam();
          // The pair's name part and data part are handed to permitSubnet in that order.
          secman.permitSubnet(pl.getName().toString(), pl.getData());
        } else if (val.equals("PermitAnyUser")) {
          secman.permitAnyUser();
	} else if (val.equals("PermitAnyMachine")) {
          secman.permitAnyMachine();
	} else if (val.equals("BanUser")) {
          secman.banUser(pl.getData());
        } else if (val.equals("BanMachine")) {
          secman.banIP(pl.getData());
        } else if (val.equals("BanSubnet")) {
          pl = pl.nextParam();
          secman.banSubnet(pl.getName().toString(), pl.getData());
	} else if (val.equals("SuperGlobalAdmin")) {
          secman.addSuperGlobalAdministrator();
        } else if (val.equals("SuperAdmin")) {
          // A bad admin spec is logged and skipped, unlike an unknown keyword, which aborts the
          // whole scan.
          try {
            secman.addSuperAdministrator(parseAdminSpec(pl));
  	  } catch (Exception e) { ActivityLog.logException("reading super admin spec", e); }
        } else if (val.equals("UserAdmin")) {
          try {
            // Skips the user name pair, so parseAdminSpec starts one parameter later than it does
            // for SuperAdmin.
            pl = pl.nextParam();
            secman.addUserAdministrator(pl.getName().toString(), parseAdminSpec(pl));
	  } catch (Exception e) { ActivityLog.logException("reading user admin spec", e); }
        } else
          throw new IOException("Invalid security parameter - "+val);
      }
    } catch (EOFException e) {
    } finally {
      // Closed whether the scan reached end of file or threw.
      r.close();
    }
  }

  /**
   * Steps parameter by parameter: the first name after the current position picks the form, and
   * each form reads the name parts of the following parameters in a fixed order. SubnetAccount,
   * for example, reads address, mask, user and password. An unresolvable address throws from
   * InetAddress.getByName.
   */
  static AdminSpec parseAdminSpec(ParsedLine pl) throws IOException {
    InetAddress ip, subnet_mask;
    String usr, pwd;

    // Moves past the caller's current pair to the one that names the spec form.
    pl = pl.nextParam();
    if (pl.getName().equals("Machine")) {
      ip = InetAddress.getByName(pl.getData());
      return new AdminSpec(ip);
    } else if (pl.getName().equals("Account")) {
      pl = pl.nextParam();
      usr = pl.getName().toString();
      pl = pl.nextParam();
      pwd = pl.getName().toString();
      return new AdminSpec(usr, pwd);
    } else if (pl.getName().equals("Subnet")) {
      pl = pl.nextParam();
      ip = InetAddress.getByName(pl.getName().toString());
      pl = pl.nextParam();
      subnet_mask = InetAddress.getByName(pl.getName().toString());
      return new AdminSpec(ip, subnet_mask);
	} else if (pl.getName().equals("SubnetAccount")) {
      pl = pl.nextParam();
      ip = InetAddress.getByName(pl.getName().toString());
      pl = pl.nextParam();
      subnet_mask = InetAddress.getByName(pl.getName().toString());
      pl = pl.nextParam();
      usr = pl.getName().toString();
      pl = pl.nextParam();
      pwd = pl.getName().toString();
      return new AdminSpec(ip, subnet_mask, usr, pwd);
	} else if (pl.getName().equals("MachineAccount")) {
      pl = pl.nextParam();
      ip = InetAddress.getByName(pl.getName().toString());
      pl = pl.nextParam();
      usr = pl.getName().toString();
      pl = pl.nextParam();
      pwd = pl.getName().toString();
      return new AdminSpec(ip, usr, pwd);
    } else
      throw new IOException("unknown admin spec; "+pl.getName());
  }
}
