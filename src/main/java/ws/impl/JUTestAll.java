package ws.impl;

import junit.framework.TestSuite;

/** 
 * Test all application test cases.
 */
public
class JUTestAll {

	private JUTestAll( ) {
		super( );
	}
	public static TestSuite suite() {
		TestSuite tso = new TestSuite( );
		tso.addTest( JUDataParser.suite( ));
		tso.addTest( JUDataRepresentation.suite( ));
		return tso;
	}
	
}
