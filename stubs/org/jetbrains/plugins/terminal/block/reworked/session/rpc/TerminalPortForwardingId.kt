// Stand-in for the terminal plug-in.
package org.jetbrains.plugins.terminal.block.reworked.session.rpc

data class TerminalPortForwardingId(val id: Int)
