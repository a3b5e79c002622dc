// Stand-in for the terminal plug-in.
package com.intellij.terminal.ui

import com.intellij.openapi.Disposable
import com.intellij.terminal.TerminalTitle
import com.jediterm.terminal.TtyConnector
import javax.swing.JComponent

interface TerminalWidget : Disposable {
  val component: JComponent
  val terminalTitle: TerminalTitle
  fun addNotification(notificationComponent: JComponent, disposable: Disposable)
  fun connectToTty(ttyConnector: TtyConnector)
}
