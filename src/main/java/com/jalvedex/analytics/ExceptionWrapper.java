/*
 * Offers a register entry point whose body does nothing.
 */
package com.jalvedex.analytics;

public class ExceptionWrapper{
  public static void register() {
  }
}
