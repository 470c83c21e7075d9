package ws.bridge;

/**
 * The WebSockets server observer interface
 * provides necessary information to WebSockets server clients.
 */
public interface IWSServerObserver {

	/** Handle server started event.
	 */
	void eventServerStarted();
	/** Handle server stopped event.
	 */
	void eventServerStopped();

	/** Handle channel opened event.
	 * @param aChannelId - channel id
	 */
	void eventChannelOpened( String aChannelId );
	/** Handle channel closed event.
	 * @param aChannelId - channel id
	 */
	void eventChannelClosed( String aChannelId );
	
	/** Handle data received event.
	 * @param aChannelId - channel id
	 * @param aData - data received from client
	 */
	void eventDataReceived( String aChannelId, WSData aData );
	
}
