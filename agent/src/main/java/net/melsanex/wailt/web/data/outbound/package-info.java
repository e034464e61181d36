/**
 * Makes fields, parameters and method return values in this package non-null by default, so the
 * packet constructors expect non-null arguments.
 */
@FieldsAreNonnullByDefault
@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
package net.melsanex.wailt.web.data.outbound;

import javax.annotation.ParametersAreNonnullByDefault;

import net.melsanex.wailt.repack.net.covers1624.quack.annotation.FieldsAreNonnullByDefault;
import net.melsanex.wailt.repack.net.covers1624.quack.annotation.MethodsReturnNonnullByDefault;
