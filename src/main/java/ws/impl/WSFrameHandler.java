/*
 * Handles websocket frames for one connection. On activation it builds a WSChannel with an id from
 * the shared manager, registers it and tells the observer; on deactivation it drops its
 * validation, unregisters, releases and notifies. Text frames are parsed into WSData. Until
 * WSAccessController marks the channel validated, only a message whose "TK" value is a registered
 * token gets through, and that validates and associates the channel. An unknown token gets an
 * "Invalid token" reply, and a message with no TK is dropped.
 */
package ws.impl;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import ws.bridge.IWSServerObserver;
import ws.bridge.WSData;

/**
 * Handles a websocket frame.
 */
class WSFrameHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

    private WSChannelsManager manager;
    /**
     * Set in channelActive, so the read and inactive callbacks depend on that having run first.
     */
    private WSChannel channel;
    private IWSServerObserver observer;

    public WSFrameHandler(WSChannelsManager manager, IWSServerObserver observer) {
        this.manager = manager;
        this.observer = observer;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        channel = new WSChannel(manager.generateId(), ctx.channel(), observer);
        manager.register(channel);
        observer.eventChannelOpened(channel.id());
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        WSAccessController.getInstance().invalidateChannel(channel.id());
        manager.unregister(channel);
        channel.release();
        observer.eventChannelClosed(channel.id());
        super.channelInactive(ctx);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame)
            throws Exception {
        if (frame instanceof TextWebSocketFrame) {
            WSData data = WSDataParser.parse(((TextWebSocketFrame) frame).text());
            if (data == null) return;

            WSAccessController accessor = WSAccessController.getInstance();
            if (accessor.isChannelValidated(channel.id())) {
                channel.dataReceived(data);
            } else {
                String token = data.getValue("TK");
                if (token != null) {
                    if (accessor.isTokenRegistered(token)) {
                        accessor.validateChannel(channel.id());
                        accessor.associate(channel.id(), token);
                        // The message carrying the token is itself delivered once validation
                        // succeeds.
                        channel.dataReceived(data);
                    } else {
                        WSLogger.println("WS - invalid token: " + token);
                        WSLogger.println("WS - validation failed for: " + channel.id());
                        // The reply is a fresh WSData holding only TK and MSG; the channel stays
                        // unvalidated, so a later message may still present a good token.
                        data = new WSData();
                        data.setValue("TK", token);
                        data.setValue("MSG", "Invalid token");
                        channel.sendData(data);
                    }
                }
            }
            return;
        }
        String message = "unsupported frame type: " + frame.getClass().getName();
        // Netty passes this exception along the pipeline's exception path.
        throw new UnsupportedOperationException(message);
    }
}
