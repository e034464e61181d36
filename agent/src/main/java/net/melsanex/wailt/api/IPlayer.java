/*
 * An entity that also exposes its player's game profile.
 */
package net.melsanex.wailt.api;

public interface IPlayer extends IEntity {
    IGameProfile $$wailt$getProfile();
}
