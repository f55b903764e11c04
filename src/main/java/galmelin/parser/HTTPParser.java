package galmelin.parser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

// Class for parsing HTTP input, using neat ParsedLine interface.
//
public class HTTPParser extends Parser {
	private InputStream input;
	private byte next_byte;

	public HTTPParser( InputStream input ) {
		next_byte = -1;
		this.input = input;
	}

	
	/** Returns true if the supplied byte is a space or tab */
	private boolean whitespace( byte b ) {
		return( b == ' ' || b == '\t' );
	}


	/**
	* Parse the next line from the HTTP input stream, returning a 'ParsedLine' object.
	*/
	public ParsedLine parseLine() throws IOException, EOFException {
		byte line_data[] = new byte[255];
		byte b;
		boolean got_line = true;
		int length = 0;
	
		// Read bytes until a complete (possibly folded) header line has been collected
		do {
			// a longer line gets a larger buffer
			if( length == line_data.length ) line_data = Arrays.copyOf( line_data, length * 2 );
			if( next_byte >= 0 ) {
				b = next_byte;
				next_byte = -1;
			} else {
				b = (byte)input.read();
			}
			switch( b ) {

			case '\n':
				// If we just finished a field
				if( length > 0 ) {

					// Look ahead to see if it's followed by a white space
					next_byte = (byte)input.read();
					if( whitespace( next_byte ) ) {

						// Store a space in lieu of current position
						line_data[length++] = ' ';

						// Skip all further whitespace
						do {
							next_byte = (byte)input.read();
						} while( whitespace( next_byte ) );
						
						// We'll deal with next_byte next time around
						break;
					}
				}
				// no break: the line is finished

			case -1:
				got_line = false;
				// no break: the terminator is stored as the last byte

			default:
				line_data[length++] = b;
				break;

			case '\r':
				// ignore
				break;

			}
		} while( got_line );
	

		int last_char = length - 1;
		// Make sure we got something resembling a line
		if( last_char <= 0 ) throw new EOFException();
	
		int param_begin = -1;
		int prop_end = 0;

		// Find position of name:
		while( prop_end < last_char && line_data[prop_end] != ':' )
			prop_end++;

		// Find beginning of data
		param_begin = prop_end + 1;
		while( param_begin < last_char && whitespace( line_data[param_begin] ) )
			param_begin++;
	
		// Create string for prop name
		String prop = new String( line_data, 0, prop_end );
	
		// Create string for param if present
		String param = null;
		if( param_begin < last_char ) {
			int param_len = last_char - param_begin;
			param = new String( line_data, param_begin, param_len );
		}
		return new ParsedLine( true, prop, param );
	}
}
