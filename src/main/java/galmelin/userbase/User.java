/*
 * Tracks one account's state in a distributed-computing client: profile fields read from and
 * written to a POST-style stream, a local cache of work units, queued results and outstanding
 * server jobs. Work units enter through registerWorkUnit or a successful WorkUnitRequest, wait in
 * a date-ordered queue, move to the processing list when dequeueWorkUnit hands them to a client,
 * and leave when a matching result arrives or they are deleted. checkCacheLevels decides the next
 * server job: refill the cache or submit a queued result. Per-user settings persist separately
 * through writeConfig and loadConfig, and listeners hear about changes through raiseEvent, which
 * holds back plain change events while the lookup is pending.
 */
package galmelin.userbase;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import galmelin.filebase.HistoryIndex;
import galmelin.http.BadResponseException;
import galmelin.http.POSTWriter;
import galmelin.jobs.BerkeleyJob;
import galmelin.jobs.BerkeleyRejectedException;
import galmelin.jobs.SubmitResult;
import galmelin.jobs.UserInfoRequest;
import galmelin.jobs.WorkUnitRequest;
import galmelin.jsd.ActivityLog;
import galmelin.jsd.Config;
import galmelin.parser.POSTParser;
import galmelin.parser.ParsedLine;
import galmelin.parser.ParsedString;
import galmelin.parser.Parser;
import galmelin.userbase.res.DuplicateResultException;
import galmelin.userbase.res.Result;
import galmelin.userbase.wus.CachedWorkUnit;
import galmelin.userbase.wus.GhostWorkUnit;
import galmelin.userbase.wus.PastWorkUnit;
import galmelin.userbase.wus.ProcessableWorkUnit;
import galmelin.userbase.wus.WorkUnit;

public class User {
  
  /**
   * Holds waiting cached units in two lists, one for units whose hasVLAR is true and one for the
   * rest, each kept sorted by the units' before ordering so the head of each list is its earliest
   * unit.
   */
  private class WorkUnitQueue {
    private Vector list_rar = new Vector();
    private Vector list_vlar = new Vector();
    /**
     * Milliseconds in one day, 86,400,000, used to turn the VLAR shift from days into a date
     * offset.
     */
    private final long mill_day = 24L * 60L * 60L * 1000L;
    
    synchronized void enqueue(CachedWorkUnit wu) {
      if (wu.hasVLAR()) {
        enqueue(list_vlar, wu);
      } else {
        enqueue(list_rar, wu);
      }
    }
  
    /**
     * Inserts ahead of the first element the new unit is before, so a unit that ties with existing
     * ones lands after them and equal units keep arrival order; an empty list or a unit later than
     * all goes to the end.
     */
    private void enqueue(Vector q, CachedWorkUnit wu) {
      int len = q.size();
      int i;
      for (i = 0; i < len; i++) {
        CachedWorkUnit current = (CachedWorkUnit) q.elementAt(i);
        if (wu.before(current)) {
          q.insertElementAt(wu, i);
          return;
        }
      }
      q.addElement(wu);
    }
  
    synchronized int size() {
      return list_rar.size() + list_vlar.size();
    }
  
    public CachedWorkUnit dequeue() throws IOException {
      return dequeue(0);
    }
  
    /**
     * Compares the two list heads by download date, with the VLAR head moved by vlarr_shift days
     * first; a tie goes to the VLAR unit because the RAR unit must be strictly earlier. Example:
     * RAR downloaded day 10, VLAR day 9, shift 2 gives VLAR day 11, so the RAR unit is returned;
     * shift -2 gives day 7, so the VLAR unit is returned.
     */
    public synchronized CachedWorkUnit dequeue(int vlarr_shift)
        throws IOException {
      // With both lists empty this branch throws IOException "queue empty" through
      // dequeue_rar_only.
      if (list_vlar.isEmpty()) {
        return dequeue_rar_only();
      } else if (list_rar.isEmpty()) {
        return dequeue_vlar_only();
      } else {
        CachedWorkUnit wu_rar = (CachedWorkUnit) list_rar.firstElement();
        CachedWorkUnit wu_vlar = (CachedWorkUnit) list_vlar.firstElement();
        Date when_rar = wu_rar.getDownloadDate();
        Date when_vlar = wu_vlar.getDownloadDate();
        if (vlarr_shift != 0) {
          long mill = when_vlar.getTime() + vlarr_shift * mill_day;
          when_vlar = new Date(mill);
        }
        if (when_rar.before(when_vlar)) {
          list_rar.removeElementAt(0);
          return wu_rar;
        } else {
          list_vlar.removeElementAt(0);
          return wu_vlar;
        }
      }
    }
  
    private CachedWorkUnit dequeue_rar_only() throws IOException {
      if (list_rar.isEmpty()) {
        throw new IOException("queue empty");
      } else {
        CachedWorkUnit wu = (CachedWorkUnit) list_rar.firstElement();
        list_rar.removeElementAt(0);
        return wu;
      }
    }
  
    private CachedWorkUnit dequeue_vlar_only() throws IOException {
      if (list_vlar.isEmpty()) {
        throw new IOException("queue empty");
      } else {
        CachedWorkUnit wu = (CachedWorkUnit) list_vlar.firstElement();
        list_vlar.removeElementAt(0);
        return wu;
      }
    }
  
    /**
     * Builds a new Vector, so the returned enumeration is a snapshot of the queue order at call
     * time; on a tie between heads the VLAR unit comes first, matching dequeue with no shift.
     */
    synchronized Enumeration elements() {
      Vector q = new Vector();
      int len_rar = list_rar.size();
      int len_vlar = list_vlar.size();
      int rr, vv;
      // merge both sorted lists into one ordered view
      for (rr = vv = 0; rr < len_rar || vv < len_vlar; ) {
        WorkUnit wu_rar;
        CachedWorkUnit wu_vlar;
        wu_rar = (rr < len_rar) ? (CachedWorkUnit) list_rar.elementAt(rr) : null;
        wu_vlar = (vv < len_vlar) ? (CachedWorkUnit) list_vlar.elementAt(vv) : null;
        if (wu_rar == null) {
          q.addElement(wu_vlar); vv++;
        } else if (wu_vlar == null) {
          q.addElement(wu_rar); rr++;
        } else if (wu_rar.before(wu_vlar)) {
          q.addElement(wu_rar); rr++;
        } else {
          q.addElement(wu_vlar); vv++;
        }
      }
      return q.elements();
    }
  
    /**
     * Searches the RAR list before the VLAR list and returns the first unit whose data name
     * matches, or null.
     */
    synchronized CachedWorkUnit lookup(String data_name) {
      Enumeration query_rar = list_rar.elements();
      while (query_rar.hasMoreElements()) {
        CachedWorkUnit wu = (CachedWorkUnit) query_rar.nextElement();
        if (wu.dataName().equals(data_name)) {
          return wu;
        }
      }
      Enumeration query_vlar = list_vlar.elements();
      while (query_vlar.hasMoreElements()) {
        CachedWorkUnit wu = (CachedWorkUnit) query_vlar.nextElement();
        if (wu.dataName().equals(data_name)) {
          return wu;
        }
      }
      return null;
    }
  
    /**
     * Removes only the first match, checking the RAR list first; returns null and changes nothing
     * when no unit has that data name.
     */
    synchronized CachedWorkUnit lookupAndRemove(String data_name) {
      int sz = list_rar.size();
      int i;
      for (i = 0; i < sz; i++) {
        CachedWorkUnit wu = (CachedWorkUnit) list_rar.elementAt(i);
        if (wu.dataName().equals(data_name)) {
          list_rar.removeElementAt(i);
          return wu;
        }
      }
      sz = list_vlar.size();
      for (i = 0; i < sz; i++) {
        CachedWorkUnit wu = (CachedWorkUnit) list_vlar.elementAt(i);
        if (wu.dataName().equals(data_name)) {
          list_vlar.removeElementAt(i);
          return wu;
        }
      }
      return null;
    }
  }

  /**
   * Configured cache size as persisted by writeConfig; -1 (DEFAULTCACHESIZE) means use the global
   * default.
   */
  private int conf_cache_size = -1;
  /**
   * Effective cache size used for all capacity checks; setCacheSize resolves the default marker
   * into Config.default_cache_size here.
   */
  private int real_cache_size = 1;
  public static final int DEFAULTCACHESIZE = (-1);
  private boolean conf_vlarr_enabled = false;

  private long data_id, data_key;
  private String data_email_addr;
  private String data_name;
  private String data_url;
  private String data_country;
  private String data_postal_code;
  private boolean data_show_name = false;
  private boolean data_show_email = false;
  private long data_venue;
  private BigDecimal data_register_time = new BigDecimal(0.0);
  private BigDecimal data_last_wu_time = new BigDecimal(0.0);
  private BigDecimal data_last_result_time = new BigDecimal(0.0);
  private long data_nwus, data_nresults;
  private BigDecimal data_total_cpu = new BigDecimal(0.0);
  private int data_params_index;

  private WorkUnitQueue queue_wu_waiting = new WorkUnitQueue();
  private Vector list_wu_processing = new Vector();
  private Vector list_job_newwus = new Vector();
  private Vector list_results = new Vector();
  private Vector list_job_subres = new Vector();
  private Vector listeners = new Vector();

  /**
   * Set when a work-unit request was rejected or the lookup failed; cleared by checkCacheLevels
   * and by a successful work-unit request.
   */
  private boolean dirty = false;
  private boolean active = false;

  private Date last_result_received;
  private Date last_workunit_fetched;

  private long ptr_firstresultfromthisweek;

  /**
   * True until nowKnown or a failed lookup; while true, raiseEvent suppresses EVENT_CHANGED but
   * still delivers config and lookup-failure events.
   */
  private boolean pending = true;
  private boolean failed = false;

  private static final int EVENT_LOOKUPFAILED = 0;
  private static final int EVENT_CHANGED = 1;
  private static final int EVENT_CONFIGCHANGED = 2;

  private HistoryIndex history_index;

  public User(String email_addr, int run_cache_size) {
    this.data_email_addr = email_addr;
    this.setCacheSize(run_cache_size);
  }

  public User(long id, int run_cache_size) {
    this.data_id = id;
    this.setCacheSize(run_cache_size);
  }

  /**
   * Leaves the cache settings at their field defaults, real size 1 and configured size -1, since
   * setCacheSize is not called here.
   */
  public User(String email_addr) {
    this.data_email_addr = email_addr;
  }

  /**
   * Reads the profile before storing the index, so a parse failure throws before the object is
   * usable; cache settings keep their field defaults until loadConfig or setCacheSize runs.
   */
  public User(Parser p, HistoryIndex index)
      throws IOException, BadResponseException {
    this.readFromPost(p);
    this.history_index = index;
  }

  /**
   * Both fields take the new value and only the effective one is replaced when it is -1, so
   * writeConfig keeps writing -1 and the default follows later config changes. Called from a
   * constructor, the event reaches nobody because no listener is registered yet.
   */
  public synchronized void setCacheSize(int new_cache_size) {
    this.real_cache_size = new_cache_size;
    this.conf_cache_size = new_cache_size;
    if (new_cache_size == DEFAULTCACHESIZE) {
      this.real_cache_size = Config.default_cache_size;
    }
    this.raiseEvent(EVENT_CONFIGCHANGED);
  }

  public synchronized int getCacheSize() {
    return this.real_cache_size;
  }

  public synchronized boolean noCache() {
    if (this.real_cache_size != 0) {
      return false;
    }
    return true;
  }

  public synchronized Enumeration activeWorkUnits() {
    return this.list_wu_processing.elements();
  }

  public synchronized Enumeration waitingWorkUnits() {
    return this.queue_wu_waiting.elements();
  }

  public synchronized boolean pendingWorkUnits() {
    if (this.list_job_newwus.size() <= 0) {
      return false;
    }
    return true;
  }

  public synchronized Enumeration results() {
    return this.list_results.elements();
  }

  /**
   * A ghost unit that is not being processed is not stored anywhere, yet the change event is still
   * raised.
   */
  public synchronized void registerWorkUnit(GhostWorkUnit wu) {
    if (wu.beingProcessed()) {
      this.list_wu_processing.addElement(wu);
    }
    this.changed();
  }

  /**
   * Units already handed to a client go to the processing list; all others go into the sorted
   * waiting queue.
   */
  public synchronized void registerWorkUnit(CachedWorkUnit wu) {
    if (wu.isLost()) {
      // discard lost units silently
      return;
    }
    if (wu.beingProcessed()) {
      this.list_wu_processing.addElement(wu);
    } else {
      this.queue_wu_waiting.enqueue(wu);
    }
    this.changed();
  }

  /**
   * Any other ProcessableWorkUnit subtype is ignored without an event.
   */
  public synchronized void registerWorkUnit(ProcessableWorkUnit wu) {
    if (wu instanceof CachedWorkUnit) {
      this.registerWorkUnit((CachedWorkUnit) wu);
    } else if (wu instanceof GhostWorkUnit) {
      this.registerWorkUnit((GhostWorkUnit) wu);
    }
  }

  /**
   * When a past work unit is given, the machine that processed it becomes the result's machine;
   * otherwise the result is registered with a null client.
   */
  public void registerResult(Result r, PastWorkUnit past_wu_obj)
      throws DuplicateResultException {
    if (past_wu_obj != null) {
      Client c = past_wu_obj.procMachine();
      r.setWorkUnit(past_wu_obj);
      this.registerResult(r, c);
    } else {
      this.registerResult(r, (Client) null);
    }
  }

  /**
   * Duplicate detection uses the result's own equals against queued results, and the same equals
   * locates the matching unit in the processing list; if none matches there, the waiting queue is
   * searched by data name. A failure in nowProcessed is only logged, so the result stays queued
   * and the unit stays removed.
   */
  public synchronized void registerResult(Result r, Client c)
      throws DuplicateResultException {
    ProcessableWorkUnit original_wu = null;
    r.setMachine(c);
    int i = this.list_results.indexOf(r);
    if (i >= 0) {
      throw new DuplicateResultException(r.dataName());
    }
    this.list_results.addElement(r);
    i = this.list_wu_processing.indexOf(r);
    if (i >= 0) {
      original_wu = (ProcessableWorkUnit) this.list_wu_processing.elementAt(i);
      this.list_wu_processing.removeElementAt(i);
    }
    if (original_wu == null) {
      original_wu = this.queue_wu_waiting.lookupAndRemove(r.dataName());
    }
    if (original_wu != null) {
      try {
        r.setWorkUnit(original_wu.nowProcessed(c));
      } catch (Exception e) {
        ActivityLog.logException("deleting workunit after receiving result", e);
      }
    }
    this.last_result_received = new Date();
    // Raising a config event both persists the new last-result time and, through raiseEvent, also
    // notifies plain change listeners.
    this.configChanged();
    r.setWorkUnit();
  }

  public synchronized void deleteWorkUnit(ProcessableWorkUnit wu)
      throws IOException {
    // Deleting the unit runs first; if it throws IOException the unit stays in both lists and no
    // event is raised.
    wu.delete();
    this.list_wu_processing.removeElement(wu);
    this.queue_wu_waiting.lookupAndRemove(wu.dataName());
    this.changed();
  }

  /**
   * A ghost unit is simply dropped from processing; a cached unit returns to the waiting queue
   * only if it is currently in the processing list, so restoring an already waiting unit does not
   * enqueue it twice.
   */
  public synchronized void restoreWorkUnit(ProcessableWorkUnit wu)
      throws IOException {
    wu.restore();
    if (wu instanceof GhostWorkUnit) {
      this.list_wu_processing.removeElement(wu);
    } else {
      if (this.isActive(wu)) {
        this.queue_wu_waiting.enqueue((CachedWorkUnit) wu);
        this.list_wu_processing.removeElement(wu);
      }
    }
    this.changed();
  }

  public synchronized boolean isActive(WorkUnit wu) {
    return this.list_wu_processing.contains(wu);
  }

  /**
   * Refills when waiting plus processing plus outstanding requests is below the effective cache
   * size; the new request is recorded so the next call counts it. Example: size 3 with one
   * waiting, one processing and none requested gives 2 < 3, a request; with one request
   * outstanding the sum is 3 and the call turns to results. Otherwise it submits the first queued
   * result that is neither being submitted nor dirty, and returns null when nothing qualifies.
   */
  synchronized BerkeleyJob checkCacheLevels() {
    BerkeleyJob ret = null;
    this.dirty = false;
    if (this.queue_wu_waiting.size()
        + this.list_wu_processing.size()
        + this.list_job_newwus.size()
        < this.real_cache_size) {
      ret = new WorkUnitRequest(this);
      this.list_job_newwus.addElement(ret);
    } else {
      if (this.list_results.size() - this.list_job_subres.size() > 0) {
        Enumeration r = this.list_results.elements();
        while (ret == null && r.hasMoreElements()) {
          Result res = (Result) r.nextElement();
          if (!res.beingSubmitted() && !res.isDirty()) {
              ret = res.submit();
          }
        }
      }
    }
    return ret;
  }

  public synchronized boolean isDirty() {
    return this.dirty;
  }

  public synchronized void jobRejected(SubmitResult j,
      BerkeleyRejectedException e) {
    jobFailed(j);
  }

  /**
   * Marks the user dirty, unlike a rejected result submission, then drops the request from the
   * outstanding list.
   */
  public synchronized void jobRejected(WorkUnitRequest j,
      BerkeleyRejectedException e) {
    this.dirty = true;
    jobFailed(j);
  }

  public synchronized void jobFailed(SubmitResult j) {
    if (this.list_job_subres.contains(j)) {
      this.list_job_subres.removeElement(j);
    }
  }

  public synchronized void jobFailed(WorkUnitRequest j) {
    if (this.list_job_newwus.contains(j)) {
      this.list_job_newwus.removeElement(j);
    }
  }

  /**
   * Registering the fetched unit raises a change event before dirty is cleared.
   */
  public synchronized void jobSucceeded(WorkUnitRequest j) {
    this.list_job_newwus.removeElement(j);
    this.registerWorkUnit(j.getWorkUnit());
    this.dirty = false;
  }

  /**
   * Clearing pending here means later change events are no longer suppressed, even though the user
   * was never confirmed.
   */
  public synchronized void jobFailed(UserInfoRequest j) {
    this.dirty = true;
    this.failed = true;
    this.pending = false;
    this.raiseEvent(EVENT_LOOKUPFAILED);
  }

  public synchronized void jobSucceeded(SubmitResult j) {
    this.list_job_subres.removeElement(j);
    this.list_results.removeElement(j.getResult());
    this.changed();
  }

  /**
   * The VLAR shift applies only when both the global and per-user flags are on:
   * Config.vlarr_weight days pushes VLAR units later for ordinary clients, and the negated value
   * pulls them earlier for clients that report VLAR suitability. An empty queue throws IOException
   * before any list is changed.
   */
  public synchronized CachedWorkUnit dequeueWorkUnit(Client cl)
      throws IOException {
    int vlarr_shift = 0;
    if (Config.vlarr_enabled && this.conf_vlarr_enabled) {
      vlarr_shift = Config.vlarr_weight;
      if (cl.isVLARSuitable()) {
        vlarr_shift = - vlarr_shift;
      }
    }
    CachedWorkUnit res = this.queue_wu_waiting.dequeue(vlarr_shift);
    this.list_wu_processing.addElement(res);
    res.markProcessing(cl);
    this.fetchedWorkUnit();
    return res;
  }

  public long dataID() {
    return this.data_id;
  }
  
  public long dataKey() {
    return this.data_key;
  }

  public String dataEmailAddr() {
    return this.data_email_addr;
  }

  public String dataName() {
    return this.data_name;
  }

  public String dataURL() {
    return this.data_url;
  }
  
  public String dataCountry() {
    return this.data_country;
  }

  public String dataPostalCode() {
    return this.data_postal_code;
  }

  public boolean dataShowName() {
    return this.data_show_name;
  }

  public boolean dataShowEmail() {
    return this.data_show_email;
  }

  public long dataVenue() {
    return this.data_venue;
  }

  public BigDecimal dataRegisterTime() {
    return this.data_register_time;
  }

  public BigDecimal dataLastWUTime() {
    return this.data_last_wu_time;
  }

  public BigDecimal dataLastResultTime() {
    return this.data_last_result_time;
  }

  public long dataNWUs() {
    return this.data_nwus;
  }

  public BigDecimal dataTotalCPU() {
    return this.data_total_cpu;
  }

  public int dataParamsIndex() {
    return this.data_params_index;
  }

  /**
   * Adds results still queued locally to the server-reported count, e.g. 10 reported and 3 queued
   * gives 13.
   */
  public long dataNResults() {
    return this.data_nresults + this.list_results.size();
  }

  /**
   * Requires a type of "user info", then reads id and key as named parameters and consumes lines
   * until EOFException ends the stream; unknown line names are skipped. Fields missing from the
   * stream keep their earlier values, but email and name must be set afterwards or
   * BadResponseException is thrown.
   */
  public void readFromPost(Parser p)
      throws IOException, BadResponseException {
    String type = p.parseParam("type");
    if (!type.equals("user info")) {
      throw new BadResponseException("type != 'user info', "
          +"got '"+ type +"'");
    }

    this.data_id = p.parseParamLong("id");
    this.data_key = p.parseParamLong("key");

    try {
      while (true) {
        ParsedLine pl = p.parseLine();
        ParsedString ps = pl.getName();
        if (ps.equals("email_addr")) {
          this.data_email_addr = pl.getData();
        } else if (ps.equals("name")) {
          this.data_name = pl.getData();
        } else if (ps.equals("url")) {
          this.data_url = pl.getData();
        } else if (ps.equals("country")) {
          this.data_country = pl.getData();
        } else if (ps.equals("postal_code")) {
          this.data_postal_code = pl.getData();
        } else if (ps.equals("show_name")) {
          this.data_show_name = pl.getDataBool();
        } else if (ps.equals("show_email")) {
          this.data_show_email = pl.getDataBool();
        } else if (ps.equals("venue")) {
          this.data_venue = pl.getDataLong();
        } else if (ps.equals("register_time")) {
          this.data_register_time = pl.getDataBigD();
        } else if (ps.equals("last_wu_time")) {
          this.data_last_wu_time = pl.getDataBigD();
        } else if (ps.equals("last_result_time")) {
          this.data_last_result_time = pl.getDataBigD();
        } else if (ps.equals("nwus")) {
          this.data_nwus = pl.getDataLong();
        } else if (ps.equals("nresults")) {
          this.data_nresults = pl.getDataLong();
        } else if (ps.equals("total_cpu")) {
          this.data_total_cpu = pl.getDataBigD();
        } else if (ps.equals("params_index")) {
          // The long value is narrowed with a plain cast, so values outside int range wrap.
          this.data_params_index = (int) pl.getDataLong();
        }
      }
    } catch (EOFException eof) {
    }

    if (this.data_email_addr == null) {
      throw new BadResponseException("no email_addr received, when needed");
    }
    if (this.data_name == null) {
      throw new BadResponseException("no name received, when needed");
    }
  }

  /**
   * Writes every profile field in a fixed order, and nresults includes locally queued results only
   * when include_queued_results is true.
   */
  public synchronized void writeToPost(POSTWriter w,
      boolean include_queued_results) throws IOException {
    w.writeParam("type", "user info");

    w.writeParam("id", this.data_id);
    w.writeParam("key", this.data_key);
    w.writeParam("email_addr", this.data_email_addr);
    w.writeParam("name", this.data_name);
    w.writeParam("url", this.data_url);
    w.writeParam("country", this.data_country);
    w.writeParam("postal_code", this.data_postal_code);
    w.writeParam("show_name", this.data_show_name);
    w.writeParam("show_email", this.data_show_email);
    w.writeParam("venue", this.data_venue);
    w.writeParam("register_time", this.data_register_time);
    w.writeParam("last_wu_time", this.data_last_wu_time);
    w.writeParam("last_result_time", this.data_last_result_time);
    w.writeParam("nwus", this.data_nwus);
    if (include_queued_results) {
      w.writeParam("nresults", this.dataNResults());
    } else {
      w.writeParam("nresults", this.data_nresults);
    }
    w.writeParam("total_cpu", this.data_total_cpu);
    w.writeParam("params_index", this.data_params_index);
  }

  public String toString() {
    return this.UILabel(false);
  }

  public String UILabel(boolean longform) {
    if (longform) {
      return this.data_name +" ("+ this.data_email_addr +")";
    } else {
      return this.data_name;
    }
  }

  public synchronized int countQueuedResults() {
    return this.list_results.size();
  }

  public synchronized int countQueuedWUs() {
    return this.queue_wu_waiting.size();
  }

  public synchronized int countActiveWUs() {
    return this.list_wu_processing.size();
  }

  /**
   * Matches on the numeric id alone, so an id of 0 matches any user not yet given an id.
   */
  public synchronized boolean equals(long v) {
    if (this.data_id != v) {
      return false;
    }
    return true;
  }

  public synchronized boolean equals(String v) {
    return (this.data_email_addr.equals(v));
  }

  /**
   * Two users are equal when both share a non-zero id or the same email address, so a user known
   * only by email equals the full record loaded later. Any non-User argument is equal only to this
   * same object.
   */
  public synchronized boolean equals(Object v) {
    if (v instanceof User) {
      if (this.data_id != 0 && this.data_id == ((User)v).dataID()) {
          return true;
      }
      if (this.data_email_addr != null
          && this.data_email_addr.equals(((User)v).dataEmailAddr())) {
        return true;
      }
      return false;
    } else {
      if (v != this) {
        return false;
      }
      return true;
    }
  }

  /**
   * Unlike checkCacheLevels, this count leaves out outstanding work-unit requests, so it can
   * report room while a refill is already on its way.
   */
  public synchronized boolean cacheFull() {
    if (this.queue_wu_waiting.size()
        + this.list_wu_processing.size()
        < this.real_cache_size) {
      return false;
    }
    return true;
  }

  /**
   * Checks the waiting queue first, then the processing list, matching by data name; returns null
   * if neither holds the unit.
   */
  public synchronized ProcessableWorkUnit lookupWorkUnit(String wu_data_name) {
    ProcessableWorkUnit res;
    res = this.queue_wu_waiting.lookup(wu_data_name);
    if (res != null) {
      return res;
    }
    Enumeration query_act = this.list_wu_processing.elements();
    while (query_act.hasMoreElements()) {
      res = (ProcessableWorkUnit) query_act.nextElement();
      if (res.dataName().equals(wu_data_name)) {
        return res;
      }
    }
    return null;
  }

  public boolean isActive() {
    return this.active;
  }

  void setActive(boolean active) {
    this.active = active;
  }

  /**
   * A null date is written as 0, which loadConfig turns back into null.
   */
  public synchronized void writeConfig(POSTWriter post)
      throws IOException {
    post.writeParam("cache_size", this.conf_cache_size);
    if (this.last_result_received == null) {
      post.writeParam("last_result_received", 0);
    } else {
      post.writeParam("last_result_received",
          this.last_result_received.getTime());
    }
    if (this.last_workunit_fetched == null) {
      post.writeParam("last_workunit_fetched", 0);
    } else {
      post.writeParam("last_workunit_fetched",
          this.last_workunit_fetched.getTime());
    }
    post.writeParam("vlarr_enabled",this.conf_vlarr_enabled);
    post.writeParam("ptr_firstresultfromthisweek",
            this.ptr_firstresultfromthisweek);
  }

  /**
   * Cache size is applied first, so a stream that ends early still sets it and leaves the later
   * settings unchanged. Both dates are parsed before either is assigned, so an end of stream while
   * reading the second leaves both unchanged; a malformed value becomes IOException.
   */
  public synchronized void loadConfig(POSTParser post)
      throws IOException {
    try {
      setCacheSize(post.parseParamInt("cache_size"));
      long received;

      received = post.parseParamLong("last_result_received");
      long fetched = post.parseParamLong("last_workunit_fetched");
      if (received == 0) {
        this.last_result_received = null;
      } else {
        this.last_result_received = new Date(received);
      }
      if (fetched == 0) {
        this.last_workunit_fetched = null;
      } else {
        this.last_workunit_fetched = new Date(fetched);
      }
      this.conf_vlarr_enabled=post.parseParamBool("vlarr_enabled");
      this.ptr_firstresultfromthisweek=
          post.parseParamLong("ptr_firstresultfromthisweek");
    } catch (EOFException eof) {
      // a short config leaves the remaining settings as they are
    } catch (BadResponseException ebr) {
      throw new IOException("bad format for user config.jsd");
    }
  }

  public void fetchedWorkUnit() {
    this.last_workunit_fetched = new Date();
    this.configChanged();
  }

  private void changed() {
    this.raiseEvent(EVENT_CHANGED);
  }

  private void configChanged() {
    this.raiseEvent(EVENT_CONFIGCHANGED);
  }

  /**
   * EVENT_CONFIGCHANGED calls userConfigChanged and then userChanged, so config updates also count
   * as changes; a listener that throws is skipped without stopping the rest.
   */
  private void raiseEvent(int type) {
    // no change events until the user is known
    if (this.pending) {
      if (type == EVENT_CHANGED) {
        return;
      }
    }
    Enumeration l = this.listeners.elements();
    while (l.hasMoreElements()) {
      UserListener u = (UserListener) l.nextElement();
      try {
        switch (type) {
          case EVENT_CHANGED:
            u.userChanged(this);
            break;
          case EVENT_CONFIGCHANGED:
            u.userConfigChanged(this);
            u.userChanged(this);
            break;
          case EVENT_LOOKUPFAILED:
            u.userLookupFailed(this);
            break;
        }
      } catch (Exception e) {
        // broken listeners are ignored
      }
    }
  }

  public void addListener(UserListener u) {
    this.listeners.addElement(u);
  }

  public void removeListener(UserListener u) {
    this.listeners.removeElement(u);
  }

  public boolean lookupPending() {
    return (this.pending);
  }

  /**
   * Clears both lookup flags and sends the first change event; a history index is created only
   * when none was supplied at construction.
   */
  public void nowKnown() {
    this.pending = false;
    this.failed = false;
    this.changed();
    if (this.history_index == null) {
      this.history_index = new HistoryIndex();
    }
  }

  public boolean lookupFailed() {
    return this.failed;
  }

  /**
   * Scans Config.user_names in parallel with Config.user_maxwu for this email address and returns
   * the matching limit, or -1 when the user is not listed.
   */
  public int hardCacheSize() {
    int l;
    for (l = 0; l<Config.n_users; l++) {
      if (Config.user_names[l].equals(this.data_email_addr)) {
        return Config.user_maxwu[l];
      }
    }
    return (-1);
  }

  public long ptrFirstResultThisWeek() {
    return this.ptr_firstresultfromthisweek;
  }

  /**
   * The pointer is part of the per-user config, so setting it raises a config event that also
   * reaches change listeners.
   */
  public void setPtrFirstResultThisWeek(long n) {
    this.ptr_firstresultfromthisweek = n;
    this.configChanged();
  }

  public Date lastResultReceived() {
    return this.last_result_received;
  }

  public Date lastWorkUnitRequested() {
    return this.last_workunit_fetched;
  }

  /**
   * Throws NotYetKnownException until an index was passed to the constructor or nowKnown created
   * one.
   */
  public HistoryIndex getHistoryIndex() {
    if (this.history_index != null) {
      return this.history_index;
    } else {
      throw new NotYetKnownException("getHistory");
    }
  }

  /**
   * Reports true only when both the per-user setting and the global Config switch are on, the same
   * condition dequeueWorkUnit uses.
   */
  public boolean VLARREnabled() {
    if (this.conf_vlarr_enabled && Config.vlarr_enabled) {
      return true;
    }
    return false;
  }

  public void setVLARREnabled(boolean vlarr_enabled) {
    this.conf_vlarr_enabled = vlarr_enabled;
    this.configChanged();
  }

}
