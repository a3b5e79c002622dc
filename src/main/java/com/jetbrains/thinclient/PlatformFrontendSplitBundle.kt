/*
 * Looks up a message by key in a named resource bundle and fills its placeholders with
 * MessageFormat.
 */
package com.jetbrains.thinclient

import java.text.MessageFormat
import java.util.ResourceBundle

open class MessageBundle(private val path: String) {
  /**
   * A missing key throws MissingResourceException.
   */
  fun message(key: String, vararg params: Any): String =
    MessageFormat.format(ResourceBundle.getBundle(path).getString(key), *params)
}

object PlatformFrontendSplitBundle : MessageBundle("messages.PlatformFrontendSplitBundle")
