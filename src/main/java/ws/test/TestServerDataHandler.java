/*
 * Logs server start, stop and channel events to standard error. Data received on a channel is
 * echoed back on that channel with RES set to OK. A request is answered by returning the same data
 * unchanged.
 */
package ws.test;

import ws.bridge.IWSServer;
import ws.bridge.IWSServerInterogator;
import ws.bridge.IWSServerObserver;
import ws.bridge.WSData;

class TestServerDataHandler implements IWSServerInterogator, IWSServerObserver
{
	private IWSServer server;
	
	
	public TestServerDataHandler(IWSServer server)
	{
		this.server = server;
	}
	

	public void eventServerStarted()
	{
		System.err.println("Event: server started");
	}
	
	
	public void eventServerStopped()
	{
		System.err.println("Event: server stopped");
		
	}


	public void eventChannelOpened(String channel)
	{
		System.err.println("Event: channel [" + channel + "] opened");
	}


	public void eventChannelClosed(String channel)
	{
		System.err.println("Event: channel [" + channel + "] closed");
	}

	
	public void eventDataReceived(String channel, WSData data)
	{
		System.err.println("Event: data received on channel [" + channel + "]: " + data);
		try
		{
			// The received object itself is changed and sent back, so the reply carries every
			// original value plus RES.
			data.setValue("RES", "OK");
			this.server.sendData(channel, data);
		}
		catch(Throwable th)
		{
			// A failure to build or send the reply is only printed, so event delivery carries on.
			th.printStackTrace();
		}
	}
	

	public WSData respond(WSData data)
	{
		System.err.println("Event: request received: " + data);
		return data;
	}
}
