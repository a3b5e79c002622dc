// Stand-in for the terminal plug-in: a text area.
package com.intellij.terminal

import com.intellij.openapi.*
import com.intellij.openapi.project.Project
import com.intellij.terminal.ui.TerminalWidget
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.*
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.*
import kotlin.concurrent.thread
import org.jetbrains.plugins.terminal.JBTerminalSystemSettingsProvider

open class JBTerminalWidget(project: Project, settingsProvider: JBTerminalSystemSettingsProvider, parent: Disposable) :
  TerminalWidget {
  val terminalPanel = TerminalPanel()
  override val component = JScrollPane(terminalPanel)
  override val terminalTitle = TerminalTitle()
  /**
   * Typed lines go through this field and are sent with a newline on Enter; the real widget takes
   * keystrokes in the terminal panel.
   */
  val input = JTextField()
  val terminal = Terminal()
  private val header = Box.createVerticalBox()
  private var connectAction: (TtyConnector) -> Unit = {}
  private var connector: TtyConnector? = null

  init {
    terminalPanel.verticalScrollModel = component.verticalScrollBar.model
    input.addActionListener {
      connector?.write(input.text + "\n")
      input.text = ""
    }
    header.add(input)
    component.setColumnHeaderView(header)
    Disposer.register(parent, this)
  }

  fun asNewWidget() = this

  override fun addNotification(notificationComponent: JComponent, disposable: Disposable) {
    header.add(notificationComponent, 0)
    header.revalidate()
    Disposer.register(disposable) {
      header.remove(notificationComponent)
      header.revalidate()
    }
  }

  /**
   * Output is appended to the text area as raw text with no escape-sequence handling, whereas
   * JediTerm emulates a screen.
   */
  override fun connectToTty(ttyConnector: TtyConnector) {
    connector = ttyConnector
    connectAction(ttyConnector)
    terminal.resize(TermSize(terminal.terminalWidth, terminal.terminalHeight), RequestOrigin.User)
    thread(isDaemon = true) {
      val buffer = CharArray(4096)
      generateSequence { ttyConnector.read(buffer, 0, buffer.size).takeIf { it >= 0 } }
        .forEach { terminalPanel.append(String(buffer, 0, it)) }
    }
  }

  fun executeWithTtyConnector(action: (TtyConnector) -> Unit) {
    connectAction = action
  }

  override fun dispose() {
    connector?.close()
  }

  inner class Terminal {
    var terminalWidth = 80
    var terminalHeight = 24

    fun resize(size: TermSize, origin: RequestOrigin) {
      terminalWidth = size.columns
      terminalHeight = size.rows
      connector?.resize(size)
    }
  }

  companion object {
    fun asJediTermWidget(widget: TerminalWidget) = widget as? JBTerminalWidget
  }
}

class TerminalPanel : JTextArea() {
  lateinit var verticalScrollModel: BoundedRangeModel
}

fun interface TerminalTitleListener {
  fun onTitleChanged(terminalTitleText: String)
}

class TerminalTitle {
  var userDefinedTitle: String? = null
  var applicationTitle: String? = null
  var defaultTitle: String? = null
  var trackTerminalApplicationTitleChanges = true
  private val listeners = CopyOnWriteArrayList<TerminalTitleListener>()

  fun change(block: TerminalTitle.() -> Unit) {
    block()
    listeners.forEach { it.onTitleChanged(userDefinedTitle ?: applicationTitle ?: defaultTitle ?: "") }
  }

  fun addTitleListener(listener: TerminalTitleListener, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }
}
