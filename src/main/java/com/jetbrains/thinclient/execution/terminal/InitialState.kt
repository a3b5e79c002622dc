/*
 * Shows a saved screen by replacing the panel's whole text with it.
 */
package com.jetbrains.thinclient.execution.terminal

import com.intellij.terminal.JBTerminalWidget

fun JBTerminalWidget.setInitialState(state: String) {
  terminalPanel.text = state
}
