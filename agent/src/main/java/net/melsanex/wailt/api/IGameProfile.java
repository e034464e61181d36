/*
 * Supplies the name of a game profile to agent code.
 */
package net.melsanex.wailt.api;

public interface IGameProfile {
    String $$wailt$getName();
}
