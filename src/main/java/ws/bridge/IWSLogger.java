package ws.bridge;

/**
 * WebSockets server logger's interface. 
 */
public interface IWSLogger {

	/** Println server log.
	 */
	void println( String aMessage );

	/** Print exception.
	 */
	void printException( Throwable aTh );
	
}
