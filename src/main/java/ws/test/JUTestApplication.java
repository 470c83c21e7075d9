package ws.test;

import java.io.File;
import java.nio.file.Files;

import junit.framework.TestCase;
import junit.framework.TestSuite;

/** 
 * Unit test suite for the test application's queue and log.
 */
public
class JUTestApplication extends TestCase {

	private JUTestApplication( String aTestName ) {
		super( aTestName );
	}

	public static TestSuite suite() {
		TestSuite tso = new TestSuite( );
		tso.addTest( new JUTestApplication( "testQueueOrder" ) );
		tso.addTest( new JUTestApplication( "testLogLine" ) );
		return tso;
	}

	public void testQueueOrder( ) {
		Queue<Integer> q = new Queue<>( 4 );
		int in = 0;
		int out = 0;
		while ( in < 4 )
			q.push( in++ );
		assertEquals( Integer.valueOf( out++ ), q.pop( ) );
		// full at 4 with one item popped: the array grows to 8
		while ( in < 9 )
			q.push( in++ );
		while ( out < 4 )
			assertEquals( Integer.valueOf( out++ ), q.pop( ) );
		// full at 8 with four items popped: the items move left, then the array grows
		// up to 3072 slots, and popping under half of them shrinks it
		while ( in < 3000 )
			q.push( in++ );
		assertEquals( 2996, q.size( ) );
		while ( out < 3000 )
			assertEquals( Integer.valueOf( out++ ), q.pop( ) );
		assertNull( q.pop( ) );
		assertEquals( 0, q.size( ) );
	}

	public void testLogLine( ) throws Exception {
		File dir = Files.createTempDirectory( "ws" ).toFile( );
		File log = new File( dir, "WS.log" );
		TestWSLog.init( dir );
		TestWSLog.println( "JU line" );
		String text = "";
		for ( int i = 0; i < 50 && ! text.endsWith( "\n" ); i++ ) {
			Thread.sleep( 100 );
			text = new String( Files.readAllBytes( log.toPath( ) ) );
		}
		TestWSLog.init( null );
		log.delete( );
		dir.delete( );
		assertTrue( text, text.matches( "\\[\\d{12}:Th:\\d+ *\\]JU line\n" ) );
	}
	
}
