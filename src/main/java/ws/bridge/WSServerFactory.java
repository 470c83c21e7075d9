/*
 * Hands out one shared factory, lazily created with double-checked locking, which builds a
 * WSServer for each descriptor and releases it later.
 */
package ws.bridge;

import ws.impl.WSServer;

/** 
 * WebSockets server factory.
 */
public class WSServerFactory {

	private static volatile WSServerFactory instance = null;
	
	public static WSServerFactory getInstance() {
		if (instance == null) {
			synchronized ( WSServerFactory.class ) {
				if (instance == null)
					instance = new WSServerFactory();
			}
		}
		return instance;
	}
	
	public IWSServer createServer( IWSServerDescriptor aDesc ) {
		return new WSServer( aDesc );
	}
	public void releaseServer( IWSServer aServer ) {
		// Servers of any other IWSServer type are ignored rather than released.
		if (aServer instanceof WSServer)
			((WSServer)aServer).release();
	}
	
}
