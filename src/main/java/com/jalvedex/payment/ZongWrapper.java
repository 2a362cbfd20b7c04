/*
 * Declares a public class that has no fields, constructors or methods.
 */
package com.jalvedex.payment;

public class ZongWrapper {
}
