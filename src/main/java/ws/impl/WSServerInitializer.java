/*
 * Builds the pipeline for each connection: optional TLS, HTTP decoding and aggregation, WebSocket
 * compression and the handshake on one path, then the page and frame handlers that share the
 * server's channel manager. WSServer creates one instance at bind time and Netty calls initChannel
 * for each accepted socket, so every connection gets the same manager, observer and interogator.
 */
package ws.impl;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLEngine;

import ws.bridge.IWSServerInterogator;
import ws.bridge.IWSServerObserver;

class WSServerInitializer extends ChannelInitializer<SocketChannel>
{
	/**
	 * Upgrade path, given to both the protocol handler and WSPageHandler.
	 */
	private static final String WEBSOCKET_PATH = "/websocket";

	private final SslContext sslCtx;
	private IWSServerObserver observer;
	private IWSServerInterogator interogator;
	private WSChannelsManager manager;

	public WSServerInitializer(SslContext sslCtx, WSChannelsManager manager, IWSServerInterogator interogator, IWSServerObserver observer)
	{
		this.sslCtx = sslCtx;
		this.observer = observer;
		this.interogator = interogator;
		this.manager = manager;
	}

	@Override
	public void initChannel(SocketChannel ch) throws Exception
	{
		ChannelPipeline pipeline = ch.pipeline();
		// A null context means the server runs without TLS and no ssl handler is added.
		if(sslCtx != null)
		{
			SSLEngine engine = sslCtx.newEngine(ch.alloc());

			// Limits each engine to TLS 1.2 and 1.3 and puts it in server mode.
			engine.setEnabledProtocols(new String[] {"TLSv1.2", "TLSv1.3"});
			engine.setUseClientMode(false);
			
			pipeline.addLast("ssl", new SslHandler(engine));
		}

		pipeline.addLast(new HttpServerCodec());
		// Merges HTTP parts into full messages of at most 65536 bytes of content before the
		// WebSocket handlers see them.
		pipeline.addLast(new HttpObjectAggregator(65536));
		pipeline.addLast(new WebSocketServerCompressionHandler());
		// The null means no subprotocols are offered; true allows extensions, which the
		// compression handler added just before needs.
		pipeline.addLast(new WebSocketServerProtocolHandler(WEBSOCKET_PATH, null, true));
		// Handlers after the protocol handler get requests for other paths and the decoded frames.
		pipeline.addLast(new WSPageHandler(WEBSOCKET_PATH, manager, interogator));
		pipeline.addLast(new WSFrameHandler(manager, observer));
	}
}
