/**
 * Everything in this package is non-null unless marked otherwise, so serialised fields are
 * expected to be present.
 */
@FieldsAreNonnullByDefault
@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
package net.melsanex.wailt.web.data;

import javax.annotation.ParametersAreNonnullByDefault;

import net.melsanex.wailt.repack.net.covers1624.quack.annotation.FieldsAreNonnullByDefault;
import net.melsanex.wailt.repack.net.covers1624.quack.annotation.MethodsReturnNonnullByDefault;
