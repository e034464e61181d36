package net.melsanex.wailt.api;

import java.util.UUID;

import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;

/**
 * Entity view used by the profilers; coordinates are block positions, not exact positions.
 */
public interface IEntity {
    ILevel $$wailt$getLevel();

    /**
     * May return {@code null}. Use {@link #$$wailt$getIdentitySafe()} when this is not desired.
     */
    @Nullable
    Object $$wailt$getIdentity();

    /**
     * Like {@link #$$wailt$getIdentity()} but will never return {@code null}.
     */
    default Object $$wailt$getIdentitySafe() {
        final Object ident = $$wailt$getIdentity();
        if(ident != null){
            return ident;
        }
        // Same fallback as block entities: the class name, shared by all identity-less instances
        // of that class.
        return getClass().getName();
    }

    /**
     * Defaults to no extra context; implementers may override.
     */
    @Nullable
    default Object $$wailt$getExtraContext(){
        return null;
    }

    UUID $$wailt$getUUID();

    int $$wailt$getBlockX();

    int $$wailt$getBlockY();

    int $$wailt$getBlockZ();
}
