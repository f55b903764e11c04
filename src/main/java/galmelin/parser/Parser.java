package galmelin.parser;

import java.io.IOException;
import java.math.BigDecimal;

import galmelin.http.BadResponseException;

abstract public class Parser {
	private long input_ptr;

	/**
	* Parse the next line of input, returning a 'ParsedLine' object.
	*/
	abstract public ParsedLine parseLine() throws IOException;
	

	public String parseParam( String expected_field ) throws BadResponseException, IOException {
		return parseLine().getParam( expected_field );
	}

	public long parseParamLong( String expected_field ) throws BadResponseException, IOException {
		return parseLine().getParamLong( expected_field );
	}

	public int parseParamInt( String expected_field ) throws BadResponseException, IOException {
		return parseLine().getParamInt( expected_field );
	}

	public double parseParamDouble( String expected_field ) throws BadResponseException, IOException {
		return parseLine().getParamDouble( expected_field );
	}

	public boolean parseParamBool( String expected_field ) throws BadResponseException, IOException {
		return parseLine().getParamBool( expected_field );
	}

	public BigDecimal parseParamBigD( String expected_field ) throws BadResponseException, IOException {
		return parseLine().getParamBigD( expected_field );
	}



	protected int readInput() throws IOException {
		throw new IOException( "No parser input" );
	}

	// count of bytes consumed from the input by readLine
	//
	public long inputPointer() { return input_ptr; }

	// Reads one line into the buffer, skipping leading newlines and carriage
	// returns. Returns the number of data bytes stored.
	protected int readLine( byte input[] ) throws IOException {
		int c = 0;
		boolean got_line = true;

		// Keep looping until a line terminator, end of input or a full buffer
		do {
			byte b = (byte)readInput();
			switch( b ) {
			
			case '\n':
				// If nothing has been read yet, skip the empty line
				if( c == 0 ) { input_ptr++; continue; };
				// no break: there was stuff already on this line 

			case -1:
				got_line = false;
				break;

			case '\r':
				input_ptr++;
				continue;
			
			default:
				input[c] = b;
				break;
			}
			c++;
		} while( got_line && c < input.length );
		input_ptr += c;
		// c counts the terminator, if one was read
		return got_line ? c : c - 1;
	}
}
