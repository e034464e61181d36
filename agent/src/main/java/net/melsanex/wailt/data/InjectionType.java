/*
 * Kinds of injection an entry can request; METHOD_INJECT is the default.
 */
package net.melsanex.wailt.data;

public enum InjectionType {
    CLASS_INTERFACE,
    METHOD_INJECT,
    METHOD_WRITE,
}
