/*
 * Once each ServerPlayNetHandler is built, it stores the handler on its connection's channel under
 * NetworkProfiler.NET_HANDLER. The packet encoder and decoder hooks read it from there and pass
 * null until this runs.
 */
package net.melsanex.wailt.mixin.server;

import net.melsanex.wailt.profiler.NetworkProfiler;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin (ServerPlayNetHandler.class)
public abstract class ServerPlayNetHandlerMixin {

    @Inject (
            method = "<init>",
            at = @At ("TAIL")
    )
    public void onConstruction(MinecraftServer server, NetworkManager connection, ServerPlayerEntity player, CallbackInfo ci) {
        // The cast through Object is needed because the compiler sees only the mixin class, not
        // ServerPlayNetHandler.
        connection.channel().attr(NetworkProfiler.NET_HANDLER).set((ServerPlayNetHandler) (Object) this);
    }
}
