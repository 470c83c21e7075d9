/*
 * Wraps one client connection and its observer under an id. Data received is passed to the
 * observer tagged with that id, and outgoing WSData is turned into text with toString and written
 * as a text frame. After release() both send methods skip the write.
 */
package ws.impl;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import ws.bridge.IWSServerObserver;
import ws.bridge.WSData;

/**
 * WebSockets channel wrapper.
 * Each server channel wraps appropriate client socket connection.
 */
class WSChannel {
	/** Channel name.
	 */
	private String idStr;
	/** Appropriate WebSocket.
	 */
	private Channel socket;
	/** Appropriate observer.
	 */
	private IWSServerObserver observer;

	public WSChannel( String anIdStr, Channel aSocket, IWSServerObserver anObserver ) {
		super();
		idStr = anIdStr;
		socket = aSocket;
		observer = anObserver;
	}
	
	public void release( ) {
		socket = null;
		observer = null;
	}

	/** Get the channel id.
	 */
	public String id() {
		return idStr;
	}
	
	/** Process data received event.
	 */
	public void dataReceived( WSData aData ) {
		observer.eventDataReceived( idStr, aData );
	}
	
	public void sendData( WSData dataToSend ) {
		try {
			// The field is read once into a local so a concurrent release() cannot null it between
			// the check and the write.
			Channel tempSocket = socket;
			if ( tempSocket != null )
				tempSocket.writeAndFlush( new TextWebSocketFrame( dataToSend.toString( ) ) );
		} catch (Throwable th) {
			// Write failures are printed and swallowed; callers get no signal.
			th.printStackTrace();
		}
	}
	public void sendCloseRequest( ) {
		try {
			Channel tempSocket = socket;
			if ( tempSocket != null )
				tempSocket.writeAndFlush( new CloseWebSocketFrame( ) );
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

}
