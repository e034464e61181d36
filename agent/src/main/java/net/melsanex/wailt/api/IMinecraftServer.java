/*
 * Lets agent code schedule tasks on the server, list its players, and look up a profile by UUID,
 * which may be absent.
 */
package net.melsanex.wailt.api;

import java.util.UUID;

import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;

public interface IMinecraftServer {
    void $$wailt$scheduleTask(Runnable runnable);

    Iterable<IPlayer> $$wailt$getPlayers();

    /**
     * May return {@code null}.
     */
    @Nullable
    IGameProfile $$wailt$getProfile(UUID uuid);
}
