/*
 * Empty marker interface with no methods, declaring only a type name.
 */
package com.jalvedex.utils;

public abstract interface MainThreadCallback
{
}
