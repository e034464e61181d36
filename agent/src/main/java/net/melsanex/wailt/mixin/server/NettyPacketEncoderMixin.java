/*
 * Counts traffic sent to clients. After each packet is written, it reports the buffer's size and
 * the connection's handler data to both network profilers, in the same way the decoder hook does.
 */
package net.melsanex.wailt.mixin.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import net.melsanex.wailt.profiler.NetworkProfiler;
import net.melsanex.wailt.profiler.Profilers;
import net.minecraft.network.IPacket;
import net.minecraft.network.NettyPacketEncoder;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.PacketDirection;
import net.minecraft.network.ProtocolType;
import net.minecraft.network.play.ServerPlayNetHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin (NettyPacketEncoder.class)
public abstract class NettyPacketEncoderMixin {

    @Shadow
    @Final
    private PacketDirection field_152500_c;

    // The full descriptor picks the IPacket overload of encode rather than the generic bridge
    // method that takes an Object.
    @Inject (
            method = "encode(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/IPacket;Lio/netty/buffer/ByteBuf;)V",
            at = @At (
                    value = "INVOKE",
                    target = "Lnet/minecraft/network/IPacket;write(Lnet/minecraft/network/PacketBuffer;)V",
                    shift = At.Shift.AFTER
            )
    )
    private void onEncode(ChannelHandlerContext ctx, IPacket<?> packet, ByteBuf buf, CallbackInfo ci) {
        // Only the encoder that writes clientbound packets is counted.
        if (field_152500_c != PacketDirection.CLIENTBOUND) return;
        if (ctx.channel().attr(NetworkManager.field_150739_c).get() != ProtocolType.PLAY) return;
        // After write, writerIndex counts every byte in buf up to the end of the packet's payload.
        int bytes = buf.writerIndex();

        ServerPlayNetHandler handler = (ServerPlayNetHandler) ctx.channel().attr(NetworkProfiler.NET_HANDLER).get();
        Profilers.NETWORK.onOutboundPacket(bytes, handler != null ? handler.field_147369_b : null);
        Profilers.NETWORK_PACKET.onOutboundPacket(packet, bytes);
    }
}
