// Stand-in for Minecraft: the profiles of the players seen so far, by UUID.
package net.minecraft.server.players;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

public class GameProfileCache {

    private final Map<UUID, GameProfile> profiles = new ConcurrentHashMap<>();

    public void add(GameProfile profile) {
        profiles.put(profile.getId(), profile);
    }

    /**
     * This stub gives null for an unseen UUID, where Minecraft returns an Optional.
     */
    public GameProfile get(UUID uuid) {
        return profiles.get(uuid);
    }
}
