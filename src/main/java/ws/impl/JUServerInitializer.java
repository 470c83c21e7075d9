/*
 * Builds the server's pipeline on an unconnected NIO channel and checks that its "ssl" handler
 * runs in server mode with TLSv1.2 and TLSv1.3 enabled.
 */
package ws.impl;

import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslProvider;

import java.util.Arrays;

import junit.framework.TestCase;
import junit.framework.TestSuite;

/** 
 * Unit test suite for the server's channel pipeline.
 */
public
class JUServerInitializer extends TestCase {

	private JUServerInitializer( String aTestName ) {
		super( aTestName );
	}

	public static TestSuite suite() {
		TestSuite tso = new TestSuite( );
		tso.addTest( new JUServerInitializer( "testTlsProtocols" ) );
		return tso;
	}

	public void testTlsProtocols( ) throws Exception {
		NioSocketChannel ch = new NioSocketChannel( );
		try {
			// The context is built for clients, so the assertion on getUseClientMode shows that
			// the initializer's engine ends up in server mode anyway.
			new WSServerInitializer( SslContextBuilder.forClient( ).sslProvider( SslProvider.JDK ).build( ), new WSChannelsManager( ), null, null ).initChannel( ch );
			SslHandler ssl = (SslHandler)ch.pipeline( ).get( "ssl" );
			assertFalse( ssl.engine( ).getUseClientMode( ) );
			assertEquals( "[TLSv1.2, TLSv1.3]", Arrays.toString( ssl.engine( ).getEnabledProtocols( ) ) );
		} finally {
			// Runs even when an assertion fails, so the channel is always released.
			ch.unsafe( ).closeForcibly( );
		}
	}
	
}
