package galmelin.jobs;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import galmelin.jsd.Config;
import galmelin.userbase.User;

/** A job's connection to Berkeley when the job fails. */
public class BerkeleyJobTest {

  @Test
  public void aRejectedJobClosesItsConnection() throws Exception {
    try (ServerSocket server = new ServerSocket(0)) {
      Config.name_data_host = "localhost";
      Config.port_data_host = server.getLocalPort();
      UserInfoRequest job = new UserInfoRequest(new User("a@x.org"));
      Thread client = new Thread(() -> {
        try {
          job.execute();
        } catch (Exception e) {
        }
      });
      client.start();
      try (Socket sock = server.accept()) {
        sock.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nstatus=-33\nend_reply_header\n\n".getBytes());
        client.join(5000);
        // the request, then the end of the stream once the job has closed its side
        sock.setSoTimeout(5000);
        InputStream in = sock.getInputStream();
        while (in.read() >= 0) { }
      }
    }
  }
}
