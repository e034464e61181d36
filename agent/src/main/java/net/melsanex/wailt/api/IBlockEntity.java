package net.melsanex.wailt.api;

import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;

public interface IBlockEntity {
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
        // Falls back to the implementing class name so callers always get a non-null key; every
        // instance of one class without an identity shares that key.
        return getClass().getName();
    }

    /**
     * Block coordinates of this block entity.
     */
    int $$wailt$getX();

    int $$wailt$getY();

    int $$wailt$getZ();
}
