/*
 * STAND-IN for the Berkeley data server, which cannot be had here. It is not that server: it
 * keeps a few accounts in memory, makes up work units and counts results, so that galmeLin's
 * jobs and pass-through requests have a real peer to talk to. Formats: shared/PROTOCOL.md.
 *
 * java stubs/BerkeleyServer.java [--proxy-login USER:PASS] PORT EMAIL...
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class BerkeleyServer extends Thread {

  /** Julian day of the Unix epoch. */
  private static final double JD_EPOCH = 2440587.5;

  private static Vector accounts = new Vector();
  private static Vector received = new Vector();
  private static int units_made = 0;
  private static String proxy_auth = null;
  private static long started = System.currentTimeMillis();

  private static class Account {
    long id, key;
    String email;
    double register_time = julianNow();
    double last_wu_time, last_result_time, total_cpu;
    long nwus, nresults;

    Account(long id, String email, long key) {
      this.id = id;
      this.email = email;
      this.key = key;
    }
  }

  private Socket sock;

  BerkeleyServer(Socket sock) {
    this.sock = sock;
  }

  public static void main(String[] args) throws IOException {
    int a = 0;
    if (args.length > 1 && args[0].equals("--proxy-login")) {
      proxy_auth = "Basic " + Base64.getEncoder().encodeToString(args[1].getBytes());
      a = 2;
    }
    if (args.length <= a) {
      System.err.println("usage: java stubs/BerkeleyServer.java [--proxy-login USER:PASS] PORT EMAIL...");
      System.exit(2);
    }
    int port = Integer.parseInt(args[a]);
    Random random = new Random();
    for (int i = a + 1; i < args.length; i++) {
      accounts.addElement(new Account(accounts.size() + 1, args[i], 1 + random.nextInt(999999999)));
    }
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    System.out.println("stand-in Berkeley server on port " + port + " with " + accounts.size() + " accounts");
    while (true) {
      new BerkeleyServer(server.accept()).start();
    }
  }

  static double julianNow() {
    return JD_EPOCH + System.currentTimeMillis() / 86400000.0;
  }

  public void run() {
    try {
      InputStream in = sock.getInputStream();
      OutputStream out = sock.getOutputStream();
      String request_line = readLine(in);
      Hashtable headers = new Hashtable();
      for (String h = readLine(in); h != null && h.length() > 0; h = readLine(in)) {
        int colon = h.indexOf(':');
        if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
      }
      if (request_line == null) return;
      if (proxy_auth != null && request_line.startsWith("POST http://")
          && !proxy_auth.equals(headers.get("proxy-authorization"))) {
        out.write("HTTP/1.0 407 Proxy Authentication Required\r\n\r\n".getBytes());
        log("proxy login refused");
      } else {
        int len = Integer.parseInt((String) headers.getOrDefault("content-length", "0"));
        byte[] body = in.readNBytes(len);
        String reply = answer(new String(body).split("\n"));
        byte[] bytes = reply.getBytes();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length
                   + "\r\n\r\n").getBytes());
        out.write(bytes);
      }
      out.flush();
      // read what else comes (the trailing newline, the acknowledgement) until galmeLin closes
      sock.setSoTimeout(5000);
      while (in.read() >= 0) { }
    } catch (Exception e) {
      // the peer went away or sent nothing; the connection is closed below
    } finally {
      try { sock.close(); } catch (IOException e) { }
    }
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) >= 0 && c != '\n') {
      if (c != '\r') line.write(c);
    }
    if (c < 0 && line.size() == 0) return null;
    return line.toString();
  }

  private static synchronized void log(String s) {
    System.out.println(s);
  }

  /** The value of the first line called name at or after from, or null. */
  private static String value(String[] lines, int from, String name) {
    for (int i = from; i < lines.length; i++) {
      if (lines[i].startsWith(name + "=")) return lines[i].substring(name.length() + 1).trim();
    }
    return null;
  }

  private static long number(String s) {
    try {
      return Long.parseLong(s);
    } catch (Exception e) {
      return 0;
    }
  }

  private static Account byId(long id) {
    for (int i = 0; i < accounts.size(); i++) {
      Account acc = (Account) accounts.elementAt(i);
      if (acc.id == id) return acc;
    }
    return null;
  }

  private static Account byEmail(String email) {
    for (int i = 0; i < accounts.size(); i++) {
      Account acc = (Account) accounts.elementAt(i);
      if (acc.email.equals(email)) return acc;
    }
    return null;
  }

  private static synchronized String answer(String[] lines) {
    String op = value(lines, 0, "operation");
    int body = 0;
    while (body < lines.length && !lines[body].equals("end_request_header")) body++;
    body++;
    Account user = byId(number(value(lines, 0, "user_id")));
    if (user != null && user.key != number(value(lines, 0, "user_key"))) user = null;

    StringBuffer reply = new StringBuffer();
    if ("lookup_user_name".equals(op)) {
      long id = number(value(lines, body, "id"));
      Account acc = id > 0 ? byId(id) : byEmail(value(lines, body, "email_addr"));
      log("lookup_user_name " + (id > 0 ? "id " + id : value(lines, body, "email_addr"))
          + (acc == null ? ": unknown" : ": found"));
      if (acc == null) return header(-33);
      return header(0) + userInfo(acc);
    } else if ("get_work_unit".equals(op)) {
      if (user == null) {
        log("get_work_unit refused");
        return header(-33);
      }
      units_made++;
      user.nwus++;
      user.last_wu_time = julianNow();
      String name = "stand-in." + started + "." + units_made;
      log("get_work_unit " + user.email + ": " + name);
      return header(0) + workUnit(name, units_made);
    } else if ("send_result_get_user_stats".equals(op)) {
      String name = value(lines, body, "name");
      if (user == null || name == null) {
        log("send_result_get_user_stats refused");
        return header(-33);
      }
      if (received.contains(name)) {
        log("send_result_get_user_stats " + user.email + ": duplicate " + name);
        return header(-66);
      }
      received.addElement(name);
      user.nresults++;
      user.last_result_time = julianNow();
      try {
        user.total_cpu += Double.parseDouble(value(lines, body, "cpu_time"));
      } catch (Exception e) { }
      log("send_result_get_user_stats " + user.email + ": " + name + " (" + user.nresults + " results)");
      return header(0) + userInfo(user);
    }
    log("unknown operation " + op);
    return header(-33);
  }

  private static String header(int status) {
    return "status=" + status + "\nmajor_version=3\nminor_version=3\nmajor_version_comment=\n"
        + "minor_version_comment=\nmessage=\nmessage_url=\nquit=0\nend_reply_header\n";
  }

  private static String userInfo(Account acc) {
    String name = acc.email.indexOf('@') > 0 ? acc.email.substring(0, acc.email.indexOf('@')) : acc.email;
    return "type=user info\nid=" + acc.id + "\nkey=" + acc.key + "\nemail_addr=" + acc.email
        + "\nname=" + name + "\nurl=\ncountry=\npostal_code=\nshow_name=yes\nshow_email=no\nvenue=0"
        + "\nregister_time=" + acc.register_time + "\nlast_wu_time=" + acc.last_wu_time
        + "\nlast_result_time=" + acc.last_result_time + "\nnwus=" + acc.nwus
        + "\nnresults=" + acc.nresults + "\ntotal_cpu=" + acc.total_cpu + "\nparams_index=0\n";
  }

  /** Every other unit has an angle range at or below 0.225 (VLAR), the rest above it. */
  private static String workUnit(String name, int n) {
    double angle = (n % 2 == 0) ? 0.01 * (n % 20 + 1) : 0.3 + 0.1 * (n % 7);
    StringBuffer wu = new StringBuffer("type=work unit\ntask=seti\nversion=3\nname=" + name + "\nend_header\n");
    wu.append("start_ra=" + (n * 1.5) % 24 + "\nstart_dec=" + (n % 90) + ".25\n");
    wu.append("end_ra=" + (n * 1.5 + 0.1) % 24 + "\nend_dec=" + (n % 90) + ".5\n");
    wu.append("angle_range=" + angle + "\ntime_recorded=" + (julianNow() - n) + "\n");
    wu.append("subband_base=" + (1418750000.0 + n * 9765.625) + "\nreceiver=ao1420\ntape_version=3.25\n");
    Random random = new Random(n);
    for (int i = 0; i < 4; i++) {
      byte[] data = new byte[48];
      random.nextBytes(data);
      wu.append(Base64.getEncoder().encodeToString(data)).append('\n');
    }
    return wu.toString();
  }
}
