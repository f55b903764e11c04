/*
 * Sends one HTTP/1.0 POST over a plain socket and reads back the reply. The body is buffered in
 * memory, optionally followed by a tail content stream, so headers and length are known before
 * anything is sent. Calls go open, prepare_post, writeLine or write plus at most one
 * writeTailStream, post_submit, then getResponse. post_submit clears the buffer and tail, so each
 * new post needs prepare_post again.
 */
package galmelin.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import galmelin.jsd.ActivityLog;

/**
 *  A connection to Berkeley via a proxy or direct.
 *
 *  Provides a class for posting data to Berkeley via a proxy and
 *  receiving the response.
 */
public class BerkeleyConnection implements HTTPOutputStream {
    private boolean use_proxy;

    private int port;
    private String host_name;
    private ByteArrayOutputStream post_data;
    private HTTPContentStream tail;
    private Socket sock;
    private OutputStream out;
    private InetAddress address;
    private String direct_host_name;
    private String proxy_auth;

    public BerkeleyConnection(String host_name,int port) {
	this.use_proxy=false;
        this.direct_host_name=host_name;
	this.port=port;
    }

    /**
     * The socket always connects to the first argument, kept as direct_host_name; in this form the
     * request line and Host header name proxyhost, kept in the host_name field.
     */
    public BerkeleyConnection(String host_name,int port,String proxyhost) {
	this.direct_host_name=host_name;
	this.use_proxy=true;
	this.host_name=proxyhost;
	this.port=port;
        proxy_auth=null;
    }

    public BerkeleyConnection(String host_name,int port,String proxyhost,
			      String authuser,String authpass) {
        this(host_name,port,proxyhost);
        try {
	    // The credential is base64 of user:pass; if encoding throws, proxy_auth stays null and no
	    // Proxy-Authorization header is sent.
	    proxy_auth = "Basic "+Base64Encoder.encode(authuser+":"+authpass);
        } catch (Exception e) { 
            proxy_auth = null;
        }
    }

    public void open() throws IOException {
	tail = null;
	post_data = null;
        try {
            // The resolved address is cached, so only the first successful open does a name
            // lookup.
            if (address == null) {
                address = InetAddress.getByName(direct_host_name);
            }
        } catch (IOException e) {
            ActivityLog.logMessage(
               "failed to resolve Berkeley or Proxy address - please restart or supply address as an IP");
            throw e;
        }
	// Any earlier socket is dropped first, ignoring errors on close.
	if (sock!=null) {
	    try {
		sock.close();
	    } catch (Exception e) {}
	    sock=null;
	}
	sock=new Socket(address,port);
	out=sock.getOutputStream();
    }

    public void close() throws IOException {
	if (sock != null) {
	    sock.close();
	    sock=null;
	    out=null;
	}
    }

    public void prepare_post() throws IOException {
	if (sock==null) throw new IOException("not open");
	post_data=new ByteArrayOutputStream();
    }

    public void writeLine(String s) throws IOException {
	if (post_data == null) throw new IOException("not posting");
	if (tail != null) throw new IOException("stream terminated");
	post_data.write(s.getBytes());
	post_data.write('\n');
    }

    public void write(byte [] b,int i,int l) throws IOException {
	if (post_data == null) throw new IOException("not posting");
	if (tail != null) throw new IOException("stream terminated");
	post_data.write(b,i,l);
    }

    public void writeTailStream(HTTPContentStream c) throws IOException {
	if (tail != null) throw new IOException("stream terminated");
	tail=c;
    } 

    private void writeln(String s) throws IOException {
	out.write(s.getBytes());
	out.write('\r');
	out.write('\n');
    }

    public void post_submit() throws IOException {
	if (sock==null) throw new IOException("post_submit: not open");
	if (post_data == null) 
	    throw new IOException("post_submit: not posting");
	// Without a tail this extra newline is counted in the body; with a tail, the newline written
	// after it is counted by the +1 below. For example writeLine("a") leaves two bytes, three
	// after this line, so Content-Length is 3.
	if (tail==null) post_data.write('\n');
	if (use_proxy) {
	    writeln("POST http://"+host_name+"/ HTTP/1.0");
	    writeln("Pragma: nocache");
	    writeln("Host: "+host_name);
            writeln("Cache-Control: no-cache");
            if (proxy_auth != null) {
                writeln("Proxy-Authorization: "+proxy_auth);
            }
	} else {
	    writeln("POST / HTTP/1.0");
	}
	writeln("Content-Type: text/plain");
	long len=post_data.size();
	
	if (tail != null) {
	    if (tail.available() >= 0) {
		len+=tail.available()+1;
	    } else {
		// A tail of unknown length means no Content-Length header at all.
		len=-1;
	    }
	}
	if (len>=0) writeln("Content-Length: "+len);
	writeln("");
	post_data.writeTo(out);
	if (tail != null) {
	    tail.writeTo(out);
	    tail.close();
	    out.write('\n');
	}
	// This last newline lies outside any Content-Length and completes the double newline that
	// HTTPContentStream's unbounded mode treats as the end of content.
	out.write('\n');
	post_data=null;
	tail=null;
    }

    public HTTPContentStream getResponse() 
	throws IOException, BadResponseException,
               MalformedHeaderException, HTTPHeaderException
    {
	InputStream in=sock.getInputStream();
	HTTPIncomingResponse resp=new HTTPIncomingResponse(in);
	// A non-positive code is not treated as an error, and its content is returned as is.
	if (resp.getCode() > 0 && resp.getCode() != 200) {
	    throw (new HTTPHeaderException(resp.getCode(),resp.getMessage()));
	}
	return resp.getContent();
    }

    public void acknowledge() throws IOException {
	out.write('\n');
    }
}
