// Stand-in for the terminal plug-in.
package org.jetbrains.plugins.terminal.block.reworked

import com.intellij.openapi.Disposable
import javax.swing.JComponent
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalPortForwardingId

interface TerminalPortForwardingUiProvider {
  suspend fun createComponent(id: TerminalPortForwardingId, disposable: Disposable): JComponent?
}
