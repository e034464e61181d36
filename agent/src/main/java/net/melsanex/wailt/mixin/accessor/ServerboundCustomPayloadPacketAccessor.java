/*
 * Mixin generates this getter for the client-sent custom payload packet's identifier field; read
 * it by casting the packet to this interface.
 */
package net.melsanex.wailt.mixin.accessor;

import net.minecraft.network.play.client.CCustomPayloadPacket;
import net.minecraft.util.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin (CCustomPayloadPacket.class)
public interface ServerboundCustomPayloadPacketAccessor {

    @Accessor
    ResourceLocation getIdentifier();
}
