package galmelin.http;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

import galmelin.filebase.HTTPFileStream;

/** this is a cover class used to write POST requests to HTTP streams, conforming to the
 * standard of the before and after handling of the stream.
 */ 
public class POSTWriter {
	private HTTPOutputStream out;
	private boolean pass_through=false;
	
	public POSTWriter(OutputStream out) {
		this.out=new HTTPFileStream(out);
	}
	
	public POSTWriter(HTTPOutputStream out) {
		this.out=out;
	}
	
	////////////////////////////////////////////////////////////////
	// basic output operations
	
	public void writeLine(String v) throws IOException {
		this.out.writeLine(v);
	}
	
	public void writeParam(String param,String val) throws IOException {
		if(val==null) this.out.writeLine(param+"=");
		else this.out.writeLine(param+"="+val);
	}
	
	public void writeParam(String param,BigDecimal val) throws IOException {
		this.out.writeLine(param+"="+val.toString());
	}
	
	public void writeParam(String param,int val) throws IOException {
		this.out.writeLine(param+"="+String.valueOf(val));
	}
	
	public void writeParam(String param,long val) throws IOException {
		this.out.writeLine(param+"="+String.valueOf(val));
	}
	
	public void writeParam(String param,double val) throws IOException {
		this.out.writeLine(param+"="+String.valueOf(val));
	}

	public void writeParam(String param,boolean val) throws IOException {
		if(val) this.out.writeLine(param+"=yes");
		else    this.out.writeLine(param+"=no" );
	}

	/** use this function when extracting a stream of unknown length from
	 * a secondary input.
	 * 
	 * @param strm is the HTTPContentStream representing the HTTP stream to be transfered
	 */ 
	public void writeSoftStream(HTTPContentStream strm) throws IOException {
		if(this.pass_through) {
			this.writeHardStream(strm);
			return;
		}
		
		byte[] block=new byte[512];
		int r;
		while((r=strm.read(block))>0) {
			this.out.write(block,0,r);
		}
	}
	
	/** use this to specify a tail stream that will terminate the output stream once written
	 * writing to the output stream once this method has been called is illegal
	 */
	public void writeHardStream(HTTPContentStream strm) throws IOException {
		this.out.writeTailStream(strm);
	}
	
	////////////////////////////////////////////////////////////////
	// Handling of transfer specific files

	/** make writeSoftStream hand streams on as tail streams instead of copying them
	 */
	public void setPassThrough() {
		this.pass_through=true;
	}
}
