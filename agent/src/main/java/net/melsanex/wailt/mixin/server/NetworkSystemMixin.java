/*
 * At the end of every NetworkSystem tick, it tells both network profilers that the tick is over.
 * Those profilers get their per-packet counts from the encoder and decoder hooks.
 */
package net.melsanex.wailt.mixin.server;

import net.melsanex.wailt.profiler.Profilers;
import net.minecraft.network.NetworkSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin (NetworkSystem.class)
public abstract class NetworkSystemMixin {

    @Inject (
            method = "tick",
            at = @At ("TAIL")
    )
    public void onTick(CallbackInfo ci) {
        Profilers.NETWORK.tickEnd();
        Profilers.NETWORK_PACKET.tickEnd();
    }
}
