/*
 * Fixed server settings: port 8888 and a null working folder.
 */
package ws.test;

import java.io.File;

import ws.bridge.IWSServerDescriptor;

class TestServerDescriptor implements IWSServerDescriptor
{
	public int getPort()
	{
		return 8888;
	}

	
	public File getWorkingFolder()
	{
		return null;
	}

}
