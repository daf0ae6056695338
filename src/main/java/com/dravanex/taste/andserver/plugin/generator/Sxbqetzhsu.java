/*
 * Declares an empty final class that holds no fields, constructors or methods.
 */
package com.dravanex.taste.andserver.plugin.generator;

public final class Sxbqetzhsu {
}
