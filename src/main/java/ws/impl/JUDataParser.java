/*
 * Checks that WSDataParser turns JSON-like text and request URIs into WSData trees, reading the
 * results back through getValue, getArray and toString. suite() names each test method explicitly,
 * and JUnit 3 runs a test case by reflecting on that name, so a renamed method must be renamed
 * there too. Each test releases its root after asserting.
 */
package ws.impl;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import ws.bridge.WSData;

/** 
 * Unit test suite for data parsing.
 */
public
class JUDataParser extends TestCase {

	/**
	 * Private, so suite() is the only place test instances are built.
	 */
	private JUDataParser( String aTestName ) {
		super( aTestName );
	}

	public static TestSuite suite() {
		TestSuite tso = new TestSuite( );
		tso.addTest( new JUDataParser( "testParseSingleValue" ) );
		tso.addTest( new JUDataParser( "testParseMultipleValues" ) );
		tso.addTest( new JUDataParser( "testParseSingleNode" ) );
		tso.addTest( new JUDataParser( "testParseMultipleNodes" ) );
		tso.addTest( new JUDataParser( "testParseValuesAfterNodes" ) );
		tso.addTest( new JUDataParser( "testParseNestedNodes" ) );
		tso.addTest( new JUDataParser( "testParseValuesWithReservedChars" ) );
		tso.addTest( new JUDataParser( "testParseURI" ) );
		return tso;
	}

	protected void setUp( ) {
	}
	
	protected void tearDown( ) {
	}

	public void testParseSingleValue( ) {
		String probe = "{\"k\":\"v\"}";
		WSData so = WSDataParser.parse( probe );
		assertEquals( "v", so.getValue( "k" ) );
		so.release( );
	}

	public void testParseMultipleValues( ) {
		String probe = "{\"k1\":\"v1\",\"k2\":\"v2\"}";
		WSData so = WSDataParser.parse( probe );
		assertEquals( "v1", so.getValue( "k1" ) );
		assertEquals( "v2", so.getValue( "k2" ) );
		so.release( );
	}

	public void testParseSingleNode( ) {
		String probe = "{\"k1\":\"v1\",\"k2\":\"v2\",\"kn1\":[{\"k3\":\"v3\"}]}";
		WSData so = WSDataParser.parse( probe );
		assertEquals( "v1", so.getValue( "k1" ) );
		assertEquals( "v2", so.getValue( "k2" ) );
		assertNotNull( so.arrays( ) );
		WSData.Array an1 = so.getArray( "kn1" );
		assertNotNull( an1 );
		assertEquals( 1, an1.size( ) );
		WSData so1 = an1.dataAt( 0 );
		assertNotNull( so1 );
		assertEquals( "v3", so1.getValue( "k3" ) );
		so.release( );
	}

	public void testParseMultipleNodes( ) {
		String probe = "{\"k1\":\"v1\", \"k2\":\"v2\",\"kn1\":[{\"k3\":\"v3\"},{\"k4\":\"v4\",\"k5\":\"v5\"}],\"kn2\":[{\"k6\":\"v6\"}],\"kn3\":[]}";
		WSData so = WSDataParser.parse( probe );
		assertEquals( "v1", so.getValue( "k1" ) );
		assertEquals( "v2", so.getValue( "k2" ) );
		assertNotNull( so.arrays( ) );
		WSData.Array an1 = so.getArray( "kn1" );
		assertNotNull( an1 );
		assertEquals( 2, an1.size( ) );

		WSData so1 = an1.dataAt( 0 );
		assertNotNull( so1 );
		assertEquals( "v3", so1.getValue( "k3" ) );

		WSData so2 = an1.dataAt( 1 );
		assertNotNull( so2 );
		assertEquals( "v4", so2.getValue( "k4" ) );
		assertEquals( "v5", so2.getValue( "k5" ) );

		WSData.Array an2 = so.getArray( "kn2" );
		assertNotNull( an2 );
		assertEquals( 1, an2.size( ) );
		WSData so3 = an2.dataAt( 0 );
		assertNotNull( so3 );
		assertEquals( "v6", so3.getValue( "k6" ) );

		WSData.Array an3 = so.getArray( "kn3" );
		assertNotNull( an3 );
		// An empty array literal still creates the named array, with zero children.
		assertEquals( 0, an3.size( ) );

		so.release( );
	}

	public void testParseValuesAfterNodes( ) {
		String probe = "{\"kn1\":[{\"k3\":\"v3\"},{\"k4\":\"v4\"}], \"kn2\":[],\"k1\":\"v1\"}";
		WSData so = WSDataParser.parse( probe );
		// The expected text lists k1 first although the input put it last, because toString writes
		// every pair before any array; pairs keep insertion order, and array children are joined
		// by a comma and a newline.
		assertEquals( "{\"k1\":\"v1\", \"kn1\":[\n{\"k3\":\"v3\"},\n{\"k4\":\"v4\"}\n], \"kn2\":[]}", so.toString( ) );
		so.release( );
	}

	public void testParseNestedNodes( ) {
		String probe = "{\"a\":[{\"b\":[{\"c\":\"1\"}]}],\"d\":\"2\"}";
		WSData so = WSDataParser.parse( probe );
		// The nested child b is written with no indent, since createRepr passes the same zero
		// indent down to its children.
		assertEquals( "{\"d\":\"2\", \"a\":[\n{\"b\":[\n{\"c\":\"1\"}\n]}\n]}", so.toString( ) );
		so.release( );
	}

	public void testParseValuesWithReservedChars( ) {
		// Braces, brackets, a colon and escaped quotes sit inside a quoted value and must not be
		// taken as structure.
		String probe = "{\"k1\":\"v1\", \"k2\":\"v2{v3}, [\\\"v4\\\": v5]\"}";
		WSData so = WSDataParser.parse( probe );
		assertEquals( "v1", so.getValue( "k1" ) );
		// The backslashes survive, so the parser keeps escape sequences verbatim rather than
		// unescaping them.
		assertEquals( "v2{v3}, [\\\"v4\\\": v5]", so.getValue( "k2" ) );
		so.release( );
	}

	public void testParseURI( ) {
		String probe = "/get/nfo/orders?provider=PTS&account=15804";
		WSData so = WSDataParser.parseURI( probe );
		// The last path segment, orders, is expected under the name action, and each query
		// parameter becomes its own pair.
		assertEquals( "orders", so.getValue( "action" ) );
		assertEquals( "PTS", so.getValue( "provider" ) );
		assertEquals( "15804", so.getValue( "account" ) );
		so.release( );
	}
	
}
