/*
 * Declares an empty final class with no fields or methods, so it carries no behavior.
 */
package com.dravanex.taste.andserver.plugin.generator;

public final class Inhrnfursl {
}
