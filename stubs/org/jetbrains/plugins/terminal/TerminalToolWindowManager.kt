// Stand-in for the terminal plug-in and its tool window.
package org.jetbrains.plugins.terminal

import com.intellij.openapi.*
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.terminal.*
import com.intellij.terminal.ui.TerminalWidget
import com.jediterm.terminal.TtyConnector
import java.awt.BorderLayout
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.*

class JBTerminalSystemSettingsProvider

class ShellStartupOptions(val workingDirectory: String?, val shellCommand: List<String>? = null)

class TerminalTabState(var myWorkingDirectory: String?)

open class ShellTerminalWidget(project: Project, settingsProvider: JBTerminalSystemSettingsProvider, parent: Disposable) :
  JBTerminalWidget(project, settingsProvider, parent)

abstract class AbstractTerminalRunner<T : Process>(val project: Project) {
  val settingsProvider = JBTerminalSystemSettingsProvider()

  abstract fun getDefaultTabTitle(): String
  abstract fun createShellTerminalWidget(parent: Disposable, startupOptions: ShellStartupOptions): TerminalWidget
  abstract fun openSession(terminalWidget: TerminalWidget, startupOptions: ShellStartupOptions)
  abstract fun createProcess(options: ShellStartupOptions): T
  abstract fun createTtyConnector(process: T): TtyConnector

  open fun getCurrentWorkingDir(state: TerminalTabState?): String? =
    state?.myWorkingDirectory?.takeIf { File(it).isDirectory } ?: project.basePath
}

/**
 * A Swing tabbed pane here; the plug-in shows tabs as tool window contents.
 */
class TerminalToolWindowManager {
  lateinit var runner: AbstractTerminalRunner<*>
  val containers = CopyOnWriteArrayList<TerminalContainer>()
  val terminalWidgets get() = containers.map { it.terminalWidget }
  val tabs = JTabbedPane()
  val component = JPanel(BorderLayout()).apply {
    add(JButton("+").apply { addActionListener { createNewSession(runner) } }, BorderLayout.NORTH)
    add(tabs)
  }

  fun createNewSession(runner: AbstractTerminalRunner<*>, tabState: TerminalTabState? = null) {
    val options = ShellStartupOptions(runner.getCurrentWorkingDir(tabState))
    val disposable = object : Disposable {
      override fun dispose() {}
    }
    val widget = runner.createShellTerminalWidget(disposable, options)
    containers += TerminalContainer(widget, disposable)
    tabs.addTab(runner.getDefaultTabTitle(), widget.component)
    widget.terminalTitle.addTitleListener({ tabs.setTitleAt(tabs.indexOfComponent(widget.component), it) }, disposable)
    runner.openSession(widget, options)
  }

  inner class TerminalContainer(val terminalWidget: TerminalWidget, private val disposable: Disposable) {
    fun closeAndHide() {
      containers -= this
      tabs.remove(terminalWidget.component)
      Disposer.dispose(disposable)
    }
  }

  companion object {
    fun getInstance(project: Project) = project.service<TerminalToolWindowManager>()
  }
}
