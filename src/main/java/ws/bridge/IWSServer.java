package ws.bridge;

/**
 * WebSockets server interface.
 */
public interface IWSServer {

	/** Get the server version.
	 * @return server version.
	 */
	String version();
	/** Initialize server with interogator, observer 
	 * and logger.
	 */
	void init( IWSServerInterogator anInterogator, IWSServerObserver anObserver, IWSLogger aLogger );
	
	/** Get the server descriptor.
	 * @return server descriptor.
	 */
	IWSServerDescriptor descriptor();
	
	/** Start server.
	 */
	void start();
	/** Stop server.
	 */
	void stop();
	
	/** Get the current server status.
	 * @return server status.
	 */
	EWSServerStatus status();

	/** Send data to specific channel.
	 * @param aChannelId - channel
	 * @param aData - data to send
	 */
	void sendData( String aChannelId, WSData aData );
	
	/** Register WebSocket channel owner
	 * @param aToken - authorization token 
	 */
	void registerValidationToken( String aToken );
	/** Unregister WebSocket channel owner
	 * @param aToken - authorization token to unregister
	 */
	void unregisterValidationToken( String aToken );
	
	/** Get all registered channels
	 * @return the array with all channels
	 */
	String[] channels();
	/** Get channels for specific owner
	 * @param aToken - authorization token
	 * @return channels associated with the owner
	 */
	String[] channelsFor( String aToken );
	
}
