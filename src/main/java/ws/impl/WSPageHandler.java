/*
 * Serves HTTP GET requests for the websocket server. Undecodable or non-GET requests are refused.
 * "/validate" validates every open channel when WSAccessController allows the request; every other
 * path needs that permission too before it serves one of three HTML pages or passes the parsed
 * path to the interogator and returns its WSData as JSON. Page URLs embed a websocket address
 * built from the Host header and whether TLS is in the pipeline. Error statuses always close the
 * connection, while OK responses close only when the request is not keep-alive.
 */
package ws.impl;

import static io.netty.handler.codec.http.HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN;
import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_TYPE;
import static io.netty.handler.codec.http.HttpHeaderNames.HOST;
import static io.netty.handler.codec.http.HttpHeaderValues.APPLICATION_JSON;
import static io.netty.handler.codec.http.HttpHeaderValues.TEXT_PLAIN;
import static io.netty.handler.codec.http.HttpMethod.GET;
import static io.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static io.netty.handler.codec.http.HttpResponseStatus.FORBIDDEN;
import static io.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND;
import static io.netty.handler.codec.http.HttpResponseStatus.OK;
import static io.netty.handler.codec.http.HttpUtil.isKeepAlive;
import static io.netty.handler.codec.http.HttpUtil.setContentLength;
import static io.netty.handler.codec.http.HttpVersion.HTTP_1_1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.CharsetUtil;

import ws.bridge.IWSServerInterogator;
import ws.bridge.WSData;

/**
 * Outputs an HTML page that sends and receives websocket messages.
 */
class WSPageHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

	/**
	 * Appended to the protocol and host to form the websocket URL given to the quotes and
	 * order-entry pages.
	 */
	private final String websocketPath;
	private WSChannelsManager manager;
	private IWSServerInterogator interogator;

	public WSPageHandler(String websocketPath, WSChannelsManager manager, IWSServerInterogator interogator) {
		this.websocketPath = websocketPath;
		this.manager = manager;
		this.interogator = interogator;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
		// Handle a bad request.
		if (!req.decoderResult().isSuccess()) {
			sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HTTP_1_1, BAD_REQUEST));
			return;
		}

		// Allow only GET methods.
		if (req.method() != GET) {
			sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HTTP_1_1, FORBIDDEN));
			return;
		}

		// Checked before the general permission test so a refused caller gets a JSON error body
		// instead of a bare 403.
		if ("/validate".equals(req.uri())) {
			WSData data = new WSData();
			data.setValue("RQT", "validate");
			// Only the ids returned by manager.channels() at this moment are validated.
			if (WSAccessController.getInstance().isAllowed(req)) {
				// validate all open channels
				validateAllChannels();
				data.setValue("RES", "OK");
			} else {
				data.setValue("RES", "ERR");
				data.setValue("MSG", "Wrong context!");
			}
			sendJSONResponse(ctx, req, data);
			return;
		}

		if (!WSAccessController.getInstance().isAllowed(req)) {
			sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HTTP_1_1, FORBIDDEN));
			return;
		}

		// Send the index page
		if ("/".equals(req.uri()) || "/index.html".equals(req.uri()) || "/quotes.html".equals(req.uri())) {
			ByteBuf content = WSServerPageProvider.getQuotesPage(getWebSocketLocation(ctx.pipeline(), req, websocketPath));
			FullHttpResponse res = new DefaultFullHttpResponse(HTTP_1_1, OK, content);
			res.headers().set(CONTENT_TYPE, "text/html; charset=UTF-8");
			setContentLength(res, content.readableBytes());
			sendHttpResponse(ctx, req, res);
		} else if ("/order_entry.html".equals(req.uri())) {
			ByteBuf content = WSServerPageProvider.getOrderEntryPage(getWebSocketLocation(ctx.pipeline(), req, websocketPath));
			FullHttpResponse res = new DefaultFullHttpResponse(HTTP_1_1, OK, content);
			res.headers().set(CONTENT_TYPE, "text/html; charset=UTF-8");
			setContentLength(res, content.readableBytes());
			sendHttpResponse(ctx, req, res);
		} else if ("/requests.html".equals(req.uri())) {
			// This page receives only the Host header, not a websocket URL.
			ByteBuf content = WSServerPageProvider.getRequestsPage(req.headers().get(HOST));
			FullHttpResponse res = new DefaultFullHttpResponse(HTTP_1_1, OK, content);
			res.headers().set(CONTENT_TYPE, "text/html; charset=UTF-8");
			setContentLength(res, content.readableBytes());
			sendHttpResponse(ctx, req, res);
		} else {
			// Any other path, e.g. "/quote?sym=X", becomes action "quote" with sym "X"; null here
			// means no '/' or a parse error, answered with 404.
			WSData data = WSDataParser.parseURI(req.uri());
			if (data == null) {
				sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HTTP_1_1, NOT_FOUND));
				return;
			}

			// A null answer from the interogator means the request was not recognised, which still
			// gets a 200 plain-text reply.
			data = interogator.respond(data);
			if (data == null) {
				sendTextResponse(ctx, req, "Unknown request!");
			} else {
				sendJSONResponse(ctx, req, data);
			}
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		// Any pipeline error closes the connection.
		cause.printStackTrace();
		ctx.close();
	}

	private void sendJSONResponse(ChannelHandlerContext ctx, FullHttpRequest req, WSData wsData) {
		try {
			// The body is the WSData's text form encoded as US-ASCII; the wildcard origin header
			// lets pages from any origin read it.
			ByteBuf content = Unpooled.copiedBuffer(wsData.toString(), CharsetUtil.US_ASCII);
			FullHttpResponse res = new DefaultFullHttpResponse(HTTP_1_1, OK, content);
			setContentLength(res, res.content().readableBytes());
			res.headers().set(CONTENT_TYPE, APPLICATION_JSON);
			res.headers().set(ACCESS_CONTROL_ALLOW_ORIGIN, "*");

			ChannelFuture f = ctx.channel().writeAndFlush(res);
			if (!isKeepAlive(req)) {
				f.addListener(ChannelFutureListener.CLOSE);
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	private void sendTextResponse(ChannelHandlerContext ctx, FullHttpRequest req, String message) {
		try {
			ByteBuf content = Unpooled.copiedBuffer(message, CharsetUtil.US_ASCII);
			FullHttpResponse res = new DefaultFullHttpResponse(HTTP_1_1, OK, content);
			setContentLength(res, res.content().readableBytes());
			res.headers().set(CONTENT_TYPE, TEXT_PLAIN);

			ChannelFuture f = ctx.channel().writeAndFlush(res);
			if (!isKeepAlive(req)) {
				f.addListener(ChannelFutureListener.CLOSE);
			}
		} catch (Throwable th) {
			WSLogger.printException(th);
		}
	}

	private void sendHttpResponse(ChannelHandlerContext ctx, FullHttpRequest req, FullHttpResponse res) {
		// Generate an error page if response getStatus code is not OK (200).
		if (res.status().code() != 200) {
			// The status text, e.g. "404 Not Found", becomes the body; the temporary buffer is
			// released after being copied in.
			ByteBuf buf = Unpooled.copiedBuffer(res.status().toString(), CharsetUtil.UTF_8);
			res.content().writeBytes(buf);
			buf.release();
			setContentLength(res, res.content().readableBytes());
		}

		// Send the response and close the connection if necessary.
		ChannelFuture f = ctx.channel().writeAndFlush(res);
		// Error responses always close the connection, whatever keep-alive asks.
		if (!isKeepAlive(req) || res.status().code() != 200) {
			f.addListener(ChannelFutureListener.CLOSE);
		}
	}

	private static String getWebSocketLocation(ChannelPipeline cp, HttpRequest req, String path) {
		String protocol = "ws";
		// A TLS handler in the pipeline switches the URL to wss.
		if (cp.get(SslHandler.class) != null) {
			// TLS and SSL
			protocol = "wss";
		}
		return protocol + "://" + req.headers().get(HOST) + path;
	}

	/**
	 * Errors are logged rather than thrown, so "/validate" still reports OK if this fails partway.
	 */
	private void validateAllChannels() {
		try {
			WSLogger.println("WS - validate all channels");
			WSAccessController accessor = WSAccessController.getInstance();
			String[] ss = manager.channels();
			if (ss != null) {
				for (int i = 0; i < ss.length; i++)
					accessor.validateChannel(ss[i]);
			}
		} catch (Throwable th) {
			WSLogger.printException(th);
		}
	}
}
