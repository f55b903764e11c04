package galmelin.parser;

/**
* Representation of a string which can be compared to another string case-sensitively
* or case-insensitively. This is used for comparing the name field of ParsedLines.
*/

public class ParsedString {
	private boolean case_sensitive;
	private String val;

	/*package*/ ParsedString( String val, boolean case_sensitive ) {
		this.val = val;
		this.case_sensitive = case_sensitive;
	}

	public boolean equals( String cmp ) {
		if( case_sensitive ) {
			return val.equals( cmp );
		} else {
			return val.toLowerCase().equals( cmp.toLowerCase() );
		}
	}

	public String toString() {
		return val;
	}
}
