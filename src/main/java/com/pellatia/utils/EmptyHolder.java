/*
 * Declares an empty final class with no members.
 */
package com.pellatia.utils;

public final class EmptyHolder
{
}
