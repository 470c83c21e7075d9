package ws.impl;

import java.util.Vector;

/**
 * Server channels manager.
 * Thread safe channels manager.
 */
class WSChannelsManager {
	/** Counter used to generate channel ids.
	 */
	private int count;
	/** Registered channel ids.
	 */
	private Vector<String> idsVector = new Vector<>(1);
	/** Registered channels.
	 */
	private Vector<WSChannel> channelsVector = new Vector<>(1);
	
	public WSChannelsManager() {
		super();
	}
	
	public synchronized void release() {
		channelsVector.removeAllElements();
		idsVector.removeAllElements();
	}

	/** Get channels
	 */
	public String[] channels() {
		String[] returnStr = null;
		try {
			synchronized (idsVector) {
				returnStr = new String[ idsVector.size( ) ];
				for ( int j = 0; j < idsVector.size( ); j++ ) {
					returnStr[j] = idsVector.elementAt( j );
				}
			}
		} catch ( Throwable th ) {
			WSLogger.println( "WS - channels: " + th.getMessage( ) );
			WSLogger.printException( th );
		}
		return returnStr;
	}
	/** Get channel
	 */
	public synchronized WSChannel channel( String anId ) {
		int idx = idsVector.indexOf( anId );
		if ( idx < 0 ) return null;
		return channelsVector.elementAt( idx );
	}
	
	public synchronized void register( WSChannel aChannel ) {
		channelsVector.addElement( aChannel );
		idsVector.addElement( aChannel.id() );
	}
	
	public synchronized void unregister( WSChannel aChannel ) {
		channelsVector.removeElement( aChannel );
		idsVector.removeElement( aChannel.id() );
	}
	
	/** Generate an unique channel id.
	 * @return web socket id.
	 */
	public synchronized String generateId() {
		return "WS" + String.valueOf(count++);
	}
	
}
