/*
 * Builds WSData trees by hand and compares toString output with exact expected text, fixing the
 * format: pairs joined by a comma and a space, each array child on its own line, arrays always
 * after pairs, and a fresh render after a nested child changes. suite() lists every test by method
 * name.
 */
package ws.impl;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import ws.bridge.WSData;

/** 
 * Unit test suite for data representation.
 */
public
class JUDataRepresentation extends TestCase {

	private JUDataRepresentation( String aTestName ) {
		super( aTestName );
	}

	public static TestSuite suite() {
		TestSuite tso = new TestSuite( );
		tso.addTest( new JUDataRepresentation( "testNoValue" ) );
		tso.addTest( new JUDataRepresentation( "testSingleValue" ) );
		tso.addTest( new JUDataRepresentation( "testMultipleValues" ) );
		tso.addTest( new JUDataRepresentation( "testSingleNodeNoValue" ) );
		tso.addTest( new JUDataRepresentation( "testSingleNodeSingleValue" ) );
		tso.addTest( new JUDataRepresentation( "testSingleNodeMultipleValues" ) );
		tso.addTest( new JUDataRepresentation( "testMultipleNodesNoValue" ) );
		tso.addTest( new JUDataRepresentation( "testMultipleNodesMixedValues" ) );
		tso.addTest( new JUDataRepresentation( "testValuesWithReservedChars" ) );
		tso.addTest( new JUDataRepresentation( "testNodeValueChangedAfterRepr" ) );
		return tso;
	}

	protected void setUp( ) {
	}
	
	protected void tearDown( ) {
	}

	public void testNoValue( ) {
		WSData so = new WSData( );
		// An object with no pairs and no arrays renders as bare braces.
		assertEquals( "{}", so.toString( ) );
		so.release( );
	}

	public void testSingleValue( ) {
		WSData so = new WSData( );
		so.setValue( "k", "v" );
		assertEquals( "{\"k\":\"v\"}", so.toString( ) );
		so.release( );
	}

	public void testMultipleValues( ) {
		WSData so = new WSData( );
		// Pairs keep insertion order in the output, k1 then k2.
		so.setValue( "k1", "v1" );
		so.setValue( "k2", "v2" );
		assertEquals( "{\"k1\":\"v1\", \"k2\":\"v2\"}", so.toString( ) );
		so.release( );
	}

	public void testSingleNodeNoValue( ) {
		WSData so = new WSData( );
		so.setValue( "k1", "v1" );
		so.setValue( "k2", "v2" );
		so.createArray( "kn1" );
		// An array with no children renders as [] with no newlines, because the newline step runs
		// only when the array's child vector exists.
		assertEquals( "{\"k1\":\"v1\", \"k2\":\"v2\", \"kn1\":[]}", so.toString( ) );
		so.release( );
	}

	public void testSingleNodeSingleValue( ) {
		WSData so = new WSData( );
		so.setValue( "k1", "v1" );
		so.setValue( "k2", "v2" );
		WSData.Array an1 = so.createArray( "kn1" );
		WSData so1 = new WSData( );
		so1.setValue( "k3", "v3" );
		an1.add( so1 );
		// A single child is wrapped as [ newline child newline ]; a comma appears only between
		// children.
		assertEquals( "{\"k1\":\"v1\", \"k2\":\"v2\", \"kn1\":[\n{\"k3\":\"v3\"}\n]}", so.toString( ) );
		so.release( );
	}

	public void testSingleNodeMultipleValues( ) {
		WSData so = new WSData( );
		so.setValue( "k1", "v1" );
		so.setValue( "k2", "v2" );
		WSData.Array an1 = so.createArray( "kn1" );

		WSData so1 = new WSData( );
		so1.setValue( "k3", "v3" );
		an1.add( so1 );

		WSData so2 = new WSData( );
		so2.setValue( "k4", "v4" );
		so2.setValue( "k5", "v5" );
		an1.add( so2 );

		assertEquals( "{\"k1\":\"v1\", \"k2\":\"v2\", \"kn1\":[\n{\"k3\":\"v3\"},\n{\"k4\":\"v4\", \"k5\":\"v5\"}\n]}", so.toString( ) );
		so.release( );
	}

	public void testMultipleNodesNoValue( ) {
		WSData so = new WSData( );
		so.setValue( "k1", "v1" );
		so.setValue( "k2", "v2" );
		so.createArray( "kn1" );
		so.createArray( "kn2" );

		// The separator before an array is written when it is not the first array or when any pair
		// precedes it.
		assertEquals( "{\"k1\":\"v1\", \"k2\":\"v2\", \"kn1\":[], \"kn2\":[]}", so.toString( ) );
		so.release( );
	}

	public void testMultipleNodesMixedValues( ) {
		WSData so = new WSData( );
		so.setValue( "k1", "v1" );
		so.setValue( "k2", "v2" );
		
		WSData.Array an1 = so.createArray( "kn1" );

		WSData so1 = new WSData( );
		so1.setValue( "k3", "v3" );
		an1.add( so1 );

		WSData so2 = new WSData( );
		so2.setValue( "k4", "v4" );
		so2.setValue( "k5", "v5" );
		an1.add( so2 );

		so.createArray( "kn2" );

		assertEquals( "{\"k1\":\"v1\", \"k2\":\"v2\", \"kn1\":[\n{\"k3\":\"v3\"},\n{\"k4\":\"v4\", \"k5\":\"v5\"}\n], \"kn2\":[]}", so.toString( ) );
		so.release( );
	}

	public void testValuesWithReservedChars( ) {
		WSData so = new WSData( );
		so.setValue( "k1", "v1" );
		so.setValue( "k2", "v2{v3}, [\\\"v4\\\": v5]" );
		// Values are written between quotes without escaping, so reserved characters and
		// backslashes appear exactly as stored.
		assertEquals( "{\"k1\":\"v1\", \"k2\":\"v2{v3}, [\\\"v4\\\": v5]\"}", so.toString( ) );
		so.release( );
	}

	public void testNodeValueChangedAfterRepr( ) {
		WSData so = new WSData( );
		WSData so1 = new WSData( );
		so1.setValue( "k1", "v1" );
		so.createArray( "kn1" ).add( so1 );
		// This first call fills the root's cached text before the child changes.
		so.toString( );
		// Changing the child clears only the child's cache, not the root's.
		so1.setValue( "k1", "v2" );
		// Passes because toString rebuilds whenever the root has arrays, so the cached root text
		// is not reused here.
		assertEquals( "{\"kn1\":[\n{\"k1\":\"v2\"}\n]}", so.toString( ) );
		so.release( );
	}
	
}
