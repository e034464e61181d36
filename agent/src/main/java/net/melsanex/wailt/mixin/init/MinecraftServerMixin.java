/*
 * Ties the agent's lifecycle to the server's. At the head of runServer it loads the configuration
 * and then starts the web API server. At the head of stopServer it shuts the web server down if
 * one is running.
 */
package net.melsanex.wailt.mixin.init;

import java.nio.file.Paths;

import net.melsanex.wailt.WailtConfig;
import net.melsanex.wailt.web.ApiWebServer;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin (MinecraftServer.class)
public abstract class MinecraftServerMixin {

    private MinecraftServer getThis() {
        return (MinecraftServer) (Object) this;
    }

    @Inject (
            method = "runServer",
            at = @At ("HEAD")
    )
    private void onRunServer(CallbackInfo ci) {
        // Loading comes first because WailtConfig.instance() throws until the configuration is
        // loaded.
        WailtConfig.loadConfig(Paths.get("config/wailt.json"));
        ApiWebServer.start(getThis());
    }

    @Inject (
            method = "stopServer",
            at = @At ("HEAD")
    )
    private void onStopServer(CallbackInfo ci) {
        ApiWebServer.instance().ifPresent(ApiWebServer::shutdown);
    }
}
