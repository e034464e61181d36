/*
 * Gives profilers a level's identity, its entities and their count.
 */
package net.melsanex.wailt.api;

public interface ILevel {
    Object $$wailt$getIdentity();

    Iterable<IEntity> $$wailt$getEntities();

    int $$wailt$getEntityCount();
}
