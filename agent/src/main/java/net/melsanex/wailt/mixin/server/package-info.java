/**
 * Makes fields, parameters and method return values in this package non-null unless they are
 * annotated otherwise.
 */
@FieldsAreNonnullByDefault
@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
package net.melsanex.wailt.mixin.server;

import javax.annotation.ParametersAreNonnullByDefault;

import net.melsanex.wailt.repack.net.covers1624.quack.annotation.FieldsAreNonnullByDefault;
import net.melsanex.wailt.repack.net.covers1624.quack.annotation.MethodsReturnNonnullByDefault;
