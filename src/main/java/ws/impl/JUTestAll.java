/*
 * Gathers the parser, representation, access-controller, server-initializer, server and
 * application suites into one JUnit 3 suite, run in the order they are added.
 */
package ws.impl;

import junit.framework.TestSuite;

import ws.test.JUServer;
import ws.test.JUTestApplication;

/** 
 * Test all application test cases.
 */
public
class JUTestAll {

	/**
	 * Private; only the static suite() is used.
	 */
	private JUTestAll( ) {
		super( );
	}
	public static TestSuite suite() {
		TestSuite tso = new TestSuite( );
		tso.addTest( JUDataParser.suite( ));
		tso.addTest( JUDataRepresentation.suite( ));
		tso.addTest( JUAccessController.suite( ));
		tso.addTest( JUServerInitializer.suite( ));
		tso.addTest( JUServer.suite( ));
		tso.addTest( JUTestApplication.suite( ));
		return tso;
	}
	
}
