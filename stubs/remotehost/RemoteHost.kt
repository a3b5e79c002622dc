// Stand-in for the remote IDE host: serves the protocol model, runs a shell per session.
package remotehost

import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsRequestLevel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.File
import java.io.InputStream
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

class RemoteHost {
  val protocolModel = ProtocolModel()
  private val sessions = protocolModel.terminalSessions

  init {
    protocolModel.permissionLevel.set(PermissionsRequestLevel.FULL_ACCESS, true)
    protocolModel.permissionRequests.advise(Lifetime()) { println("Permission request: $it") }
    sessions.advise(Lifetime()) { event -> event.newValueOpt?.let { run(event.key, it) } }
  }

  private fun run(id: Int, session: RdTerminalSession) {
    val command = session.shellCommand ?: listOf("/bin/sh")
    val shell = ProcessBuilder(command).directory(session.workingDirectory?.let(::File)?.takeIf { it.isDirectory })
      .redirectErrorStream(true).start()
    println("Session $id")
    val lifetime = Lifetime()
    sessions.advise(lifetime) { if (it.key == id && it.newValueOpt == null) shell.destroy() }
    session.title.set(RdTerminalTitle(null, command.joinToString(" "), null), true)
    session.input.advise(lifetime) {
      shell.outputStream.write(it.toByteArray())
      shell.outputStream.flush()
    }
    thread(isDaemon = true) {
      shell.inputStream.bufferedReader().forEachLine { session.output.fire(it + "\n") }
      lifetime.terminate()
      session.portForwardingSession.set(null, true)
      protocolModel.reworkedTerminalModel.portForwardingSessions.remove(id)
      session.closed.set(true, true)
    }
  }

  fun console(input: InputStream) = input.bufferedReader().forEachLine { SwingUtilities.invokeLater { command(it) } }

  fun command(line: String) {
    val args = line.trim().split(Regex(" +"))
    val session by lazy { sessions[args[1].toInt()]!! }
    when (args[0]) {
      "grant" -> protocolModel.permissionLevel.set(PermissionsRequestLevel.values().find { it.name.startsWith(args[1].uppercase()) }, true)
      "share" -> {
        val command = line.substringAfter("share").trim().removePrefix("private")
        val shared = RdTerminalSession(RdTerminalSessionOrigin.Host, null, null, args.getOrNull(1) == "private")
        if (command.isNotBlank()) shared.initialState.set(ProcessBuilder("/bin/sh", "-c", command).start().inputStream.reader().readText(), true)
        sessions[protocolModel.sessionIds.incrementAndGet()] = shared
      }
      "forward" -> {
        val forwarding = session.portForwardingSession.value ?: SessionPortForwarding().also {
          session.portForwardingSession.set(it, true)
          protocolModel.reworkedTerminalModel.portForwardingSessions[args[1].toInt()] = it
        }
        forwarding.forwardedPorts.set(forwarding.forwardedPorts.value + args[2].toInt(), true)
      }
      "size" -> session.size.set(RdTerminalSize(args[2].toInt(), args[3].toInt()), true)
      "scroll" -> session.scroll.set(args[2].toInt(), true)
    }
  }
}
