/*
 * Checks that the access controller's singleton always lists exactly the twenty channels
 * associated with the token "JUAC" while a second thread keeps validating and invalidating other
 * channels. The logger is given a sink that drops all output for the run.
 */
package ws.impl;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import ws.bridge.IWSLogger;

/** 
 * Unit test suite for the access controller.
 */
public
class JUAccessController extends TestCase {

	private JUAccessController( String aTestName ) {
		super( aTestName );
	}

	public static TestSuite suite() {
		TestSuite tso = new TestSuite( );
		tso.addTest( new JUAccessController( "testChannelsForWhileValidating" ) );
		return tso;
	}

	public void testChannelsForWhileValidating( ) throws Exception {
		WSAccessController ac = WSAccessController.getInstance( );
		WSLogger.init( new IWSLogger( ) {
			public void println( String aMessage ) {
			}
			public void printException( Throwable aTh ) {
			}
		} );
		// Each of the twenty channels is validated and then associated with "JUAC", so every
		// listing below must have length 20.
		for ( int i = 0; i < 20; i++ ) {
			ac.validateChannel( "JUAC" + i );
			ac.associate( "JUAC" + i, "JUAC" );
		}
		// other channels come and go while the token's channels are listed
		Thread other = new Thread( ) {
			public void run( ) {
				for ( int i = 0; !isInterrupted( ); i++ ) {
					// i % 20 cycles the other thread over the names JUACX0 to JUACX19, none of
					// which is associated with "JUAC".
					ac.validateChannel( "JUACX" + i % 20 );
					ac.invalidateChannel( "JUACX" + i % 20 );
				}
			}
		};
		other.start( );
		try {
			for ( long end = System.currentTimeMillis( ) + 500; System.currentTimeMillis( ) < end; ) {
				String[] chs = ac.channelsFor( "JUAC" );
				assertNotNull( chs );
				assertEquals( 20, chs.length );
			}
		} finally {
			// The other thread is interrupted and joined before the twenty channels are
			// invalidated and the logger is reset, so the cleanup does not run alongside it.
			other.interrupt( );
			other.join( );
			for ( int i = 0; i < 20; i++ )
				ac.invalidateChannel( "JUAC" + i );
			WSLogger.init( null );
		}
	}
	
}
