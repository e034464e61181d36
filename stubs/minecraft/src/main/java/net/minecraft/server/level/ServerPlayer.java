// Stand-in for Minecraft: a player in a level, with its profile.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {

    private final GameProfile gameProfile;

    /**
     * Unlike Minecraft, this stub always places the player at 0.5, 64, 0.5.
     */
    public ServerPlayer(ServerLevel level, GameProfile gameProfile) {
        super(ResourceLocation.of("player"), gameProfile.getId(), level, 0.5, 64, 0.5);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }
}
