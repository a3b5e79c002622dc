// Stand-in for the IDE platform.
package com.intellij.util.ui

import java.awt.Color

object JBUI {
  object CurrentTheme {
    object Validator {
      fun warningBackgroundColor() = Color(0xFFF4D6)
    }
  }
}
