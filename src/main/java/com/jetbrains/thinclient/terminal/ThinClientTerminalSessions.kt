/*
 * Connects terminal tabs to sessions in the shared model. ThinClientTerminalProcess acts as a
 * local Process: bytes written to it fire the session's input signal, and output strings are piped
 * to its input stream. The closed flag or destroy ends that stream and completes the exit code.
 * observeTerminalSessions opens a tab for each session the host adds. It then loops, connecting
 * each widget from the runner's open requests to a new process. NoAccessTab is a placeholder
 * widget that only shows why a tab has no terminal.
 */
package com.jetbrains.thinclient.terminal

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.terminal.JBTerminalWidget
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdclient.client.*
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.services.ThinClientPermissionHost
import java.io.*
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.plugins.terminal.*

internal class ThinClientTerminalCoroutineScope {
  val coroutineScope = CoroutineScope()
}

internal object ThinClientTerminalHost {
  /**
   * True for any name starting with FollowHost, which covers FollowHostTab:<id> and
   * FollowHostPrivateTab; null gives false.
   */
  fun isRemoteDirectory(directory: String?) = directory?.startsWith("FollowHost") == true
}

class ThinClientTerminalProcess(project: Project, workingDirectory: String?, shellCommand: List<String>?) : Process() {
  private val protocolModel = getFrontendProjectSession(project).getProtocolModel()
  /**
   * A FollowHostTab:<id> directory reuses the host's id, so FollowHostTab:7 gives 7; other
   * directories take the next counter value.
   */
  private val id =
    if (ThinClientTerminalHost.isRemoteDirectory(workingDirectory)) workingDirectory!!.removePrefix("FollowHostTab:").toInt()
    else protocolModel.sessionIds.incrementAndGet()
  /**
   * A session the host already published is joined. Otherwise a new client-origin session is
   * built, to be published at the end of init.
   */
  val model = protocolModel.terminalSessions[id] ?: RdTerminalSession(RdTerminalSessionOrigin.Client, workingDirectory, shellCommand)
  val lifetime = Lifetime()
  private val exit = CompletableFuture<Int>()
  private val output = PipedOutputStream()
  private val input = PipedInputStream(output)

  init {
    // Each output string goes into the pipe that the terminal reads through getInputStream.
    model.output.advise(lifetime) { output.write(it.toByteArray()) }
    // Fires at once if the session is already closed.
    model.closed.whenTrue(lifetime) { end() }
    // Re-putting a joined session fires no event because the value is unchanged. A new entry fires
    // one, and the host starts its shell on it, so the handlers above have to be in place first.
    protocolModel.terminalSessions[id] = model
  }

  /**
   * Closing the writing end makes the reader see end of stream; the exit code is always 0.
   */
  private fun end() {
    output.close()
    exit.complete(0)
  }

  override fun getOutputStream() = object : OutputStream() {
    override fun write(b: Int) = write(byteArrayOf(b.toByte()))

    // Each write becomes one input event, decoded with the platform default charset.
    override fun write(b: ByteArray, off: Int, len: Int) = model.input.fire(String(b, off, len))
  }

  override fun getInputStream() = input

  override fun getErrorStream() = InputStream.nullInputStream()

  /**
   * Blocks until end has completed the future.
   */
  override fun waitFor() = exit.get()

  /**
   * Throws IllegalThreadStateException while the session is running, as Process.exitValue does.
   */
  override fun exitValue() = exit.getNow(null) ?: throw IllegalThreadStateException()

  /**
   * Drops the handlers first, then removes the session. Listeners of the map see the removal, and
   * the host destroys its shell on it. Closing the pipe last lets the reader finish.
   */
  override fun destroy() {
    lifetime.terminate()
    protocolModel.terminalSessions.remove(id)
    end()
  }
}

/**
 * Never returns, because the loop below waits for requests forever.
 */
internal suspend fun observeTerminalSessions(project: Project, runner: ThinClientTerminalRunner) {
  val projectSession = getFrontendProjectSession(project)
  projectSession.getProtocolModel().terminalSessions.advise(projectSession.lifetime) { event ->
    val session = event.newValueOpt
    if (session?.origin == RdTerminalSessionOrigin.Host) {
      // Private sessions get a placeholder name; others carry the key, so the new process joins
      // that same session id.
      val directory = if (session.isPrivate) "FollowHostPrivateTab" else "FollowHostTab:${event.key}"
      TerminalToolWindowManager.getInstance(project).createNewSession(runner, TerminalTabState(directory))
    }
  }
  while (true) {
    // Suspends until the runner sends an open request.
    val request = runner.openRequestChannel.receive()
    // Placeholder tabs get no process, so no session is created for them.
    if (JBTerminalWidget.asJediTermWidget(request.widget) is NoAccessTab) continue
    val process = runner.createProcess(request.shellStartupOptions)
    request.widget.connectToTty(runner.createTtyConnector(process))
  }
}

/**
 * A terminal widget that is never connected and only shows a message in its panel.
 */
internal class NoAccessTab(project: Project, settingsProvider: JBTerminalSystemSettingsProvider, parent: Disposable) :
  JBTerminalWidget(project, settingsProvider, parent) {
  /**
   * A private host tab wins. Otherwise any non-null level shows the read-only message and null
   * shows the no-access one; full access also lands in the read-only branch.
   */
  fun updateEmptyText(followHostPrivateTab: Boolean = false) {
    terminalPanel.text = PlatformFrontendSplitBundle.message(when {
      followHostPrivateTab -> "terminal.no.access.private"
      ThinClientPermissionHost.getInstance().hasReadAccessToTerminal() -> "terminal.no.access.read.only"
      else -> "terminal.no.access"
    })
  }
}

/**
 * Returns the first tab whose widget is a placeholder, or null if none is.
 */
internal fun findNoAccessTab(manager: TerminalToolWindowManager) =
  manager.containers.find { JBTerminalWidget.asJediTermWidget(it.terminalWidget) is NoAccessTab }
