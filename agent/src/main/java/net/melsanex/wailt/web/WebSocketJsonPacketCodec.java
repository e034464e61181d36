/*
 * Converts between WebSocket text frames and JSON packet objects. Inbound, a frame's JSON must
 * carry a string 'type' that selects a class registered in ApiWebServer, and the whole object is
 * deserialized into that class. Outbound packets are serialized with the same Gson instance into
 * one text frame each.
 */
package net.melsanex.wailt.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.CombinedChannelDuplexHandler;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.List;

import net.melsanex.wailt.util.GsonUtils;
import net.melsanex.wailt.web.data.inbound.JsonPacketIn;
import net.melsanex.wailt.web.data.outbound.JsonPacketOut;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebSocketJsonPacketCodec extends CombinedChannelDuplexHandler<WebSocketJsonPacketCodec.InboundMessageDecoder, WebSocketJsonPacketCodec.OutboundMessageEncoder> {

    private static final Logger LOGGER = LogManager.getLogger();

    public WebSocketJsonPacketCodec() {
        init(new InboundMessageDecoder(), new OutboundMessageEncoder());
    }

    protected static class InboundMessageDecoder extends MessageToMessageDecoder<TextWebSocketFrame> {

        @Override
        protected void decode(ChannelHandlerContext ctx, TextWebSocketFrame msg, List<Object> out) throws Exception {
            JsonObject obj = GsonUtils.GSON.fromJson(msg.text(), JsonObject.class);

            JsonElement type = obj.get("type");
            // A missing or non-string type raises a DecoderException, which Netty passes down the
            // pipeline as an exception event; for example {"type": 5} fails at the isString check.
            if (type == null) {
                throw new DecoderException("Missing 'type'.");
            }
            if (!type.isJsonPrimitive()) {
                throw new DecoderException("'type' is not a primitive.");
            }

            JsonPrimitive typeP = type.getAsJsonPrimitive();
            if (!typeP.isString()) {
                throw new DecoderException("'type' is not a String");
            }

            Class<? extends JsonPacketIn> clazz = ApiWebServer.getPacketType(typeP.getAsString());
            // An unknown type is logged and nothing is emitted, so the frame is dropped without a
            // reply and the connection stays open.
            if (clazz == null) {
                LOGGER.error("Unregistered packet for type: {}", typeP.getAsString());
                return;
            }
            out.add(GsonUtils.GSON.fromJson(obj, clazz));
        }
    }

    protected static class OutboundMessageEncoder extends MessageToMessageEncoder<JsonPacketOut> {

        @Override
        protected void encode(ChannelHandlerContext ctx, JsonPacketOut msg, List<Object> out) throws Exception {
            out.add(new TextWebSocketFrame(GsonUtils.GSON.toJson(msg)));
        }
    }
}
