/*
 * Counts traffic received from clients. Right after each packet is read, it reports the byte count
 * and the connection's handler data to both network profilers. It reads the handler from the
 * channel attribute that ServerPlayNetHandlerMixin sets.
 */
package net.melsanex.wailt.mixin.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import net.melsanex.wailt.profiler.NetworkProfiler;
import net.melsanex.wailt.profiler.Profilers;
import net.minecraft.network.IPacket;
import net.minecraft.network.NettyPacketDecoder;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.PacketDirection;
import net.minecraft.network.ProtocolType;
import net.minecraft.network.play.ServerPlayNetHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

@Mixin (NettyPacketDecoder.class)
public abstract class NettyPacketDecoderMixin {

    @Shadow
    @Final
    private PacketDirection field_152499_c;

    // CAPTURE_FAILHARD makes Mixin fail when it applies the hook if decode's locals do not match
    // the trailing parameters, instead of skipping the hook.
    @Inject (
            method = "decode",
            at = @At (
                    value = "INVOKE",
                    target = "Lnet/minecraft/network/IPacket;read(Lnet/minecraft/network/PacketBuffer;)V",
                    shift = At.Shift.AFTER
            ),
            locals = LocalCapture.CAPTURE_FAILHARD
    )
    private void onPostDecode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out, CallbackInfo ci, PacketBuffer packetBuffer, int packetId, IPacket<?> packet) {
        // Only the decoder that reads serverbound packets is counted.
        if (field_152499_c != PacketDirection.SERVERBOUND) return;
        // Packets from the handshake, status and login stages are ignored; only the PLAY protocol
        // counts.
        if (ctx.channel().attr(NetworkManager.field_150739_c).get() != ProtocolType.PLAY) return;
        // After read, readerIndex is the number of bytes consumed from the buffer's start, which
        // includes the packet id read earlier in decode.
        int bytes = in.readerIndex();

        ServerPlayNetHandler handler = (ServerPlayNetHandler) ctx.channel().attr(NetworkProfiler.NET_HANDLER).get();
        // field_147369_b is passed, or null while no handler has been attached to the channel yet.
        Profilers.NETWORK.onInboundPacket(bytes, handler != null ? handler.field_147369_b : null);
        Profilers.NETWORK_PACKET.onInboundPacket(packet, bytes);
    }
}
