// Stand-in for the IDE platform.
package com.intellij.openapi.diagnostic

object Logger {
  /**
   * The class is ignored here; the platform gives a logger per category.
   */
  fun getInstance(cl: Class<*>) = this

  fun warn(message: String) = System.err.println("WARN: $message")
}
