package galmelin.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * HTTP Content stream.  The version in this package includes an 
 * ending character check in addition to the normal HTTP Content
 * functionality.
 */
public class HTTPContentStream {
    private InputStream in;
    private long len; 
    private long ptr; 
    private int lastc;
        
    /**
     * len is the content length and ptr the bytes consumed so far. lastc of -1 matches no byte.
     */
    public HTTPContentStream(InputStream in,long l) {
	len=l;
	this.in=in;
	ptr=0;
	lastc = -1;
    }
    
    /**
     * Creates a content stream of indefinite length
     * that we have to finish detecting documents with a newline on
     * its own.
     */
    public HTTPContentStream(InputStream in) {
        len=-1;
        this.in=in;
        ptr=0;
        // equivalent to if last line was read was /n
        lastc = '\n';
    }
    
    /**
     * How many bytes of a HTTPContentStream to are available
     * to be read?
     *
     * Returns -1 if no content-length was specified in the
     * header.
     */
    public long available() {
	if (len>=0) {
	    return len-ptr;
	} else {
	    return -1;
	}
    }
    
    /**
     * Returns the number of bytes that have already 
     * been read from a content stream.
     * 
     * Guaranteed that this will equal the content-length if
     * the content length was specified in the header.
     */ 
    public long transferred() {
	return ptr;
    }
    
    /**
     *  Closes underlying HTTPContentStream
     */
    public void close() throws IOException {
	in.close();
	in=null;
	len=0;
	ptr=0;
    }
    
    /**
     * Cancels the entire HTTPContentStream, if possible
     *
     * Searches for an end condition and bails out
     */
    public void cancel() {
        byte [] b=new byte[1024];
        int i=0;
        try {
            while (i>=0) {
                i=read(b);
            }
        } catch (IOException e) { }
    }

    /**
     * Reads a byte chunk from the HTTPContentStream into b, returning the 
     * number of bytes read, or -1 for EOF
     * So much easier than reading through the content byte by byte.
     *
     * Automagically works without content-length, or without a 
     * final newline.
     *
     */
    public int read(byte [] b) throws IOException {
	int i;
	// In unknown-length mode, the two newlines are noticed only when they are the last two bytes
	// of a chunk. Once len is set, the next read returns -1.
	if (len<0) {
            i=in.read(b);
            if (i>0) ptr+=i;
            if (i >= 2) {
                if (b[i-1] == '\n' && b[i-2]=='\n') {
                    len=ptr;
                } else 
                    lastc = b[i-1];
    
            } else if (i == 1) {
                if (b[0] == lastc && b[0] == '\n') {
                    len=ptr;
               	} else {
                    lastc = b[0];
        	}
            }
	    return i;
	} else {
	    if (ptr>=len) return -1;
	    // Never reads past len. For example, with len 1000, ptr 900 and a 512-byte buffer, at most
	    // 100 bytes are read.
	    if (b.length<=len-ptr) {
	        i=in.read(b);
	    } else {
		i=in.read(b,0,(int)(len-ptr));
	    }
	    ptr+=i;
	    return i;
	}
    }
    
    /**
     * Reads a byte from the HTTPContentStream
     */
    public int read() throws IOException {
	int i;
	if (len<0) {
	    i=in.read();  
	    if (i>=0) ptr+=1;
	    if (i==lastc && i == '\n') {
		len=ptr;
	    }
	    lastc=i;
	    return i;
	} else {
	    if (ptr<len) {
		i=in.read();
		ptr+=1;
	    } else {
		return -1;
	    }
	    return i;
	}
    }

    public void writeTo(OutputStream out) throws IOException { 
	byte [] b=new byte[512];
	int len;
	// Copying stops on a read of 0 as well as at end of stream.
	while ((len=read(b))>0) {
	    out.write(b,0,len);
	}
    }
}
