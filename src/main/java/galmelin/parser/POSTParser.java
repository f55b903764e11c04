package galmelin.parser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import galmelin.http.HTTPContentStream;

/**
* Class to parse "POST" input from an HTML form and return it as
* ParsedLine objects.
*
* Input is read through an HTTPContentStream.
*/
public class POSTParser extends Parser {
	private HTTPContentStream input;

	/**
	* Set up the parser to collect input from an
	* InputStream.
	*/
	public POSTParser( InputStream stream ) {
		input = new HTTPContentStream( stream );
	}
	
	/**
	* Set up the parser to collect input from an HTTPContentStream object
	*/
	public POSTParser( HTTPContentStream input ) {
		if( input == null ) throw new NullPointerException( "Null pointer passed to POSTParser" );
		this.input = input;
	}

	
	/** Returns true if the supplied byte is a space or tab */
	private boolean whitespace( byte b ) {
		return( b == ' ' || b == '\t' );
	}

	
	/*
	* Gets the next character of input
	* <P>
	* @return The character found on the input stream. A -1 indicates the end
	*         of stream has been reached.
	* @exception IOException
	*/
	protected int readInput() throws IOException {
		return input.read();
	}


	/**
	* Parse the next line from the input, returning a ParsedLine object.
	*
	* Received lines will probably look like this:
	*   email=someone%40mail.example
	*/
	public ParsedLine parseLine() throws IOException, EOFException {
		byte line_data[] = new byte[255];
		int length = readLine( line_data );

		// Make sure we got something resembling a line
		if( length <= 0 ) throw new EOFException( "short file" );
	
		int prop_end = 0;
		while( prop_end < length && line_data[prop_end] != '=' )
			prop_end++;

		// Find beginning of data after prop name and = sign
		int param_begin = prop_end + 1;
		while( param_begin < length && whitespace( line_data[param_begin] ) )
			param_begin++;
	
		// Create string for prop name
		String prop = new String( line_data, 0, prop_end );
	
		// Create string for param if present
		String param;
		if( param_begin < length )
			param = new String( line_data, param_begin, length - param_begin );
		else
			param = "";
		return new ParsedLine( true, prop, param );
	}
}
