/*
 * Runs the agent's HTTP and WebSocket API server on its own daemon thread, with at most one
 * instance at a time held in a static Optional. start() prepares the profilers, launches the
 * thread and schedules periodic stats pushes. run() binds a Netty server whose per-connection
 * pipeline upgrades '/ws' or '/v1' requests to WebSocket JSON packets handled by a SocketClient,
 * and sends other HTTP requests to path-keyed API handlers. tick() prunes closed clients, and
 * shutdown() closes the listening channel so run() returns, then clears the instance so start can
 * run again.
 */
package net.melsanex.wailt.web;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import net.melsanex.wailt.WailtConfig;
import net.melsanex.wailt.api.IMinecraftServer;
import net.melsanex.wailt.profiler.PlayerTracker;
import net.melsanex.wailt.profiler.Profiler;
import net.melsanex.wailt.profiler.Profilers;
import net.melsanex.wailt.web.api.ApiRequestHandler;
import net.melsanex.wailt.web.api.ListPlayers;
import net.melsanex.wailt.web.api.PlayerWhois;
import net.melsanex.wailt.web.api.RequestContext;
import net.melsanex.wailt.web.data.inbound.AvailableProfilersIn;
import net.melsanex.wailt.web.data.inbound.DisableProfilers;
import net.melsanex.wailt.web.data.inbound.EchoIn;
import net.melsanex.wailt.web.data.inbound.EnableProfilers;
import net.melsanex.wailt.web.data.inbound.JsonPacketIn;
import net.melsanex.wailt.web.data.inbound.ListPlayersIn;
import net.melsanex.wailt.web.data.inbound.LoginIn;
import net.melsanex.wailt.web.data.inbound.ProfilersStatusIn;
import net.melsanex.wailt.web.data.inbound.WhoisIn;
import net.melsanex.wailt.web.data.outbound.JsonPacketOut;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class ApiWebServer extends Thread {

    /**
     * Read once from the class's assertion status, the JVM's -ea setting, so the checks in tick()
     * are skipped entirely when assertions are off.
     */
    public static final boolean ASSERTIONS_ENABLED = ApiWebServer.class.desiredAssertionStatus();
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Created anew by each run(), which shuts it down again, so the epoll group is never built on
     * platforms where run() picks NIO. Thread count 0 lets Netty choose its default size.
     */
    private static final Supplier<EpollEventLoopGroup> EPOLL_EVENT_LOOP_GROUP = () -> {
        return new EpollEventLoopGroup(0, new ThreadFactoryBuilder().setNameFormat("WAILT Netty Epoll IO #%d").setDaemon(true).build());
    };
    /**
     * NIO fallback, used by run() when native epoll is unavailable; like the epoll group it is
     * built fresh for each run().
     */
    private static final Supplier<NioEventLoopGroup> NIO_EVENT_LOOP_GROUP = () -> {
        return new NioEventLoopGroup(0, new ThreadFactoryBuilder().setNameFormat("WAILT Netty IO #%d").setDaemon(true).build());
    };
    /**
     * A single daemon thread runs every scheduledUpdate, so stats pushes never overlap each other.
     */
    private static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("WAILT Scheduled Executor").setDaemon(true).build()
    );
    /**
     * Maps the 'type' string of an incoming WebSocket JSON message to the class it is deserialized
     * into; the codec reads it through getPacketType.
     */
    private static final Map<String, Class<? extends JsonPacketIn>> INBOUND_TYPES = new HashMap<>();
    /**
     * Maps an exact request path to its handler; one handler object serves every request for that
     * path.
     */
    private static final Map<String, ApiRequestHandler> API_REQUESTS = new HashMap<>();
    /**
     * Empty until start(server) succeeds and again after shutdown(); while it holds an instance, a
     * second start throws.
     */
    private static Optional<ApiWebServer> INSTANCE;

    static {
        INBOUND_TYPES.put("login", LoginIn.class);
        INBOUND_TYPES.put("echo", EchoIn.class);
        INBOUND_TYPES.put("available_profilers", AvailableProfilersIn.class);
        INBOUND_TYPES.put("enable_profilers", EnableProfilers.class);
        INBOUND_TYPES.put("disable_profilers", DisableProfilers.class);
        INBOUND_TYPES.put("whois", WhoisIn.class);
        INBOUND_TYPES.put("list_players", ListPlayersIn.class);
        INBOUND_TYPES.put("profilers_status", ProfilersStatusIn.class);


        API_REQUESTS.put("/api/v1/whois", new PlayerWhois());
        API_REQUESTS.put("/api/v1/list_players", new ListPlayers());

        INSTANCE = Optional.empty();
    }

    private final IMinecraftServer server;
    private final WailtConfig config;
    /**
     * A synchronized list still needs an explicit lock on itself while being iterated, which is
     * why tick() and sendToClients() wrap their loops in synchronized (clients).
     */
    private final List<SocketClient> clients = Collections.synchronizedList(new ArrayList<>());

    @Nullable
    private ScheduledFuture<?> scheduledDataFuture;
    /**
     * The bound listening channel; null until bind completes in run().
     */
    @Nullable
    private Channel channel;

    /**
     * Counts tick() calls so that the assertion check runs on calls 0, 20, 40 and so on.
     */
    private int ticks = 0;

    private ApiWebServer(IMinecraftServer server, WailtConfig config) {
        this.server = server;
        this.config = config;
        setDaemon(true);
        setName("WAILT API Web Server");
    }

    /**
     * The new instance is stored before its thread starts, so instance() already returns it once
     * run() begins.
     */
    public static void start(IMinecraftServer server) {
        if (INSTANCE.isPresent()) {
            throw new IllegalStateException("Unable to start duplicate servers.");
        }
        INSTANCE = Optional.of(new ApiWebServer(server, WailtConfig.instance()));
        INSTANCE.get().start();
    }

    public static Optional<ApiWebServer> instance() {
        return INSTANCE;
    }

    /**
     * Returns null for an unregistered type, which the codec logs and drops.
     */
    @Nullable
    public static Class<? extends JsonPacketIn> getPacketType(String type) {
        return INBOUND_TYPES.get(type);
    }

    /**
     * Profiler startup and the player tracker reset happen before the thread starts, so no
     * connection exists yet. The update task first runs after config.updateInterval milliseconds
     * and repeats at that period: with 1000 it runs one second after start and then once a second.
     */
    @Override
    public synchronized void start() {
        Profilers.getAllProfilers().forEach(Profiler::onStartup);
        PlayerTracker.INSTANCE.reset();
        super.start();
        scheduledDataFuture = SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                this::scheduledUpdate,
                config.updateInterval,
                config.updateInterval,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * Blocks the server thread for the whole life of the server: it binds, waits on the channel's
     * close future until shutdown() closes it, and only then shuts down the event loop group in
     * the finally block.
     */
    @Override
    public void run() {
        LOGGER.info("Starting WAILT Web Server.");
        EventLoopGroup eventGroup;
        Class<? extends ServerChannel> channelClass;
        if (Epoll.isAvailable()) {
            eventGroup = EPOLL_EVENT_LOOP_GROUP.get();
            channelClass = EpollServerSocketChannel.class;
        } else {
            eventGroup = NIO_EVENT_LOOP_GROUP.get();
            channelClass = NioServerSocketChannel.class;
        }

        try {
            SslContext sslCtx;
            // SSL is used only when both the certificate and the private key paths are set; with
            // either missing, connections are plain.
            if (config.sslCertificate != null && config.sslPrivateKey != null) {
                LOGGER.info("Using SSL.");
                sslCtx = SslContextBuilder.forServer(config.sslCertificate.toFile(), config.sslPrivateKey.toFile()).build();
            } else {
                sslCtx = null;
            }
            ServerBootstrap b = new ServerBootstrap();
            b.group(eventGroup);
            b.channel(channelClass);
            b.childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    ChannelPipeline pipe = ch.pipeline();
                    if (sslCtx != null) {
                        pipe.addLast(sslCtx.newHandler(ch.alloc()));
                    }
                    pipe.addLast(new HttpServerCodec());
                    // Gathers a request and its body into one FullHttpRequest of at most 10 * 1024
                    // * 1024 = 10485760 bytes, the message type HttpHandler accepts.
                    pipe.addLast(new HttpObjectAggregator(10 * 1024 * 1024));
                    pipe.addLast(new ChunkedWriteHandler());
                    // Netty gives a pipeline one handshake handler, that of the first protocol
                    // handler, so '/v1' is handed to it as '/ws'.
                    pipe.addLast(new ChannelInboundHandlerAdapter() {
                        @Override
                        public void channelRead(ChannelHandlerContext ctx, Object msg) {
                            if (msg instanceof HttpRequest req && req.uri().equals("/v1")) req.setUri("/ws");
                            ctx.fireChannelRead(msg);
                        }
                    });
                    // Upgrades requests for '/ws' and afterwards passes frames to the codec;
                    // requests for any other path continue down the pipeline.
                    pipe.addLast(new WebSocketServerProtocolHandler("/ws", false));
                    pipe.addLast(new WebSocketJsonPacketCodec());
                    // SocketClient consumes only decoded JsonPacketIn messages, so plain HTTP
                    // requests pass through it to HttpHandler, which is last in line.
                    pipe.addLast(new SocketClient(ApiWebServer.this));
                    pipe.addLast(new HttpHandler());
                }
            });
            LOGGER.info("Awaiting connections..");
            channel = b.bind(config.bindAddress, config.bindPort).sync().channel();
            channel.closeFuture().sync();
            LOGGER.info("Stopping web server..");
        } catch (InterruptedException | SSLException e) {
            throw new RuntimeException("bork", e);
        } finally {
            eventGroup.shutdownGracefully();
        }
        LOGGER.info("WAILT Api Web Server shutdown.");
    }

    public IMinecraftServer getServer() {
        return server;
    }

    /**
     * Closing the channel releases run() from closeFuture().sync(), so the server thread winds
     * down; passing true to cancel interrupts an update that is running.
     */
    public void shutdown() {
        if (channel != null) {
            channel.close().awaitUninterruptibly();
        }
        scheduledDataFuture.cancel(true);
        INSTANCE = Optional.empty();
    }

    /**
     * Drops clients whose channel is no longer open and calls onClosed() so their profilers are
     * disabled even if channelInactive has not run yet; disableProfiler acts only on a profiler
     * still listed, so a repeated onClosed changes nothing.
     */
    public void tick() {
        synchronized (clients) {
            Iterator<SocketClient> iterator = clients.iterator();
            while (iterator.hasNext()) {
                SocketClient client = iterator.next();
                if (!client.isChannelOpen()) {
                    client.onClosed();
                    iterator.remove();
                }
            }
        }

        // With assertions on, every 20th call checks that, when no client is connected, no
        // on-demand profiler is still enabled.
        if (ticks++ % 20 == 0) {
            if (ASSERTIONS_ENABLED) {
                if (clients.isEmpty()) {
                    for (Profiler profiler : Profilers.getAllProfilers()) {
                        assert !profiler.isOnDemand() || !profiler.isEnabled();
                    }
                }
            }
        }
    }

    /**
     * Runs on the scheduled executor thread. A fresh UpdateContext per round lets clients with the
     * same profiler share one built data object; only handshaken, authenticated clients with at
     * least one profiler enabled get a StatsUpdate.
     */
    private void scheduledUpdate() {
        assert INSTANCE.isPresent();
        try {
            UpdateContext ctx = new UpdateContext();
            // Iterates a copy of the synchronized list, taken under its lock, so clients may come
            // and go meanwhile.
            for (SocketClient client : new ArrayList<>(getClients())) {
                if (!client.websocketReady()) continue;
                if (!client.wantsUpdates()) continue;
                client.sendPacket(ctx.buildUpdatePacket(client));
            }
        } catch (Throwable e) {
            LOGGER.error("Error updating: {}", "", e);
        }
    }

    /**
     * A read-only view over the live list, not a copy, so it reflects clients joining and leaving.
     */
    public List<SocketClient> getClients() {
        return Collections.unmodifiableList(clients);
    }

    /**
     * True for any open connection, plain HTTP ones included, since every pipeline's SocketClient
     * registers itself on channelActive.
     */
    public boolean hasConnections() {
        return !clients.isEmpty();
    }

    /**
     * Broadcasts to every handshaken, authenticated client whatever profilers it has; sendPacket
     * moves the write onto each channel's event loop when called from another thread.
     */
    public void sendToClients(JsonPacketOut packet) {
        synchronized (clients) {
            for (SocketClient client : clients) {
                if (!client.websocketReady()) continue;
                client.sendPacket(packet);
            }
        }
    }

    void clientActive(SocketClient client) {
        synchronized (clients) {
            clients.add(client);
        }
    }

    void clientInactive(SocketClient client) {
        synchronized (clients) {
            clients.remove(client);
        }
    }

    /**
     * Serves HTTP requests that were not upgraded. When an access token is configured, the
     * 'AccessToken' header must equal it, or the reply is 401 and the connection closes; an
     * unknown path gets 400 and closes the same way.
     */
    private class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) throws Exception {
            String reqToken = WailtConfig.instance().accessToken;
            if (reqToken != null) {
                String token = msg.headers().get("AccessToken");
                if (!reqToken.equals(token)) {
                    ctx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED))
                            .addListener(ChannelFutureListener.CLOSE);
                    return;
                }
            }
            RequestContext requestCtx = new RequestContext(msg, ctx);
            ApiRequestHandler handler = API_REQUESTS.get(requestCtx.path);
            if (handler == null) {
                ctx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST))
                        .addListener(ChannelFutureListener.CLOSE);
                return;
            }

            // Handlers that require it run as a task scheduled on the game server's main thread;
            // the rest run directly on the Netty event loop thread.
            if (handler.requiresMainSync()) {
                server.$$wailt$scheduleTask(() -> handler.handleRequest(requestCtx, server));
            } else {
                handler.handleRequest(requestCtx, server);
            }
        }
    }
}
