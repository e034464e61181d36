/*
 * Wraps one HTTP request and its Netty channel. The constructor parses the URI once into a path
 * and an immutable multimap of query parameters. The helpers serialize a Data object to JSON with
 * the shared Gson instance and write a single full response. Each response is flushed with a
 * listener that closes the channel when the write completes, so a connection carries one response.
 */
package net.melsanex.wailt.web.api;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.melsanex.wailt.api.Data;
import net.melsanex.wailt.util.GsonUtils;

import org.jetbrains.annotations.Nullable;

public class RequestContext {

    public final FullHttpRequest request;
    public final ChannelHandlerContext ctx;
    public final String path;
    public final Multimap<String, String> parameters;

    public RequestContext(FullHttpRequest request, ChannelHandlerContext ctx) {
        this.request = request;
        this.ctx = ctx;
        // QueryStringDecoder splits "/x?uuid=a&uuid=b" into path "/x" and a parameter map of uuid
        // -> [a, b], decoding percent-escapes.
        QueryStringDecoder decoder = new QueryStringDecoder(request.uri());
        path = decoder.path();
        ImmutableMultimap.Builder<String, String> builder = ImmutableMultimap.builder();
        for (Map.Entry<String, List<String>> entry : decoder.parameters().entrySet()) {
            // putAll keeps each key's values in request order, so getParameter returns the first
            // occurrence.
            builder.putAll(entry.getKey(), entry.getValue());
        }
        parameters = builder.build();
    }

    @Nullable
    public String getParameter(String key) {
        Collection<String> values = parameters.get(key);
        // Multimap.get returns an empty collection for an absent key, never null, so the emptiness
        // check covers missing keys.
        if (values.isEmpty()) return null;
        return values.iterator().next();
    }

    public void ok(@Nullable Data data) {
        send(HttpResponseStatus.OK, toBuf(data));
    }

    public void notFound(@Nullable Data data) {
        send(HttpResponseStatus.NOT_FOUND, toBuf(data));
    }

    public void badRequest(@Nullable Data data) {
        send(HttpResponseStatus.BAD_REQUEST, toBuf(data));
    }

    public void send(HttpResponseStatus status, @Nullable ByteBuf data) {
        if (data == null) {
            // A null body is replaced with an empty buffer, so status-only replies such as
            // notFound(null) are still full responses.
            data = Unpooled.buffer(0);
        }
        // ChannelFutureListener.CLOSE closes the channel once the write finishes, whether or not
        // the write succeeded.
        ctx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, data)).addListener(ChannelFutureListener.CLOSE);
    }

    @Nullable
    private ByteBuf toBuf(@Nullable Data data) {
        if (data == null) return null;

        String json = GsonUtils.GSON.toJson(data);
        // copiedBuffer encodes the JSON as UTF-8 into a new buffer, which then goes into the
        // response written by send.
        return Unpooled.copiedBuffer(json, StandardCharsets.UTF_8);
    }
}
