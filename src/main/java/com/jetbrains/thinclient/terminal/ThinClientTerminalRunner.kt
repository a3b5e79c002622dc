/*
 * Runs terminal tabs on a client whose shells live on a host, binding each local terminal widget
 * to a session model shared with that host. createShellTerminalWidget returns either a placeholder
 * no-access tab or a shell widget. Once the shell widget gets its connector, it mirrors title,
 * size, scroll, initial screen state, a port forwarding panel and a closed notice through the
 * process model, with every subscription scoped to the process lifetime. openSession starts
 * nothing itself: it queues the widget and options on openRequestChannel, which the coroutine
 * launched at construction receives along with this runner. Size flows from the widget to the
 * model until the host sends a size; from then on the widget follows the host.
 */
package com.jetbrains.thinclient.terminal

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.RdEventSource
import com.intellij.openapi.rd.advise
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.terminal.TerminalTitle
import com.intellij.terminal.TerminalTitleListener
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.ProcessTtyConnector
import com.jediterm.terminal.RequestOrigin
import com.jediterm.terminal.TtyConnector
import com.jetbrains.codeWithMe.model.RdTerminalSessionOrigin
import com.jetbrains.codeWithMe.model.RdTerminalSize
import com.jetbrains.codeWithMe.model.RdTerminalTitle
import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.execution.terminal.setInitialState
import com.jetbrains.thinclient.portForwarding.ThinClientPortForwardingPanelWidget
import com.jetbrains.thinclient.services.ThinClientPermissionHost

import java.awt.BorderLayout

import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants
import javax.swing.event.ChangeListener

import kotlin.text.Charsets

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

import org.jetbrains.plugins.terminal.AbstractTerminalRunner
import org.jetbrains.plugins.terminal.ShellStartupOptions
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.TerminalTabState
import org.jetbrains.plugins.terminal.TerminalToolWindowManager

internal class ThinClientTerminalRunner(project: Project) : AbstractTerminalRunner<ThinClientTerminalProcess>(project) {
  /**
   * Buffers up to 100 pending open requests; openSession writes here with trySend, so it never
   * suspends.
   */
  internal val openRequestChannel = Channel<OpenTerminalRequest>(capacity = 100)

  init {
    project.service<ThinClientTerminalCoroutineScope>().coroutineScope.launch {
      observeTerminalSessions(project, this@ThinClientTerminalRunner)
    }
  }

  override fun getDefaultTabTitle(): String {
    return PlatformFrontendSplitBundle.message("terminal.session.tab.name")
  }

  override fun createShellTerminalWidget(parent: Disposable, startupOptions: ShellStartupOptions): TerminalWidget {
    // A placeholder tab is shown for a local working directory without full terminal access, or
    // for the "FollowHostPrivateTab" directory, which gets its own empty text through the flag
    // passed to updateEmptyText.
    if ((!ThinClientTerminalHost.isRemoteDirectory(startupOptions.workingDirectory) &&
        !ThinClientPermissionHost.getInstance().hasFullAccessToTerminal()) ||
        startupOptions.workingDirectory == "FollowHostPrivateTab"
    ) {
      val result = NoAccessTab(project, settingsProvider, parent)
      result.updateEmptyText(startupOptions.workingDirectory == "FollowHostPrivateTab")
      return result.asNewWidget()
    }
    val terminalToolWindowManager = TerminalToolWindowManager.getInstance(project)
    // Reaching a real shell removes any earlier no-access placeholder from the tool window.
    findNoAccessTab(terminalToolWindowManager)?.closeAndHide()
    val widget = object : ShellTerminalWidget(project, settingsProvider, parent) {}
    // Application title changes are not tracked locally, because bindTerminalTitle fills the title
    // from the model instead.
    widget.terminalTitle.change { trackTerminalApplicationTitleChanges = false }
    widget.executeWithTtyConnector {
      // The cast relies on createTtyConnector producing a ThinClientTtyConnector for every process
      // of this runner.
      val connector = it as ThinClientTtyConnector
      bindTerminalTitle(widget.terminalTitle, connector.process.lifetime, connector.process.model.title)
      bindTerminalSize(connector, widget)
      bindTerminalScroll(connector, widget)
      connector.process.model.initialState.adviseNotNull(connector.process.lifetime) { state ->
        widget.setInitialState(state)
        // Clearing the property marks the state as applied; only a later non-null value restores
        // the screen again.
        connector.process.model.initialState.set(null)
      }

      val terminalUpperPanel = BorderLayoutPanel()
      // The upper panel sits above the terminal, and both the port forwarding panel (NORTH) and
      // the closed notice (SOUTH) go into it.
      widget.asNewWidget().addNotification(terminalUpperPanel, widget.asNewWidget())
      connector.process.model.portForwardingSession.viewNotNull(connector.process.lifetime) { lt, pfSession ->
        setupPortForwardingPanel(terminalUpperPanel, pfSession, lt)
      }
      connector.process.model.closed.whenTrue(connector.process.lifetime) { lt ->
        showTerminalClosedNotification(lt, terminalUpperPanel)
      }
    }
    return widget.asNewWidget()
  }

  override fun openSession(terminalWidget: TerminalWidget, startupOptions: ShellStartupOptions) {
    // trySend does not wait: once 100 requests are buffered, the send fails instead of blocking
    // the caller.
    openRequestChannel.trySend(OpenTerminalRequest(terminalWidget, startupOptions))
  }

  private fun setupPortForwardingPanel(
    terminalUpperPanel: BorderLayoutPanel,
    portForwardingSession: SessionPortForwarding,
    lifetime: Lifetime
  ) {
    terminalUpperPanel.add(ThinClientPortForwardingPanelWidget(project, lifetime, portForwardingSession), BorderLayout.NORTH)
  }

  private fun bindTerminalTitle(
    terminalTitle: TerminalTitle,
    lifetime: Lifetime,
    property: IProperty<RdTerminalTitle?>,
  ) {
    // A null title is skipped, so the widget keeps whatever title it last received.
    property.advise(lifetime) { title, _ ->
      if (title != null) {
        terminalTitle.change {
          userDefinedTitle = title.userDefinedTitle
          applicationTitle = title.applicationTitle
          defaultTitle = title.defaultTitle
        }
      }
    }
    terminalTitle.addTitleListener(object : TerminalTitleListener {
      override fun onTitleChanged(terminalTitleText: String) {
      }
    }, lifetime.createNestedDisposable("thin terminal"))
  }

  private fun bindTerminalSize(
    connector: ThinClientTtyConnector,
    widget: ShellTerminalWidget,
  ) {
    val model = connector.process.model
    // Only Remote events are handled, so sizes this client writes itself through
    // ThinClientTtyConnector.resize do not come back to resize the widget again.
    model.size.advise(connector.process.lifetime) { hostSize, source ->
      if (source == RdEventSource.Remote) {
        // The host has taken over sizing, so stop acting as the size controller
        connector.sizeController = false

        (widget.component as? JScrollPane)?.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS
        // Turning sizeController off first stops the resize below from being sent back to the
        // model as a new client size.
        updateLocalTerminalSize(widget, hostSize)
      }
    }
  }

  private fun updateLocalTerminalSize(
    widget: ShellTerminalWidget,
    hostSize: RdTerminalSize,
  ) {
    // A 0 by 0 size carries no dimensions and is ignored; a single zero or negative side falls
    // back to the current value, e.g. host 120x0 with a local height of 30 resizes to 120x30.
    if (hostSize.width == 0 && hostSize.height == 0) {
      return
    }
    val width = if (hostSize.width > 0) hostSize.width else widget.terminal.terminalWidth
    val height = if (hostSize.height > 0) hostSize.height else widget.terminal.terminalHeight
    widget.terminal.resize(
      TermSize(width, height),
      RequestOrigin.User,
    )
    // Invalidate and repaint make the panel lay out and draw at the new size right away.
    widget.terminalPanel.invalidate()
    widget.terminalPanel.repaint()
  }

  private fun bindTerminalScroll(
    connector: ThinClientTtyConnector,
    widget: ShellTerminalWidget,
  ) {
    val model = connector.process.model

    val lifetime = connector.process.lifetime
    val verticalScrollModel = widget.terminalPanel.verticalScrollModel
    // Host scroll positions move the local scrollbar, and local scrollbar changes are written to
    // the model through the listener below.
    model.scroll.advise(lifetime) { hostScroll, origin ->
      if (origin == RdEventSource.Remote) {
        verticalScrollModel.value = hostScroll
      }
    }
    val listener = ChangeListener { model.scroll.set(verticalScrollModel.value) }
    verticalScrollModel.addChangeListener(listener)
    // The listener is removed when the process lifetime ends, so the scroll model stops writing to
    // the model of a finished session.
    lifetime.onTermination {
      verticalScrollModel.removeChangeListener(listener)
    }
  }


  /**
   * Adds a warning strip to the given panel. The strip stays until the lifetime ends: the lifetime
   * from whenTrue ends when closed turns false or the process lifetime ends.
   */
  private fun showTerminalClosedNotification(lifetime: Lifetime, widget: JPanel) {
    val panel = EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
    panel.setText(PlatformFrontendSplitBundle.message("terminal.message.terminal.closed"))
    widget.add(panel, BorderLayout.SOUTH)
    lifetime.onTermination {
      widget.remove(panel)
      widget.revalidate()
    }
  }

  override fun createProcess(options: ShellStartupOptions): ThinClientTerminalProcess {
    return ThinClientTerminalProcess(project, options.workingDirectory, options.shellCommand)
  }

  override fun getCurrentWorkingDir(state: TerminalTabState?): String? =
    when {
      // A remote directory is returned unchanged; any other directory is resolved by the base
      // runner.
      ThinClientTerminalHost.isRemoteDirectory(state?.myWorkingDirectory) -> state?.myWorkingDirectory
      else -> super.getCurrentWorkingDir(state)
    }

  override fun createTtyConnector(process: ThinClientTerminalProcess): TtyConnector {
    return ThinClientTtyConnector(process)
  }

  private class ThinClientTtyConnector(val process: ThinClientTerminalProcess) : ProcessTtyConnector(process, Charsets.UTF_8) {
    @Volatile
    var sizeController = process.model.origin == RdTerminalSessionOrigin.Client

    override fun getName(): String {
      return PlatformFrontendSplitBundle.message("terminal.session.tab.name")
    }

    override fun isConnected(): Boolean {
      // Always reports connected, whatever the process state.
      return true
    }

    override fun resize(termSize: TermSize) {
      if (sizeController) {
        // Resize requests are only sent to the model while this client controls the size; after
        // the host takes over, they are dropped.
        process.model.size.set(RdTerminalSize(termSize.columns, termSize.rows))
      }
    }
  }

  /**
   * Pairs a widget with the options it was requested with, for whatever takes the request from
   * openRequestChannel.
   */
  internal data class OpenTerminalRequest(
    val widget: TerminalWidget,
    val shellStartupOptions: ShellStartupOptions,
  )
}
