/*
 * Empty overlay class with no fields or methods.
 */
package com.jalvedex.location;

public class PPYLocationOverlay
{
}
