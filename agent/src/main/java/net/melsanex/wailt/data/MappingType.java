/*
 * Names the mapping scheme a version file declares for its targets.
 */
package net.melsanex.wailt.data;

public enum MappingType {
    OBFUSCATED,
    OFFICIAL,
    MCP,
    MCP_SNAPSHOT,
    MCP_CONFIG,
    FORGE_HYBRID,
    FABRIC,
}
