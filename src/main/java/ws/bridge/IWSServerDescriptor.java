package ws.bridge;

import java.io.File;

/**
 * WebSockets server descriptor.
 */
public interface IWSServerDescriptor {

	/** Get the WebSocket listening port.
	 * @return listener port
	 */
	int getPort();

	/** Get server working folder.
	 * @return server folder
	 */
	File getWorkingFolder();
	
}
