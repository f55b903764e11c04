package galmelin.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import galmelin.jsd.Formatter;

public class HTTPResponse implements HTTPOutputStream {
	private int code;
	private String content_type;
	private String message;
	private String docname;
	private String proxy_reqtype;
	private ByteArrayOutputStream content;
	private HTTPContentStream tail;
	private OutputStream cc;
	private int cc_start=-1;
	private boolean no_caching=false;
	
	public HTTPResponse(String proxy_reqtype,String docname,String content_type,int code,String message) {
		this.proxy_reqtype=proxy_reqtype;
		this.code=code;
		this.message=message;
		this.content_type=content_type;
		this.content=new ByteArrayOutputStream();
		this.docname=docname;
	}
	
	// writeLine
	private void writeln(OutputStream out,String s) throws IOException {
		out.write(s.getBytes());
		out.write('\r');
		out.write('\n');
	}
	
	/** write the data as a HTTP response to an output stream
	 */
	public void writeOut(OutputStream out) throws IOException {
		this.writeStandardHeader(null,out);
	}
	
	/** write the header and content to a stream, as a response if host is null,
	 * otherwise as a request to be sent through a proxy
	 */
	private void writeStandardHeader(String host,OutputStream out_raw) throws IOException {
		OutputStream out=out_raw;
		if(this.content==null) {
			this.writeln(out,"");
			return;
		}
		
		// make sure the header is internally terminated
		if(tail==null) this.content.write('\n');
		
		// write the header
		if(host==null) {
			this.writeln(out,"HTTP/1.0 "+code+" "+this.message);
		} else {
			this.writeln(out,proxy_reqtype+" http://"+host+"/"+this.docname+" HTTP/1.0");
			this.writeln(out,"Pragma: nocache");
			this.writeln(out,"Host: "+host);
			this.writeln(out,"Cache-Control: no-cache");
		}
		this.writeln(out,"Content-Type: "+this.content_type);
		
		// calculate content length -------------------
		long length=this.content.size();
		if(tail!=null) {
			long tail_length=tail.available();
			if(tail_length>=0) length+=(tail_length+1);
			else length=-1;
		}
		
		// Write out content length if it can be evaluated
		if(length>=0) {
			this.writeln(out,"Content-Length: "+length);
		}
		if(this.no_caching) this.writeFakedExpiryTime(out);
		
		// finish header -----------------------------
		
		this.writeln(out,"");
		
		// write out the truncated form of the content
		if(this.cc==null) this.content.writeTo(out);
		else {
			byte[] buf=this.content.toByteArray();
			out.write(buf,0,this.cc_start);
			out=new DupeStream(out,this.cc);
			out.write(buf,this.cc_start,buf.length-this.cc_start);
		}
		
		// if there is a tail stream transfer it to 'out'
		if(this.tail!=null) {
			try {
				if(this.cc==null) this.tail.writeTo(out);
				else {
					try {
						this.tail.writeTo(out);
					} catch(IOException x) {
						// if the io was from part of the stream
						// this is actually a fatal error
						if(!(x instanceof PipeException)) {
							throw new PipeException(false,x);
						}
					}
				}
			} finally {
				this.tail.close();
				this.tail=null;
			}
			out.write('\n');
		}
		
		if(this.cc!=null) out.close();
	}
	
	// writes dates a day in the past so the client won't cache the response
	private void writeFakedExpiryTime(OutputStream out) throws IOException {
		GregorianCalendar c=new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		c.add(Calendar.DATE,-1);
		Date date=c.getTime();
		writeln(out,"Last-Modified: "+Formatter.httpDate(date));
		writeln(out,"Expires: "+Formatter.httpDate(date));
	}
	
	/** write the data as a HTTP response to a stream
	 * to be sent through a proxy, with a suitable request header
	 */
	public void writeOut(String host,OutputStream out) throws IOException {
		this.writeStandardHeader(host,out);
	}
	
	/** write a line to the stream
	 */
	public void writeLine(String s) throws IOException {
		byte[] buf=s.getBytes();
		
		if(this.content==null) throw new IOException("header is empty");
		if(this.tail!=null) throw new IOException("stream terminated");
		
		this.content.write(buf);
		this.content.write('\n');
	}
	
	/** write a raw block of data
	 */
	public void write(byte[] buf,int start,int end) throws IOException {
		if(this.content==null) throw new IOException("header is empty");
		if(this.tail!=null) throw new IOException("stream terminated");
		
		this.content.write(buf,start,end);
	}
	
	/** write the terminating stream on the end of the file
	 */
	public void writeTailStream(HTTPContentStream strm) throws IOException {
		if(this.tail!=null) throw new IOException("stream terminated");
		
		this.tail=strm;
	}
	
	public void contentCopy(OutputStream out) {
		this.cc=out;
		this.cc_start=this.content.size();
	}
	
	public void requestNoCache() {
		this.no_caching=true;
	}
}
