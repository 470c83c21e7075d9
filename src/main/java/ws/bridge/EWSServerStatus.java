/*
 * Lists the four lifecycle states an IWSServer reports through status().
 */
package ws.bridge;

/** 
 * Server statuses.
 */
public enum EWSServerStatus {
	STARTING, STARTED, STOPPING, STOPPED;
}
