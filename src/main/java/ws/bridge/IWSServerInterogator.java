package ws.bridge;

/**
 * Server interogator called for each data request.
 * <p>
 */
public interface IWSServerInterogator {

	/** Respond to data request.
	 * @param aData - data received from client
	 * @return result response data
	 */
	WSData respond( WSData aData );
	
}
