/*
 * Copies each write to two output streams. A failure on the primary is remembered and the primary
 * dropped, while a failure on the secondary just drops it. Writing goes on to whichever stream is
 * left, and a PipeException is thrown only once both are gone. close drops both references without
 * closing the underlying streams, rethrowing a remembered primary failure inside a PipeException.
 */
package galmelin.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  a "tee" OutputStream that duplicates its output across two 
 *  streams
 */
class DupeStream extends OutputStream {
    private OutputStream primary;
    private OutputStream secondary;
    private IOException client_excep;
    private static final int chunk_size = 4096;

    DupeStream(OutputStream out,OutputStream out2) {
	primary=out;
	secondary=out2; 
    }

    public void close() throws PipeException {
	if (primary == null && secondary == null) return;
	if (client_excep != null) {
	    throw new PipeException(true,secondary==null,client_excep);
	}
	primary=null;
	secondary=null;
    }

    public void flush() throws PipeException {
	if (primary == null && secondary == null) {
	    throw new PipeException(true,"streams lost");
	}
	if (primary != null) {
	    try {
		primary.flush();
	    } catch (IOException e) {
		gotException(true,e);
	    }
	}
	if (secondary != null) {
	    try {
		secondary.flush();
	    } catch (IOException e) {
		gotException(false,e);
	    }
	}
    }

    /**
     * Throws only when the other stream is already gone; otherwise the failed stream is silently
     * dropped.
     */
    private void gotException(boolean is_primary,IOException e) 
	throws PipeException
    {
	if (is_primary) {
	    client_excep=e;
	    primary=null;
	    if (secondary == null) 
		throw new PipeException(true,true,client_excep);
	} else { 
	    secondary=null;
	    if (primary == null)
		throw new PipeException(true,true,client_excep);
	}
    }

    public void write(byte [] b) throws PipeException {
	write(b,0,b.length);
    }

    private void phys_write(byte [] b,int offs,int len) 
	throws PipeException
    {
	if (primary != null) {
	    try {
		primary.write(b,offs,len);
	    } catch (IOException e) {
		gotException(true,e);
	    }
	}
	if (secondary != null) {
	    try {
		secondary.write(b,offs,len);
	    } catch (IOException e) {
		gotException(false,e);
	    }
	}
    }

    public void write(byte [] b,int offs,int len) throws PipeException {
	if (primary == null && secondary == null) {
	    throw new PipeException(true,"streams lost");
	}
	phys_write(b,offs,len);
    }

    /**
     * Unlike the array form, this writes nothing and throws nothing once both streams are gone.
     */
    public void write(int b) throws PipeException {
	if (primary != null) {
	    try {
		primary.write(b);
	    } catch (IOException e) {
		gotException(true,e);
	    }
	}
	if (secondary != null) {
	    try {
		secondary.write(b);
	    } catch (IOException e) {
		gotException(false,e);
	    }
	}
    }
}
