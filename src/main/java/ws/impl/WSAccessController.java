package ws.impl;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import ws.test.Main;

/** 
 * The access controller for WebSockets.
 * It is unique per java application.
 *
 * <b>Tokens & Channels :</b>
 * The WS tokens and validated channels are kept separately.
 * A channel can be associated with at most one token.
 */
class WSAccessController {

	private static volatile WSAccessController instance = null;
	
	/** Registered tokens. 
	 */
	private Set<String> tokensSet = Collections.synchronizedSet( new HashSet<>() );
	
	/**
	 * The validated channels.
	 **/
	private Set<String> channelsSet = Collections.synchronizedSet( new HashSet<>() );
	/** Channel to token associations.
	 * Key : channel id, Value : token 
	 */
	private Hashtable<String, String> channelsToTokensMap = new Hashtable<>( 5 );
	
	/** Singleton instance.
	 * @return singleton instance.
	 */
	public static WSAccessController getInstance() {
		if ( instance == null ) {
			synchronized ( WSAccessController.class ) {
				if ( instance == null )
					instance = new WSAccessController( );
			}
		}
		return instance;
	}
	
	/** Prevent outside instantiation.
	 */
	private WSAccessController() {
		super();
	}
	
	/** Check the access rights.
	 * @param aReqHeader - request header.
	 * @return allowed or not
	 */
	public boolean isAllowed( FullHttpRequest aReqHeader ) {
		if ( Main.RUNNING_AS_APPLICATION )
			return true;
		if ( aReqHeader == null )
			return false;
		String jxAccepted = aReqHeader.headers().get("custom");
        boolean accepted = jxAccepted!=null && jxAccepted.equals( "jx_accepted" );
		if ( accepted )
			WSLogger.println( "WS - validated" );
		else
			WSLogger.println( "WS - invalidated" );
		return accepted;
	}

	public boolean isTokenRegistered( String aToken ) {
		return aToken == null ? false : tokensSet.contains( aToken );
	}
	public void registerToken( String aToken ) {
		if ( aToken == null )  return;
		WSLogger.println( "WS - register token" );
		tokensSet.add( aToken );
	}
	public void unregisterToken( String aToken ) {
		if ( aToken == null ) return;
		WSLogger.println( "WS - unregister token" );
		tokensSet.remove( aToken );
	}
	public boolean isChannelValidated( String aChannelId ) {
		return aChannelId == null ? false : channelsSet.contains( aChannelId );
	}
	public void validateChannel( String aChannelId ) {
		if ( aChannelId == null ) return;
		WSLogger.println( "WS - validate channel: " + aChannelId );
		channelsSet.add( aChannelId );
	}
	public void invalidateChannel( String aChannelId ) {
		if ( aChannelId == null ) return;
		channelsSet.remove( aChannelId );
		channelsToTokensMap.remove( aChannelId );
	}
	public void associate( String aChannelId, String aToken ) {
		if ( aChannelId == null || aToken == null ) // ignore error
			return;
		channelsToTokensMap.put( aChannelId, aToken );
	}
	public String[] channelsFor( String aToken ) {
		String[] returnStr = null;
		try {
			Vector<String> channelsVector = new Vector<>( );
			if ( aToken != null ) {
				synchronized ( channelsSet ) {
					for ( String channelId : channelsSet ) {
						// get the associated token (if any)
						String associatedWSToken = channelsToTokensMap.get( channelId );
						// validate association
						if ( associatedWSToken == null || ! associatedWSToken.equals( aToken ) ) continue;
						
						// the aToken is valid
						channelsVector.add( channelId );
					}
				}
			}
			// build the result
			returnStr = new String[ channelsVector.size( ) ];
			for ( int i = 0; i < channelsVector.size( ); i++ ) {
				returnStr[i] = channelsVector.elementAt( i );
			}
			channelsVector.clear( );
		} catch ( Throwable th ) {
			WSLogger.println( "WSAC - channels for token" );
			WSLogger.printException( th );
		}
		return returnStr;
	}
	
}
