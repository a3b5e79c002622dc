/*
 * Supplies the port-forwarding panel shown for a terminal. It first looks up the forwarding
 * session by id in the protocol model's session map, and if none is there yet it suspends until an
 * entry with that id arrives. The session is wrapped in a panel widget whose lifetime ends with
 * the caller's disposable. If no session is obtained, it logs a warning and returns null.
 */
package com.jetbrains.thinclient.terminal

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.codeWithMe.model.reworkedTerminalModel
import com.jetbrains.rd.util.threading.coroutines.nextValue
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.getProtocolModel
import com.jetbrains.thinclient.portForwarding.ThinClientPortForwardingPanelWidget
import javax.swing.JComponent
import org.jetbrains.plugins.terminal.block.reworked.TerminalPortForwardingUiProvider
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalPortForwardingId

class TerminalPortForwardingUiProviderImpl(private val project: Project) : TerminalPortForwardingUiProvider {
  override suspend fun createComponent(id: TerminalPortForwardingId, disposable: Disposable): JComponent? {
    // The widget is bound to this lifetime, so disposing the given disposable also ends the
    // widget's lifetime.
    val lifetimeDef = disposable.createLifetime()
    val terminalSessionModel = getFrontendProjectSession(project).getProtocolModel().reworkedTerminalModel

    val portForwardingSession =
      terminalSessionModel.portForwardingSessions[id.id]
      // Otherwise wait for the session with this id to appear in the map.
      ?: terminalSessionModel.portForwardingSessions.nextValue { it.key == id.id }.newValueOpt

    // The awaited change may still carry no value, and that case falls through to the warning
    // below.
    if (portForwardingSession != null) {
      return ThinClientPortForwardingPanelWidget(project, lifetimeDef, portForwardingSession)
    }

    Logger.getInstance(TerminalPortForwardingUiProviderImpl::class.java)
      .warn("Failed to find port forwarding session for id: $id")
    return null
  }
}
