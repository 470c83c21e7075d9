/*
 * Drives a real server over HTTP and WebSocket. A TestSetup wrapper starts one server on a free
 * port before the suite and releases it afterwards, and every test reaches it through the static
 * port, the shared HTTP client and the events queue that its Recorder fills. Per-test setUp saves
 * Main.RUNNING_AS_APPLICATION, sets it to true and clears the queue, and tearDown puts the saved
 * value back. testLifecycle runs a second server on its own port and queue, so it does not disturb
 * the shared one.
 */
package ws.test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import ws.bridge.EWSServerStatus;
import ws.bridge.IWSServer;
import ws.bridge.IWSServerDescriptor;
import ws.bridge.WSData;
import ws.bridge.WSServerFactory;

/** 
 * Server test suite: HTTP and WebSocket jobs on one server started for the suite, 
 * and the lifecycle on a server of its own.
 */
public
class JUServer extends TestCase {

	private static final HttpClient client = HttpClient.newBuilder( ).version( HttpClient.Version.HTTP_1_1 ).build( );
	/**
	 * Filled with "started", "stopped" and "data" by the suite server's Recorder and cleared
	 * before each test, so a check such as contains("data") only sees the current test's events.
	 */
	private static final BlockingQueue<String> events = new LinkedBlockingQueue<>( );
	private static IWSServer server;
	private static int port;

	/**
	 * Holds the flag's value from before the test, because testAccessRules sets it to false and
	 * later tests expect it to be true.
	 */
	private boolean runningAsApplication;

	private JUServer( String aTestName ) {
		super( aTestName );
	}

	public static Test suite() {
		TestSuite tso = new TestSuite( );
		tso.addTest( new JUServer( "testAccessRules" ) );
		tso.addTest( new JUServer( "testPages" ) );
		tso.addTest( new JUServer( "testDataRequests" ) );
		tso.addTest( new JUServer( "testInvalidToken" ) );
		tso.addTest( new JUServer( "testRegisteredToken" ) );
		tso.addTest( new JUServer( "testChannelValidatedByRequest" ) );
		tso.addTest( new JUServer( "testLifecycle" ) );
		return new TestSetup( tso ) {
			protected void setUp( ) throws Exception {
				// The port must be known before start, because get and Client build their URLs
				// from it.
				port = freePort( );
				server = start( port, events );
			}
			protected void tearDown( ) {
				WSServerFactory.getInstance( ).releaseServer( server );
			}
		};
	}

	protected void setUp( ) {
		runningAsApplication = Main.RUNNING_AS_APPLICATION;
		Main.RUNNING_AS_APPLICATION = true;
		events.clear( );
	}
	
	protected void tearDown( ) {
		Main.RUNNING_AS_APPLICATION = runningAsApplication;
	}

	public void testAccessRules( ) throws Exception {
		assertEquals( "{\"RQT\":\"validate\", \"RES\":\"OK\"}", get( "/validate" ).body( ) );
		// With the flag false, /validate answers "Wrong context!" and / answers 403 unless the
		// request carries the header custom: jx_accepted.
		Main.RUNNING_AS_APPLICATION = false;
		assertEquals( "{\"RQT\":\"validate\", \"RES\":\"ERR\", \"MSG\":\"Wrong context!\"}", get( "/validate" ).body( ) );
		assertEquals( "{\"RQT\":\"validate\", \"RES\":\"OK\"}", get( "/validate", "custom", "jx_accepted" ).body( ) );
		assertEquals( 403, get( "/" ).statusCode( ) );
		assertEquals( 200, get( "/", "custom", "jx_accepted" ).statusCode( ) );
		HttpRequest post = HttpRequest.newBuilder( URI.create( "http://localhost:" + port + "/validate" ) )
				.POST( HttpRequest.BodyPublishers.ofString( "{}" ) ).build( );
		// A POST to /validate is refused with 403 while the flag is false.
		assertEquals( 403, client.send( post, HttpResponse.BodyHandlers.ofString( ) ).statusCode( ) );
	}

	public void testPages( ) throws Exception {
		// Both pages are served with the live port filled in, and requests.html keeps no [WS_HOST]
		// placeholder.
		assertTrue( get( "/" ).body( ).contains( "new WebSocket(\"ws://localhost:" + port + "/websocket\")" ) );
		String page = get( "/requests.html" ).body( );
		assertTrue( page, page.contains( "'//localhost:" + port + "/'" ) );
		assertFalse( page.contains( "[WS_HOST]" ) );
	}

	public void testDataRequests( ) throws Exception {
		// The last path segment comes back as "action", followed by the query parameters in their
		// order.
		assertEquals( "{\"action\":\"orders\", \"provider\":\"PTS\", \"account\":\"15804\"}",
				get( "/get/nfo/orders?provider=PTS&account=15804" ).body( ) );
		// the interogator answers null for this one
		assertEquals( "Unknown request!", get( "/get/nfo/none" ).body( ) );
	}

	public void testInvalidToken( ) throws Exception {
		Client wsc = new Client( );
		// "JU-NONE" was never registered, so the answer carries "Invalid token" and the handler
		// records no "data" event.
		wsc.socket.sendText( "{\"TK\":\"JU-NONE\", \"k\":\"v\"}", true );
		assertEquals( "{\"TK\":\"JU-NONE\", \"MSG\":\"Invalid token\"}", wsc.texts.poll( 5, TimeUnit.SECONDS ) );
		assertFalse( events.contains( "data" ) );
	}

	public void testRegisteredToken( ) throws Exception {
		server.registerValidationToken( "JU-TK" );
		Client wsc = new Client( );
		wsc.socket.sendText( "{\"TK\":\"JU-TK\", \"k\":\"v\"}", true );
		assertEquals( "{\"TK\":\"JU-TK\", \"k\":\"v\", \"RES\":\"OK\"}", wsc.texts.poll( 5, TimeUnit.SECONDS ) );
		assertTrue( events.contains( "data" ) );

		// The client's one channel is listed under the token, and sendData pushes the data to that
		// socket as {"k":"pushed"}.
		String[] chs = server.channelsFor( "JU-TK" );
		assertEquals( 1, chs.length );
		WSData data = new WSData( );
		data.setValue( "k", "pushed" );
		server.sendData( chs[0], data );
		assertEquals( "{\"k\":\"pushed\"}", wsc.texts.poll( 5, TimeUnit.SECONDS ) );

		server.unregisterValidationToken( "JU-TK" );
		// Unregistering the token is expected to close the client's socket, and this get fails
		// after 5 s if no close arrives.
		wsc.closed.get( 5, TimeUnit.SECONDS );
	}

	public void testChannelValidatedByRequest( ) throws Exception {
		Client wsc = new Client( );
		get( "/validate" );
		wsc.socket.sendText( "{\"k\":\"v\"}", true );
		assertEquals( "{\"k\":\"v\", \"RES\":\"OK\"}", wsc.texts.poll( 5, TimeUnit.SECONDS ) );
	}

	public void testLifecycle( ) throws Exception {
		// A separate port and queue keep this server's "started" and "stopped" events apart from
		// the suite server's.
		int own = freePort( );
		BlockingQueue<String> ownEvents = new LinkedBlockingQueue<>( );
		IWSServer srv = start( own, ownEvents );
		assertEquals( "started", ownEvents.poll( 5, TimeUnit.SECONDS ) );
		assertTrue( isOpen( own ) );

		srv.stop( );
		waitFor( srv, EWSServerStatus.STOPPED );
		assertEquals( "stopped", ownEvents.poll( 5, TimeUnit.SECONDS ) );
		assertClosed( own );

		// a start that can't bind the port leaves the server stopped, so it can be started again
		try ( ServerSocket taken = new ServerSocket( own ) ) {
			srv.start( );
			waitFor( srv, EWSServerStatus.STOPPED );
		}
		srv.start( );
		waitFor( srv, EWSServerStatus.STARTED );
		assertTrue( isOpen( own ) );
		WSServerFactory.getInstance( ).releaseServer( srv );
		assertClosed( own );
	}

	/**
	 * Creates a server for the port with a null working folder, then calls init before start,
	 * passing the same Recorder as both handlers, and waits for STARTED.
	 */
	private static IWSServer start( int aPort, BlockingQueue<String> anEvents ) throws Exception {
		IWSServer srv = WSServerFactory.getInstance( ).createServer( new IWSServerDescriptor( ) {
			public int getPort( ) {
				return aPort;
			}
			public File getWorkingFolder( ) {
				return null;
			}
		} );
		Recorder handler = new Recorder( srv, anEvents );
		srv.init( handler, handler, null );
		srv.start( );
		waitFor( srv, EWSServerStatus.STARTED );
		return srv;
	}

	private static void waitFor( IWSServer aServer, EWSServerStatus aStatus ) throws InterruptedException {
		// Polls at most 100 times with 100 ms between polls, about 10 s, before the assertion
		// decides.
		for ( int i = 0; i < 100 && aServer.status( ) != aStatus; i++ )
			Thread.sleep( 100 );
		assertEquals( aStatus, aServer.status( ) );
	}

	private static int freePort( ) throws IOException {
		// Port 0 lets the system pick a free port, and the socket closes on return so the server
		// can bind that port.
		try ( ServerSocket ss = new ServerSocket( 0 ) ) {
			return ss.getLocalPort( );
		}
	}

	private static boolean isOpen( int aPort ) {
		try ( Socket s = new Socket( "localhost", aPort ) ) {
			return true;
		} catch ( IOException e ) {
			return false;
		}
	}

	private static void assertClosed( int aPort ) throws InterruptedException {
		// Gives the port up to 50 × 100 ms = 5 s to stop accepting connections.
		for ( int i = 0; i < 50 && isOpen( aPort ); i++ )
			Thread.sleep( 100 );
		assertFalse( isOpen( aPort ) );
	}

	private static HttpResponse<String> get( String aPath, String... aHeaders ) throws Exception {
		HttpRequest.Builder rb = HttpRequest.newBuilder( URI.create( "http://localhost:" + port + aPath ) );
		// Headers come as name, value pairs; for example get("/", "custom", "jx_accepted") sends
		// custom: jx_accepted. With no pairs, the headers call is skipped.
		if ( aHeaders.length > 0 )
			rb.headers( aHeaders );
		return client.send( rb.build( ), HttpResponse.BodyHandlers.ofString( ) );
	}

	/** The test application's handler, recording the events it is handed.
	 */
	private static class Recorder extends TestServerDataHandler {
		private BlockingQueue<String> events;

		Recorder( IWSServer aServer, BlockingQueue<String> anEvents ) {
			super( aServer );
			events = anEvents;
		}
		public void eventServerStarted( ) {
			events.add( "started" );
		}
		public void eventServerStopped( ) {
			events.add( "stopped" );
		}
		public void eventDataReceived( String aChannelId, WSData aData ) {
			// Records the event before the inherited handling, which answers the client.
			events.add( "data" );
			super.eventDataReceived( aChannelId, aData );
		}
		public WSData respond( WSData aData ) {
			// A null answer for action "none" makes the server reply "Unknown request!", as
			// testDataRequests expects.
			return "none".equals( aData.getValue( "action" ) ) ? null : super.respond( aData );
		}
	}

	/** WebSocket client of /websocket, on a connection of its own.
	 */
	private static class Client implements WebSocket.Listener {
		private BlockingQueue<String> texts = new LinkedBlockingQueue<>( );
		private CompletableFuture<Integer> closed = new CompletableFuture<>( );
		private WebSocket socket;

		Client( ) throws Exception {
			// Each client opens its own HttpClient connection and waits up to 5 s for the
			// handshake.
			socket = HttpClient.newHttpClient( ).newWebSocketBuilder( ).buildAsync( URI.create( "ws://localhost:" + port + "/websocket" ), this )
					.get( 5, TimeUnit.SECONDS );
		}
		public CompletionStage<?> onText( WebSocket aSocket, CharSequence aData, boolean aLast ) {
			texts.add( aData.toString( ) );
			// The listener gets one message per request, so asking for the next one here keeps
			// later frames, such as a pushed message, arriving.
			aSocket.request( 1 );
			return null;
		}
		public CompletionStage<?> onClose( WebSocket aSocket, int aCode, String aReason ) {
			// Completes with the close code, which testRegisteredToken waits for.
			closed.complete( aCode );
			return null;
		}
	}
	
}
