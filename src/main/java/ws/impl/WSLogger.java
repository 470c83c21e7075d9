/*
 * Sends log lines and exceptions to the IWSLogger given to init, falling back to standard output
 * and stack traces; volatile makes a later init visible to other threads.
 */
package ws.impl;

import ws.bridge.IWSLogger;

class WSLogger {

	private volatile static IWSLogger observer;

	private WSLogger() {
	}

	public static void init(IWSLogger l) {
		observer = l;
	}

	public static void println(String s) {
		if (observer != null) {
			observer.println(s);
		} else {
			System.out.println(s);
		}
	}

	public static void printException(Throwable th) {
		if (observer != null) {
			observer.printException(th);
		} else if (th != null) {
			th.printStackTrace();
		}
	}
}
