/*
 * Runs a Netty WebSocket server on the descriptor's port and connects it to the bridge interfaces
 * for lifecycle, channel and token operations. start and stop each set the status field and hand
 * the real work to a new thread. performeStart may build a TLS context from a certificate copied
 * into the working folder and a key fetched over HTTPS, then binds and blocks until the server
 * channel closes. One WSChannelsManager is shared with every connection pipeline through
 * WSServerInitializer, so sendData, channels and the shutdown close requests all see the same live
 * channels. init should run before start, because the observer and interogator it stores are
 * handed to the pipeline at bind time.
 */
package ws.impl;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import ws.bridge.EWSServerStatus;
import ws.bridge.IWSLogger;
import ws.bridge.IWSServer;
import ws.bridge.IWSServerDescriptor;
import ws.bridge.IWSServerInterogator;
import ws.bridge.IWSServerObserver;
import ws.bridge.WSData;

public class WSServer implements IWSServer
{
	/**
	 * Set during start-up: true only when the certificate file exists in the target path, and
	 * reset to false if no SslContext could be built.
	 */
	private boolean isSSLEnabled;
	private IWSServerDescriptor descr;
	private IWSServerObserver observer;
	private IWSServerInterogator interogator;
	/**
	 * Bound server channel: non-null from a successful bind until performeStop closes it, and used
	 * there to decide whether to report the stopped event.
	 */
	private Channel ch;
	/**
	 * Read by start and stop to ignore repeated calls; written both by the calling thread and by
	 * the start-up and shutdown threads.
	 */
	private EWSServerStatus status;
	private WSChannelsManager manager;

	public WSServer(IWSServerDescriptor descr)
	{
		this.descr = descr;
		isSSLEnabled = false;
		status = EWSServerStatus.STOPPED;
		// Created once per server and kept across start and stop cycles; only release tears it
		// down.
		manager = new WSChannelsManager();
	}
	
	@Override
	public String version()
	{
		return "WS-Netty 2.11";
	}
	@Override
	public void init(IWSServerInterogator interogator, IWSServerObserver observer, IWSLogger logger)
	{	
		// The logger must be installed before any WSLogger output, including the lines below.
		WSLogger.init(logger);
		
		this.observer = observer;
		this.interogator = interogator;
		
		WSLogger.println("WS - server initialized");
		WSLogger.println("WS - version: "+version());
	    WSLogger.println("WS - server created for port: "+descr.getPort());
	}
	/**
	 * Stops on the calling thread, unlike stop, then releases the manager and drops both
	 * callbacks, so a later start would build pipelines with null observer and interogator.
	 */
	public void release()
	{
		performeStop();
		
		manager.release();
		
		observer = null;
		interogator = null;
		
	    WSLogger.println("WS - server released");
	}
	@Override
	public IWSServerDescriptor descriptor()
	{
		return descr;
	}
	@Override
	public EWSServerStatus status() 
	{
		return status;
	}
	@Override
	public void start()
	{
		// Calls made while starting or started are ignored; a call during STOPPING goes ahead.
		if((status == EWSServerStatus.STARTING) || (status == EWSServerStatus.STARTED))
			return;
		
		status = EWSServerStatus.STARTING;
		
	    // Start-up needs its own thread because performeStart blocks until the server channel is
	    // closed.
	    new Thread("WS - Starting Up")
		{
			public void run()
			{
				performeStart();
			}
		}.start();
	}
	
	private void performeStart()
	{
		WSLogger.println("WS - server starting up");
		
		// Only the certificate is copied locally; the key named below is fetched over the network
		// later.
		String cert = "netty_certif_07.2026.pem";
		
		String key = "netty_key_06.2018.pem";
		

  		// For example, working folder /srv/ws becomes /srv/ws/ plus the certificate name; with no
  		// working folder the name stays relative to the process directory.
  		String certPath = "";
		if (descr.getWorkingFolder() != null) 
		{
			WSLogger.println("Working folder: "+descr.getWorkingFolder().getAbsolutePath());
			
			certPath += descr.getWorkingFolder();
			if(!certPath.endsWith(File.separator))
				certPath += File.separator;
		}
		else
		{
			WSLogger.println("Working folder: "+(new File("")).getAbsolutePath());
		}
		certPath += cert;
		
		// copy the certificate from resources (or the local certificate folder) into the working folder
		try
		{
			// The classpath resource is preferred; otherwise the local certificate folder is
			// tried, and if that file is missing the FileInputStream throws into the outer catch,
			// so nothing is copied.
			InputStream is = WSServer.class.getResourceAsStream("/certificate/"+cert);
			if(is == null) 
			{
				String certName = "certificate"+File.separator+cert;
				is = new FileInputStream(certName);
				WSLogger.println("... certificate not available in resources, will load from: "+certName);
			}
			if(is != null) 
			{
				FileOutputStream os = new FileOutputStream(certPath);
				try
				{
					byte[] buffer = new byte[1024];
					int readBytes;
					// Copies in 1 KB chunks until read reports end of stream; an error mid-copy is
					// logged and both streams are still closed.
					while ((readBytes = is.read(buffer)) > 0) 
					{
						os.write(buffer, 0, readBytes);
					}
					WSLogger.println("... certificate extracted");
				}
				catch(Throwable t)
				{
					WSLogger.println("WS server - extracting certificate err: "+t.getMessage());
					WSLogger.printException(t);
				}
				os.close();
				is.close();
			}
		}
		catch(Throwable t)
		{
			WSLogger.println("WS server - extracting certificate err: "+t.getMessage());
			WSLogger.printException(t);
		}
		
		// SSL depends only on whether a file exists at the target path, so a certificate already
		// present there enables it even when this run's copy failed.
		final File cer = new File(certPath);
		isSSLEnabled = cer.exists();
		if(isSSLEnabled)
			WSLogger.println("... SSL enabled");
		else
			WSLogger.println("... SSL disabled");
		
		SslContext sslCtx = null;
		if(isSSLEnabled)
		{
	        try 
	        { 	
	        	WSLogger.println("... set ssl context for downloading the key");
	        	
	        	// Installs a TLSv1.2 context with default key and trust managers as the
	        	// process-wide default socket factory for HttpsURLConnection, which the key
	        	// download below goes through.
	        	SSLContext sc = SSLContext.getInstance("TLSv1.2");
	        	sc.init(null, null, new SecureRandom());
	        	HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	        	
	        	WSLogger.println("... download the key");
	        	
	           	URL website = new URL("https://keys.example/pem/"+key);
	           	
	           	File keyFile = null;
	           	try
	           	{
	           		// The key goes to a temporary file deleted when the JVM exits, so it is
	           		// fetched again on each start.
	           		keyFile = File.createTempFile("key", ".pem");
	           		keyFile.deleteOnExit();

					ReadableByteChannel rbc = Channels.newChannel(website.openStream());
					FileOutputStream fos = new FileOutputStream(keyFile);
					fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
					
					fos.flush();
					fos.close();
	           	}
	           	catch (Throwable e) 
	           	{
					WSLogger.println("WS server - downloading key err: "+e.getMessage());
					WSLogger.printException(e);
	           	}
				if((keyFile != null) && keyFile.exists()) 
				{
					WSLogger.println("... key available");
				}
				else
				{
					WSLogger.println("... key not available");
				}
	           
				// The password comes from the ws.key.password system property, with a built-in
				// default, and the certificate also acts as the trust store; any exception while
				// building leaves sslCtx null.
				sslCtx = SslContextBuilder.forServer(cer, keyFile, System.getProperty("ws.key.password", "<key-password>"))
						.sslProvider(SslProvider.JDK)
						.trustManager(cer)
						.build();
	        } 
	        catch (Throwable t) 
	        {
				WSLogger.println("WS server - setting SSL err: "+t.getMessage());
				WSLogger.printException(t);
	        }
			// A null context makes the initializer skip the TLS handler, so the server listens
			// unencrypted.
			if(sslCtx == null)
			{
				WSLogger.println("... SSL disabled");
				isSSLEnabled = false;
			}
		}		
			
		
		WSLogger.println("... start listening on port: "+descr.getPort());
		
        try
        {
    		// A single boss thread accepts connections; the worker group uses Netty's default
    		// thread count.
    		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
    		EventLoopGroup workerGroup = new NioEventLoopGroup();
    		try 
    		{
    			ServerBootstrap b = new ServerBootstrap();
    			b.group(bossGroup, workerGroup)
    			.channel(NioServerSocketChannel.class)
    			.handler(new LoggingHandler(LogLevel.INFO))
    			.childHandler(new WSServerInitializer(sslCtx, manager, interogator, observer));
    	         
    			// sync waits for the bind, so a port already in use throws into the outer catch,
    			// which sets the status back to STOPPED.
    			ch = b.bind(descr.getPort()).sync().channel();
    				
    			status = EWSServerStatus.STARTED;
    				
            	if(observer != null)
            	{
            		observer.eventServerStarted();
            	}
    				
    			WSLogger.println("WS - server started");
            		
    			// blocks until the server channel is closed
    			ch.closeFuture().sync();
    		} 
    		finally 
    		{
    			// Runs once the channel closes or binding fails, releasing the event loop threads
    			// in both cases.
    			bossGroup.shutdownGracefully();
    			workerGroup.shutdownGracefully();
    		}
        }
        catch(Throwable t)
        {
			WSLogger.println("WS - starting up exception: "+t.getMessage());
    		WSLogger.printException(t);
    		// Only the error path resets the status here; a normal close is reported by
    		// performeStop.
    		status = EWSServerStatus.STOPPED;
        }		
	}
	@Override
	public void stop()
	{
		// Calls made while stopping or stopped are ignored.
		if((status == EWSServerStatus.STOPPING) || (status == EWSServerStatus.STOPPED))
			return;
		
		status = EWSServerStatus.STOPPING;
		
	    // stop returns before any channel is closed, since the shutdown runs on this thread.
	    new Thread("Web Server - Shutting Down")
		{
			public void run()
			{
				performeStop();
			}
		}.start();
	}
	
	private void performeStop()
	{
		WSLogger.println("WS - server shutting down");
		
		try
		{
			// Every live channel is asked to close before the server channel; an exception ends
			// this loop but the server close below still runs.
			String[] chs = manager.channels();
			if(chs != null)
			{
				for(int i = 0; i < chs.length; i++)
				{
					WSChannel wsch = manager.channel(chs[i]);
					if(wsch != null)
					{
						wsch.sendCloseRequest();
					}
				}
			}
		}
		catch(Throwable t)
		{
			WSLogger.println("WS - close all channels");
    		WSLogger.printException(t);
		}
		
		try
		{
	        // When ch is null the status is left unchanged and no stopped event fires.
	        if(ch != null)
	        {
	        	// Closing completes the close future that the start-up thread waits on, which then
	        	// shuts down both event loop groups.
	        	ch.close();
	        	ch = null;

	        	status = EWSServerStatus.STOPPED;
	        	if(observer != null)
	        	{
	        		observer.eventServerStopped();
	        	}
	        }
        }
        catch(Throwable t)
        {
			WSLogger.println("WS - shutting down exception: "+t.getMessage());
    		WSLogger.printException(t);
        }
		
		WSLogger.println("WS - server stopped");
	}
	
	@Override
	public String[] channels()
	{
		return manager.channels();
	}
	
	@Override
	public String[] channelsFor(String token)
	{
		// Token-to-channel lookups live in the shared WSAccessController singleton, not in this
		// server.
		return WSAccessController.getInstance().channelsFor(token);
	}
	
	@Override
	public void sendData(String chID, WSData data)
	{
		// Unknown channel ids are ignored without a message.
		WSChannel wsch = manager.channel(chID);
		if(wsch != null)
		{
			wsch.sendData(data);
		}
	}
	
	@Override
	public void registerValidationToken(String token)
	{
		WSLogger.println("WS - register token");
		
		WSAccessController.getInstance().registerToken(token);
	}
	@Override
	public void unregisterValidationToken(String token)
	{
		WSLogger.println("WS - unregister token");
		
		try
		{
			WSAccessController ac = WSAccessController.getInstance();
			
			// The channel list is captured before the token is removed; each of those channels is
			// then asked to close, skipping null ids and ids the manager does not know.
			String[] chs = ac.channelsFor(token);
			
			ac.unregisterToken(token);
			
			if(chs != null)
			{
				for(int i = 0; i < chs.length; i++)
				{
					String s = chs[i];
					if(s != null)
					{
						WSChannel wsch = manager.channel(s);
						if(wsch != null)
						{
							wsch.sendCloseRequest();
						}
					}
				}
			}
		}
		catch(Throwable t)
		{
			WSLogger.println("WS - unregister token exception: "+t.getMessage());
    		WSLogger.printException(t);
		}
	}
}
