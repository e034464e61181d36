/*
 * Handles one connection of the WebSocket API: it registers with ApiWebServer when the channel
 * opens, tracks whether the handshake finished and the client is authenticated, dispatches decoded
 * packets, and keeps the profilers this client has turned on. ApiWebServer reads that list to
 * build the client's periodic update, and every profiler still listed is disabled when the
 * connection closes.
 */
package net.melsanex.wailt.web;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.melsanex.wailt.WailtConfig;
import net.melsanex.wailt.api.IMinecraftServer;
import net.melsanex.wailt.profiler.Profiler;
import net.melsanex.wailt.profiler.Profilers;
import net.melsanex.wailt.web.data.inbound.JsonPacketIn;
import net.melsanex.wailt.web.data.inbound.LoginIn;
import net.melsanex.wailt.web.data.outbound.AuthRequired;
import net.melsanex.wailt.web.data.outbound.JsonPacketOut;

import org.jetbrains.annotations.Nullable;

public class SocketClient extends SimpleChannelInboundHandler<JsonPacketIn> {

    private final ApiWebServer webServer;
    /**
     * Copy-on-write so the update thread can iterate it while the event loop changes it; it starts
     * with the default profilers.
     */
    private final CopyOnWriteArrayList<Profiler> enabledProfilers = new CopyOnWriteArrayList<>();

    @Nullable
    private Channel channel;
    private boolean hasAuthenticated = false;
    private boolean handshakeComplete = false;

    public SocketClient(ApiWebServer webServer) {
        this.webServer = webServer;
        enabledProfilers.addAll(Profilers.getDefaultProfilers());

        // With no access token configured, every client counts as authenticated from the start.
        hasAuthenticated = WailtConfig.instance().accessToken == null;
    }

    /**
     * Requires channelActive to have run so that channel is set. Calls from other threads resubmit
     * themselves to the channel's event loop, so every write happens there; a failed write is
     * fired down the pipeline as an exception.
     */
    public void sendPacket(JsonPacketOut packet) {
        assert channel != null;
        if (channel.eventLoop().inEventLoop()) {
            channel.writeAndFlush(packet).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
        } else {
            channel.eventLoop().execute(() -> sendPacket(packet));
        }
    }

    public IMinecraftServer getServer() {
        return webServer.getServer();
    }

    /**
     * Both must hold before scheduled updates or broadcasts reach this client.
     */
    public boolean websocketReady() {
        return handshakeComplete && hasAuthenticated;
    }

    public void onLoginSuccess() {
        hasAuthenticated = true;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete){
            handshakeComplete = true;
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        channel = ctx.channel();
        webServer.clientActive(this);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        webServer.clientInactive(this);
        onClosed();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, JsonPacketIn msg) throws Exception {
        // Until the client is authenticated, only LoginIn is handled; anything else is answered
        // with AuthRequired and dropped.
        if (!hasAuthenticated && !(msg instanceof LoginIn)) {
            sendPacket(new AuthRequired("Authentication required"));
            return;
        }
        msg.handlePacket(ctx, this);
    }

    /**
     * Can run twice, from channelInactive and from ApiWebServer.tick(); each profiler is disabled
     * only while it is still listed. The copy-on-write list lets the loop remove the entries it
     * iterates.
     */
    void onClosed() {
        for (Profiler profiler : enabledProfilers) {
            disableProfiler(profiler);
        }
    }

    public boolean isChannelOpen() {
        return channel != null && channel.isOpen();
    }

    public boolean wantsUpdates() {
        return !enabledProfilers.isEmpty();
    }

    public List<Profiler> getEnabledProfilers() {
        return Collections.unmodifiableList(enabledProfilers);
    }

    /**
     * Names with no matching profiler are ignored.
     */
    public void enableProfilers(List<String> names) {
        if (names.isEmpty()) {// An empty list falls back to the default profilers.
            Profilers.getDefaultProfilers().forEach(this::enableProfiler);
        } else {
            for (String name : names) {
                Profilers.findProfiler(name).ifPresent(this::enableProfiler);
            }
        }
    }

    /**
     * An empty list disables every profiler this client has; otherwise unknown names are ignored.
     */
    public void disableProfilers(List<String> names) {
        if (names.isEmpty()) {
            enabledProfilers.forEach(this::disableProfiler);

        } else {
            for (String name : names) {
                Profilers.findProfiler(name).ifPresent(this::disableProfiler);
            }
        }
    }

    /**
     * addIfAbsent keeps duplicates out, so asking twice for the same profiler calls enable() only
     * once.
     */
    public void enableProfiler(Profiler profiler) {
        if (enabledProfilers.addIfAbsent(profiler)) {
            profiler.enable();
        }
    }

    public void disableProfiler(Profiler profiler) {
        if (enabledProfilers.remove(profiler)) {
            profiler.disable();
        }
    }
}
