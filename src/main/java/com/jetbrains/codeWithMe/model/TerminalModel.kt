/*
 * Holds the reactive state that client and host share for terminals. Sessions live in
 * terminalSessions under integer ids. Keystrokes and output travel on string signals. Title, size,
 * scroll, initial screen, port forwarding and the closed flag are properties that fire only when
 * their value changes. Access is a nullable permission level, and requests for more access go out
 * on a signal.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsRequestLevel
import com.jetbrains.rd.util.reactive.*
import java.util.concurrent.atomic.AtomicInteger

enum class RdTerminalSessionOrigin { Client, Host }

data class RdTerminalSize(val width: Int, val height: Int)

data class RdTerminalTitle(val userDefinedTitle: String?, val applicationTitle: String?, val defaultTitle: String?)

class SessionPortForwarding {
  val forwardedPorts = Property(emptyList<Int>())
}

class RdTerminalSession(
  val origin: RdTerminalSessionOrigin,
  val workingDirectory: String?,
  val shellCommand: List<String>?,
  val isPrivate: Boolean = false,
) {
  val input = Signal<String>()
  val output = Signal<String>()
  val title = Property<RdTerminalTitle?>(null)
  val size = Property(RdTerminalSize(0, 0))
  val scroll = Property(0)
  /**
   * Screen text of a shared host session, present when the session is first published.
   */
  val initialState = Property<String?>(null)
  val portForwardingSession = Property<SessionPortForwarding?>(null)
  /**
   * The host sets this to true once its shell ends, and the client process then ends its output
   * stream.
   */
  val closed = Property(false)
}

class ReworkedTerminalModel {
  val portForwardingSessions = ViewableMap<Int, SessionPortForwarding>()
}

class ProtocolModel {
  /**
   * Shared id counter; callers use incrementAndGet, so a fresh model hands out 1 first.
   */
  val sessionIds = AtomicInteger()
  val terminalSessions = ViewableMap<Int, RdTerminalSession>()
  val permissionLevel = Property<PermissionsRequestLevel?>(null)
  val permissionRequests = Signal<Pair<PermissionsRequestLevel, String>>()
  internal val reworkedTerminal = ReworkedTerminalModel()
}

val ProtocolModel.reworkedTerminalModel get() = reworkedTerminal
