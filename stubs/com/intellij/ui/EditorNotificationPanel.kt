// Stand-in for the IDE platform.
package com.intellij.ui

import java.awt.Color
import javax.swing.*

open class EditorNotificationPanel(background: Color) : JPanel() {
  private val label = JLabel()

  init {
    this.background = background
    add(label)
  }

  fun setText(text: String) {
    label.text = text
  }

  // Adds a button here, not a link.
  fun createActionLabel(text: String, action: () -> Unit) = add(JButton(text).apply { addActionListener { action() } })
}
