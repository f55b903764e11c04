/*
 * Keeps users, work units and results as files under the configured data directory, with one
 * directory per user named from its data ID. At start-up, scanUsers rebuilds the user base from
 * those files: for each user it reads the history index, info and config, then the work unit and
 * result files. Work units and results are first written to a loading. file and renamed into place
 * once they are complete. A processing. flag file next to a work unit marks it as in progress and
 * holds the client's ip() text when a client is known. History logging and lookups are handed to a
 * HistoryLog built on this tree.
 */
package galmelin.filebase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;

import galmelin.http.HTTPContentStream;
import galmelin.http.HTTPResponse;
import galmelin.http.POSTWriter;
import galmelin.jsd.ActivityLog;
import galmelin.jsd.Config;
import galmelin.parser.ConfigParser;
import galmelin.parser.POSTParser;
import galmelin.parser.ParsedLine;
import galmelin.userbase.Client;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;
import galmelin.userbase.UserListener;
import galmelin.userbase.res.DuplicateResultException;
import galmelin.userbase.res.Result;
import galmelin.userbase.wus.CachedWorkUnit;
import galmelin.userbase.wus.GhostWorkUnit;
import galmelin.userbase.wus.PastWorkUnit;
import galmelin.userbase.wus.ProcessableWorkUnit;
import galmelin.userbase.wus.WorkUnit;

/**
 * The scanning, rename, delete, flag and read methods are synchronized on the tree, while the
 * writeOut methods, userConfigChanged and the history pass-throughs are not.
 */
public class FileTree implements UserListener {
  private File root;
  /**
   * Copied from Config at construction. When true, delete(Result) moves result files into a sent
   * directory instead of removing them.
   */
  private boolean backup_results;
  
  /**
   * All history logging and lookups below go through this one instance, which is built with a
   * reference to this tree.
   */
  private HistoryLog history = new HistoryLog(this);
  
  
  /**
   * Loads every user directory that passes UserDirFilter and has an info.jsd, registers the user
   * with userbase, then loads its work units and results. A failure in one directory is logged and
   * the scan goes on to the next, so one broken user does not stop the rest from loading.
   */
  public synchronized void scanUsers(UserBase userbase) {
    String[] list;
    File user_dir;
    File info_file;
    File config_file;
    File histidx_file;
    HistoryIndex hidx;
    InputStream info;    
    POSTParser p;
    User user;
    FileInputStream config_in;
    
    UserDirFilter ufilter = new UserDirFilter();
    
    
    list = root.list(ufilter);
    
    for (int i = 0; i < list.length; ++i) {
      try {
        user_dir = new File(root, list[i]);
        info_file = new File(user_dir, "info.jsd");
        config_file = new File(user_dir, "config.jsd");
        histidx_file = new File(user_dir, "histidx.jsd");
        
        // A directory without info.jsd is not taken as a user; it is logged and left alone.
        if (! info_file.exists()) {
          ActivityLog.logMessage("skipping user directory : " + list[i]);
          continue;
        }
        
        
        // A missing or unreadable history index is replaced by an empty one, so the user still
        // loads, only without its history links.
        if (histidx_file.exists()) {
          try {
            info = new FileInputStream(histidx_file);
            try {
              p = new POSTParser(info);
              hidx = new HistoryIndex(p);
            } finally { info.close(); }
          }
          catch (Exception e) {
            ActivityLog.logException("scanning histidx.jsd", e);
            hidx = new HistoryIndex();
          }
        }
        else {
          hidx = new HistoryIndex();          
        }
        
        info = new FileInputStream(info_file);
        try {
          p = new POSTParser(info);
          // The index is read first because the User is built with it.
          user = new User(p, hidx);
        } finally { info.close(); }
        
        // config.jsd is optional; without it the user keeps the configuration its constructor gave
        // it.
        if (config_file.exists()) {
          config_in = new FileInputStream(config_file);
          try {
            p = new POSTParser(config_in);
            user.loadConfig(p);
          } finally { config_in.close(); }
        }
        
        // The work unit and result scans catch their errors per file, so once registered here the
        // user stays registered even if some of its files are bad.
        userbase.registerNewUser(user);
        
        scanWUs(user_dir, user);
        scanResults(user_dir, user);
      }
      catch (Exception e) {
        ActivityLog.logException("performing user scan", e);
      }
    }
  }
  
  
  
  /**
   * Makes two passes over workunits. The first loads each work_unit. file as a CachedWorkUnit,
   * dated by the file's modification time. The second turns each processing. flag that has no
   * loaded unit into a GhostWorkUnit. The order matters, because the second pass relies on
   * lookupWorkUnit finding the units the first pass registered.
   */
  private synchronized void scanWUs(File user_dir, User user) {
    String[] list;
    File wu_dir;
    File wu_file;
    CachedWorkUnit wu;
    Date arrival_date;
    FileInputStream in;
    Client flag_client;
    
    wu_dir = new File(user_dir, "workunits");
    
    // A user that has never received work has no workunits directory.
    if (! wu_dir.exists()) {
      return;
    }
    
    
    
    
    list = wu_dir.list();
    
    for (int i = 0; i < list.length; ++i) {
      if (list[i].startsWith("work_unit.")) {
        wu_file = new File(wu_dir, list[i]);
        
        try {
          in = new FileInputStream(wu_file);
          arrival_date = new Date(wu_file.lastModified());
        
          wu = 
              new CachedWorkUnit(this, user, in, arrival_date);
              
          // A flag next to the data file means the unit was being processed; an empty or
          // unreadable flag still marks it, only with a null client.
          if (getFlag(wu).exists()) {
            try {
              flag_client = readProcClient(wu);
            }
            catch (IOException e) {
              flag_client = null;
            }
            wu.markProcessing(flag_client);
          }
          
          user.registerWorkUnit(wu);
        }
        catch (Exception e) {
          ActivityLog.logException("scanning wu's", user, e);
        }
      }
    }
    
    
    for (int i = 0; i < list.length; ++i) {
      if (list[i].startsWith("processing.")) {
        wu_file = new File(wu_dir, list[i]);
        
        try {
          // Strips the 11-character prefix processing., so processing.abc gives the work unit name
          // abc.
          String filename = list[i].substring(11);
          
          // Skipped when the first pass already loaded a data file with this name.
          if (user.lookupWorkUnit(filename) != null) {
            continue;
          }
          
          Client client;
          try {
            client = readProcClient(new File(wu_dir, list[i]));
          }
          catch (IOException ex) {
            client = null;
          }
          
          GhostWorkUnit gwu;
          // Without a readable client, the ghost is built with the constructor that takes only the
          // name and the flag's time.
          if (client == null) {
            gwu = 
              new GhostWorkUnit
                (this, user, filename, new Date(wu_file.lastModified()));
          }
          else {
            gwu = 
              new GhostWorkUnit
                (this, user, filename, new Date(wu_file.lastModified()),
                  client);
          }
          
          user.registerWorkUnit(gwu);
        }
        catch (Exception e) {
          ActivityLog.logException("scanning wu's", user, e);
        }
      }
    }    
  }
  
  /**
   * Loads each result. file of the user, dated by its modification time, and links it to the past
   * work unit the history has for the same data name. A failed history lookup only drops that
   * link, but a result that cannot be read is logged and skipped.
   */
  private synchronized void scanResults(File user_dir, User user) {
    String[] list;
    File result_dir;
    File result_file;
    Result result;
    FileInputStream in;
    PastWorkUnit old_wu;
    
    result_dir = new File(user_dir, "results");
    
    if (! result_dir.exists()) {
      return;
    }
    
    
    
    
    list = result_dir.list();
    
    for (int i = 0; i < list.length; ++i) {
      if (list[i].startsWith("result.")) {
        result_file = new File(result_dir, list[i]);
        
        try {
          in = new FileInputStream(result_file);
          result = new Result(this, user, in, new Date(result_file.lastModified()));
          
          try {
            old_wu = history.lookupRecentWorkUnit(user, result.dataName());
          }
          catch (Exception e) {
            old_wu = null;
          }
          
          user.registerResult(result, old_wu);
        }
        catch (Exception e) {
          ActivityLog.logException("scanning results", user, e);
        }
      }
    }
  }
  


  
  
  


  
  /**
   * Fails with IOException unless the configured data path is an existing directory, since every
   * later path is built under root.
   */
  public FileTree() throws IOException {
    root = new File(Config.data_path);
    
    if (! root.exists()) {
      throw new IOException("Directory '" + Config.data_path + "' does not exist");
    }
    
    if (! root.isDirectory()) {
      throw new IOException(Config.data_path + " is not a directory");
    }
    
    this.backup_results = Config.backup_results;
  }
  
  /**
   * Locks the user, not the tree: User methods take the tree's lock while they hold their own, so
   * holding the tree's lock here while waiting for the user's would deadlock.
   */
  public void writeOut(User user) throws IOException {
    File user_dir;
    File info_file;
    FileOutputStream info_stream;
    HTTPFileStream info_http;
    
    // With init true, the first write for a new user creates its directory.
    user_dir = getUserDir(user, true);
    
    info_file = new File(user_dir, "info.jsd");
    synchronized (user) {
      info_stream = new FileOutputStream(info_file);
      try {
        info_http = new HTTPFileStream(info_stream);
    
        user.writeToPost(new POSTWriter(info_http), false);
      } finally { info_stream.close(); }
    }
  }
  
  
  /**
   * Locks the user, not the tree, as writeOut(User) does.
   */
  public void userConfigChanged(User user) {
    synchronized (user) {
      try {
        // Errors are logged here and not passed to the caller.
        writeConfig(user);
      }
      catch (Exception e) {
        ActivityLog.logException("writing config.jsd", user, e);
      }
    }
  }
  
  /**
   * Overwrites config.jsd, creating the user directory if needed; scanUsers reads it back through
   * user.loadConfig.
   */
  private void writeConfig(User user) throws IOException {
    File user_dir;
    File config_file;
    FileOutputStream config_stream;
    HTTPFileStream config_http;
    
    user_dir = getUserDir(user, true);
    
    config_file = new File(user_dir, "config.jsd");
    config_stream = new FileOutputStream(config_file);
    try {
      config_http = new HTTPFileStream(config_stream);
    
      user.writeConfig(new POSTWriter(config_http));
    } finally { config_stream.close(); }
  }

  
  
  
  // File will be removed from directory on error or abort
  public void writeOut(CachedWorkUnit wu, HTTPResponse contin)
      throws IOException {
    File parent_dir;
    File tmp_file;
    FileOutputStream out_stream;
    POSTWriter writer;
    
    parent_dir = getParentDir(wu);
    
    // The data goes to loading.<name> first, and only loadingComplete renames it to
    // work_unit.<name>, so scanWUs never loads a half-received unit.
    tmp_file = new File(parent_dir, "loading." + wu.dataName());
    
    out_stream = new FileOutputStream(tmp_file);
    
    
    try {
      // The file stream is given to contentCopy before the unit's own data is written through a
      // pass-through writer on the same response. An IOException in either step closes and deletes
      // the temporary file before it is rethrown.
      contin.contentCopy(out_stream);
    
      writer = new POSTWriter(contin);
      writer.setPassThrough();
    
      wu.writeToPost(writer);
    } catch (IOException e) {
      out_stream.close();
      tmp_file.delete();
      throw e;
    }


    
    
    // On success the stream stays open and is held by the work unit. The caller must later call
    // loadingComplete or loadingFailed, which close it and then rename or delete the file.
    wu.setFileStream(out_stream);
  }
  
  
  /**
   * Dispatches on the runtime type; a unit that is neither a ghost nor cached is ignored.
   */
  public synchronized void loadingComplete(ProcessableWorkUnit wu, Client client) {
    if (wu instanceof GhostWorkUnit) {
      loadingComplete((GhostWorkUnit)wu, client);
    }
    else if (wu instanceof CachedWorkUnit) {
      loadingComplete((CachedWorkUnit)wu, client);
    }
  }
  
  /**
   * A ghost has no data file, so completion only writes its processing flag, if it is being
   * processed, and hands it this tree as flag store. Errors here are swallowed.
   */
  public synchronized void loadingComplete(GhostWorkUnit wu, Client client) {
    if (wu.beingProcessed()) {
      try {
        markProcessing(wu, client);
        wu.setFlagStore(this);
      } catch (Exception e) {
      }
    }
  }
  
  /**
   * Closes the stream that writeOut(CachedWorkUnit, HTTPResponse) left open, renames
   * loading.<name> to work_unit.<name>, then writes the processing flag if the unit is being
   * processed.
   */
  public synchronized void loadingComplete(CachedWorkUnit wu, Client client) {
    File parent_dir;
    File tmp_file;
    File real_file;
    OutputStream out;  
    
    
    out = wu.getFileStream();
    
    // No stream is held, so there is nothing to close or rename.
    if (out == null) {
      return;
    }
    
    try {
      out.close();
    
      parent_dir = getParentDir(wu);
    
      tmp_file = new File(parent_dir, "loading." + wu.dataName());
    
      if (tmp_file.exists()) {
        real_file = new File(parent_dir, "work_unit." + wu.dataName());
        tmp_file.renameTo(real_file);
      }
      
    
    
      // The rename above happens either way; only the flag depends on the unit being processed.
      if (! wu.beingProcessed()) {
        return;
      }
      markProcessing(wu, client);
    } catch (IOException e) {
    }
  }
  
  /**
   * Closes the open stream and deletes loading.<name>, so an aborted transfer leaves no file
   * behind. IOExceptions are ignored.
   */
  public synchronized void loadingFailed(CachedWorkUnit wu) {
    File parent_dir;
    File tmp_file;
    OutputStream out;  
    
    out = wu.getFileStream();
    
    if (out == null) {
      return;
    }
    
    try {
      out.close();
    
      parent_dir = getParentDir(wu);
    
      tmp_file = new File(parent_dir, "loading." + wu.dataName());
    
      if (! tmp_file.exists()) {
        return;
      }
    
      tmp_file.delete();
    
    }
    catch (IOException e) {
    }
  }
  

  
  
  
  /**
   * Writes the whole unit at once in POST form through HTTPFileStream into loading.<name>, then
   * renames it to work_unit.<name>. The data file therefore appears under its scanned name only
   * once it is fully written.
   */
  public void writeOut(CachedWorkUnit wu) throws IOException {
    File parent_dir;
    File tmp_file;
    File real_file;
    FileOutputStream out_stream;
    HTTPFileStream out_http;
    
    parent_dir = getParentDir(wu);
    
    tmp_file = new File(parent_dir, "loading." + wu.dataName());
    
    out_stream = new FileOutputStream(tmp_file);
    try {
      out_http = new HTTPFileStream(out_stream);
    
    
      wu.writeToPost(new POSTWriter(out_http));
    } finally { out_stream.close(); }
    
    
    real_file = new File(parent_dir, "work_unit." + wu.dataName());
    tmp_file.renameTo(real_file);
  }
  
  /**
   * Refuses a second result with the same data name by throwing DuplicateResultException before
   * any file is opened. Otherwise it writes loading.<name> and renames it to result.<name>. On an
   * IOException while writing, the temporary file is closed and deleted and the exception
   * rethrown.
   */
  public void writeOut(Result res) 
      throws IOException, DuplicateResultException {
    File parent_dir;
    File tmp_file;
    File real_file;
    FileOutputStream out_stream;
    HTTPFileStream out_http;
    
    parent_dir = getParentDir(res);
    
    tmp_file = new File(parent_dir, "loading." + res.dataName());
    real_file = new File(parent_dir, "result." + res.dataName());
    
    if (real_file.exists()) {
      throw new DuplicateResultException(res.dataName());
    }
    
    
    out_stream = new FileOutputStream(tmp_file);
    out_http = new HTTPFileStream(out_stream);
    
    
    try {
      res.writeToPost(new POSTWriter(out_http));
    } catch (IOException e) {
      out_stream.close();
      tmp_file.delete();
      throw e;
    }
    out_stream.close();
    
    
    tmp_file.renameTo(real_file);
  }
  
  
  /**
   * Opens the work_unit. data file for the caller; getFile throws IOException if it is missing.
   */
  public synchronized HTTPContentStream readContainer(WorkUnit wu)
      throws IOException {
    return new HTTPContentStream(new FileInputStream(getFile(wu)));
  }
  
  /**
   * Throws instead of returning a path that does not exist, so reading or deleting a missing
   * result fails with IOException.
   */
  private File getFile(Result res) throws IOException {
    File parent_dir;
    File result_file;
    
    parent_dir = getParentDir(res);
    
    result_file = new File(parent_dir, "result." + res.dataName());
    
    if (! result_file.exists()) {
      throw new IOException("result data file missing");
    }
    
    return result_file;
  }
  
  
  
  /**
   * Like the result version, this throws when work_unit.<name> is missing.
   */
  private File getFile(WorkUnit wu) throws IOException {
    File parent_dir;
    File wu_file;
    
    parent_dir = getParentDir(wu);
    
    wu_file = new File(parent_dir, "work_unit." + wu.dataName());
    
    if (! wu_file.exists()) {
      throw new IOException("work unit data file missing");
    }
    
    return wu_file;
  }
  
  /**
   * Unlike the work unit version, this also passes the file's length to HTTPContentStream.
   */
  public synchronized HTTPContentStream readContainer(Result res)
      throws IOException {
    File result_file;
    result_file = getFile(res);
    
    return new HTTPContentStream(new FileInputStream(result_file),
                                 result_file.length());
  }
  
  /**
   * Needs an existing user directory (init false) but creates the workunits subdirectory on first
   * use.
   */
  private File getParentDir(WorkUnit wu) throws IOException {
    File parent_dir;
    
    parent_dir = getUserDir(wu.getUser(), false);
    parent_dir = new File(parent_dir, "workunits");
    
    if (! parent_dir.exists()) {
      parent_dir.mkdir();
    }
    
    return parent_dir;
  }
  
  /**
   * Same rule as for work units, with the results subdirectory.
   */
  private File getParentDir(Result res) throws IOException {
    File parent_dir;
    
    parent_dir = getUserDir(res.getUser(), false);
    parent_dir = new File(parent_dir, "results");
    
    if (! parent_dir.exists()) {
      parent_dir.mkdir();
    }
    
    return parent_dir;
  }

  /**
   * Removes the flag before the data file. getFile throws when the data file is missing, and by
   * then the flag is already gone.
   */
  public synchronized void delete(WorkUnit wu) throws IOException {
    getFlag(wu).delete();
    getFile(wu).delete();
  }
  
  
  /**
   * With backup_results set, the file is moved into results/sent under the same name; otherwise it
   * is deleted. A missing result file throws IOException.
   */
  public synchronized void delete(Result res) throws IOException {
    File result_file;
    
    result_file = getFile(res);
    if (backup_results) {
      File sent_dir;
      
      sent_dir = new File(result_file.getParent(), "sent");
      
      if (! sent_dir.exists()) {
        sent_dir.mkdir();
      }


      File sent_file;
      
      sent_file = new File(sent_dir, result_file.getName());
      
      // An older copy is deleted first, since File.renameTo onto an existing file can fail on some
      // platforms.
      if (sent_file.exists()) {
        sent_file.delete();
      }

      result_file.renameTo(sent_file);
    }
    else {
      result_file.delete();
    }
  }

  
  /**
   * Only builds the path processing.<name> in workunits; the file may not exist.
   */
  private File getFlag(WorkUnit wu) throws IOException {
    File parent_dir;
    File flag_file;
    
    parent_dir = getParentDir(wu);
    
    flag_file = new File(parent_dir, "processing." + wu.dataName());
    
    return flag_file;
  }


  
  /**
   * Creates the flag only if it is absent, so an existing flag keeps its first content. A null
   * client gives an empty flag, which readProcClient rejects, and scanWUs then marks the unit with
   * a null client.
   */
  public synchronized void markProcessing(WorkUnit wu, Client client) throws IOException {
    File flag_file;
    FileOutputStream out;
    
    flag_file = getFlag(wu);
    
    if (! flag_file.exists()) {
      out = new FileOutputStream(flag_file);
      if (client != null) {
        out.write(client.ip().getBytes());
      }

      out.close();
    }
  }
  
  /**
   * Writes an empty flag, which is read back the same way as a null client above.
   */
  public synchronized void markProcessing(WorkUnit wu) throws IOException {
    File flag_file;
    
    flag_file = getFlag(wu);
    
    if (! flag_file.exists()) {
      new FileOutputStream(flag_file).close();
    }
  }




  /**
   * Removing the flag means the next scan treats the unit as not in progress.
   */
  public synchronized void restore(WorkUnit wu) throws IOException {
    File flag_file;
    
    flag_file = getFlag(wu);
    
    if (flag_file.exists()) {
      flag_file.delete();
    }
  }

  /**
   * Both of these listener callbacks do nothing.
   */
  public void userLookupFailed(User user) { }
  
  public void userChanged(User user) { }


  /**
   * The directory is user_ followed by the data ID, for example user_42 for ID 42. With init true
   * a missing directory is created, as the user and config writes do. With init false it throws
   * IOException, so work unit, result and history paths need the user to have been written first.
   */
  private File getUserDir(User user, boolean init) throws IOException {
    File user_dir;
    
    user_dir = new File(root, "user_" + user.dataID());
    
    if (! user_dir.exists()) {
      if (init) {
        user_dir.mkdirs();
      }
      else {
        throw new IOException("user directory missing");
      }
    }
    
    return user_dir;
   }
  
  



  
  /**
   * Returns the path of history.jsd without checking that the file exists; package-private, so
   * only classes in this package can call it.
   */
  File getHistoryFile(User user) throws IOException {
    File user_dir;
    File history_file;
    
    user_dir = getUserDir(user, false);
    history_file = new File(user_dir, "history.jsd");
    
    return history_file;
  }
  
  public void logResult(Result res) {
    history.logResult(res);
  }
  
  /**
   * Builds the past record from the unit and client, logs it, and returns it to the caller.
   */
  public PastWorkUnit logWorkUnit(ProcessableWorkUnit wu, Client client) {
    PastWorkUnit pwu;
    
    pwu = new PastWorkUnit(wu, client);
    history.logWorkUnit(pwu);
    
    return pwu;
  }
  
  public void logWorkUnit(PastWorkUnit pwu) {
    history.logWorkUnit(pwu);
  }

  /**
   * sentnotcalc and the date range are passed to HistoryLog unchanged.
   */
  public ResultHistory resultHistory(User user, boolean sentnotcalc,
                                     Date from, Date to)
      throws IOException {
    return history.readHistory
      (user, sentnotcalc, from, to);
  }
  


  /**
   * Same as above, but with a long offset in place of the end date.
   */
  public ResultHistory resultHistory(User user, boolean sentnotcalc,
                                     Date from, long offset)
      throws IOException {
    return history.readHistory
      (user, sentnotcalc, from, offset);
  }

  public PastWorkUnit lookupHistoricalWorkUnit(User user, long offset)
      throws IOException {
    return history.lookupWorkUnit(user, offset);
  }
  
  public PastWorkUnit lookupRecentWorkUnit(User user, String wu_name)
      throws IOException {
    return history.lookupRecentWorkUnit(user, wu_name);
  }

  /**
   * Writes histidx.jsd, the file scanUsers reads back into a HistoryIndex. Here the POSTWriter
   * writes straight to the file stream, without an HTTPFileStream.
   */
  void writeOut(User user, HistoryIndex index) throws IOException {
    File user_dir;
    
    File hidx_file;
    OutputStream hidx_stream;
    POSTWriter wr;


    user_dir = getUserDir(user, false);
    hidx_file = new File(user_dir, "histidx.jsd");
    hidx_stream = new FileOutputStream(hidx_file);
    try {
      wr = new POSTWriter(hidx_stream);
      index.writeToPost(wr);
    } finally { hidx_stream.close(); }
  }
  
  private Client readProcClient(WorkUnit wu) throws IOException {
    return readProcClient(getFlag(wu));
  }
  
  /**
   * Builds a Client from the name-and-value of the flag's first line. An empty flag throws
   * IOException, which both callers in scanWUs turn into a null client.
   */
  private Client readProcClient(File proc_file) throws IOException {
    if (proc_file.length() == 0) {
      throw new IOException("Empty file");
    }
    
    InputStream in;
    ConfigParser parser;
    ParsedLine line;
    String code;
    
    in = new FileInputStream(proc_file);
    try {
      parser = new ConfigParser(new InputStreamReader(in));
    
      line = parser.parseLine();
      code = line.getNameVal();
    } finally { in.close(); }
    
    return new Client(code);
  }

}
