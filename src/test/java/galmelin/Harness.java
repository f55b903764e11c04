package galmelin;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the stand-in Berkeley server and galmeLin as child processes, the way a user starts them,
 * in a temporary folder, and talks to galmeLin as a SETI client and a web browser.
 */
public class Harness {
  public final File dir;
  public final int port = freePort();
  public final int stub_port = freePort();
  public Process door;
  private Process stub;
  private String conf;
  private int launches = 0;

  public Harness() throws IOException {
    dir = Files.createTempDirectory("galmelin").toFile();
    new File(dir, "data").mkdir();
  }

  static int freePort() {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static String java() {
    return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
  }

  /** Starts the stand-in with these accounts (ids 1, 2, ...); "--proxy-login", "u:p" may come first. */
  public void startStub(String... args) throws Exception {
    List<String> cmd = new ArrayList<String>();
    cmd.add(java());
    cmd.add(new File("stubs/BerkeleyServer.java").getAbsolutePath());
    int i = 0;
    if (args.length > 0 && args[0].startsWith("--")) {
      cmd.add(args[i++]);
      cmd.add(args[i++]);
    }
    cmd.add(String.valueOf(stub_port));
    for (; i < args.length; i++) cmd.add(args[i]);
    stub = new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(new File(dir, "stub.log")).start();
    waitFor(() -> stubLog().contains("stand-in Berkeley server"), "the stand-in to start");
  }

  public void stopStub() throws InterruptedException {
    stub.destroy();
    stub.waitFor();
  }

  public String stubLog() throws IOException {
    return read(new File(dir, "stub.log"));
  }

  /** Writes a file into the folder galmeLin runs in. */
  public void write(String name, String text) throws IOException {
    Files.write(new File(dir, name).toPath(), text.getBytes());
  }

  public static String read(File f) throws IOException {
    return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
  }

  /** A file under DataPath. */
  public File data(String path) {
    return new File(new File(dir, "data"), path);
  }

  /** Writes jsd.conf: the stand-in, the port and DataPath, then the lines given, and starts galmeLin. */
  public void start(String lines) throws Exception {
    conf = "SetiHost localhost\nSetiHostPort " + stub_port + "\nLocalPort " + port
        + "\nDataPath data\n" + lines;
    launch(conf);
    waitFor(() -> log().contains("Started and ready") || !door.isAlive(), "galmeLin to start");
    assertTrue(log(), door.isAlive());
  }

  /** Starts galmeLin on this jsd.conf text, without waiting. */
  public void launch(String conf_text) throws IOException {
    write("jsd.conf", conf_text);
    launches++;
    door = new ProcessBuilder(java(), "-cp", new File("target/classes").getAbsolutePath(),
        "galmelin.jsd.SetiDoor", "jsd.conf").directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "galmelin" + launches + ".log")).start();
  }

  /** Stops galmeLin and starts it again on the same jsd.conf and DataPath. */
  public void restart() throws Exception {
    stopDoor();
    start(conf.substring(conf.indexOf("DataPath data\n") + 14));
  }

  public void stopDoor() throws InterruptedException {
    door.destroy();
    door.waitFor();
  }

  public int exitCode() throws InterruptedException {
    assertTrue("galmeLin did not exit", door.waitFor(20, TimeUnit.SECONDS));
    return door.exitValue();
  }

  /** What the running (or last) galmeLin logged, its wrapped lines joined again. */
  public String log() throws IOException {
    return read(new File(dir, "galmelin" + launches + ".log")).replace("\n   ", " ");
  }

  public void stop() throws InterruptedException {
    if (door != null) stopDoor();
    if (stub != null) stopStub();
  }

  public static void waitFor(Callable<Boolean> test, String what) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!test.call()) {
      if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
      Thread.sleep(100);
    }
  }

  public static String header(String op, long id, String key, String system) {
    return "operation=" + op + "\nuser_id=" + id + "\nuser_key=" + key
        + "\nmajor_version=3\nminor_version=3\n" + (system == null ? "" : "system=" + system + "\n")
        + "end_request_header\n";
  }

  /** The user's key, from its info.jsd. */
  public String key(int id) throws IOException {
    return match(read(data("user_" + id + "/info.jsd")), "key=(\\d+)");
  }

  public String getWorkUnit(int id) throws IOException {
    return post(header("get_work_unit", id, key(id), null) + "data_class=0\n");
  }

  /** A result for that unit, with the info lines a client sends back. */
  public static String result(String name) {
    return "type=result\nname=" + name + "\ncpu_time=3725.5\nstart_ra=1.5\nstart_dec=1.25\n"
        + "end_ra=1.6\nend_dec=1.5\nangle_range=0.4\ntime_recorded=2461390.5\n"
        + "subband_base=1418759765.625\nreceiver=ao1420\ntape_version=3.25\nend_header\n"
        + "spike=1.5 2.5\ngaussian=3.5 4.5\n";
  }

  public String sendResult(int id, String name) throws IOException {
    return post(header("send_result_get_user_stats", id, key(id), null) + result(name));
  }

  /**
   * Posts a request as a SETI client does, reads the reply to its end (its Content-Length, or the
   * blank line that ends it), then sends the one-byte acknowledgement. "" if the connection is
   * closed without a reply.
   */
  public String post(String body) throws IOException {
    try (Socket s = new Socket("127.0.0.1", port)) {
      s.setSoTimeout(30000);
      OutputStream out = s.getOutputStream();
      InputStream in = s.getInputStream();
      int len = -1;
      String line;
      try {
        byte[] b = body.getBytes();
        out.write(("POST / HTTP/1.0\r\nContent-Type: text/plain\r\nContent-Length: " + b.length
            + "\r\n\r\n").getBytes());
        out.write(b);
        out.flush();
        while ((line = readLine(in)) != null && line.length() > 0) {
          if (line.toLowerCase().startsWith("content-length:")) len = Integer.parseInt(line.substring(15).trim());
        }
      } catch (SocketException e) {
        line = null;
      }
      if (line == null) return "";
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      int c;
      int last = -1;
      while ((len < 0 || reply.size() < len) && (c = in.read()) >= 0) {
        reply.write(c);
        if (len < 0 && c == '\n' && last == '\n') break;
        last = c;
      }
      try {
        out.write('\n');
        out.flush();
      } catch (IOException e) {
        // galmeLin may close first when it left part of the request unread
      }
      return reply.toString();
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

  /** A page of the web UI: the whole answer, status line first. */
  public String get(String path) throws IOException {
    return get(path, null);
  }

  public String get(String path, String login) throws IOException {
    try (Socket s = new Socket("127.0.0.1", port)) {
      s.setSoTimeout(30000);
      String auth = login == null ? ""
          : "Authorization: Basic " + Base64.getEncoder().encodeToString(login.getBytes()) + "\r\n";
      s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n" + auth + "\r\n").getBytes());
      return new String(s.getInputStream().readAllBytes());
    }
  }

  /** The first group of the pattern in text; fails when it is not there. */
  public static String match(String text, String regex) {
    Matcher m = Pattern.compile(regex).matcher(text);
    if (!m.find()) fail("no " + regex + " in: " + text);
    return m.group(1);
  }
}
