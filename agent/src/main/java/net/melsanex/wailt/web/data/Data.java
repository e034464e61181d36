package net.melsanex.wailt.web.data;

/**
 * Lets payload classes share one type without requiring any methods.
 */
public interface Data
{

    // marker interface for data payloads

}
