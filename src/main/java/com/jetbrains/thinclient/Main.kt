/*
 * Starts the thin client against a remote host. It builds the project, stores an app session
 * holding the host's protocol model, registers the project session, subscribes the terminal
 * permission listener and installs the thin-client runner. main then shows the terminal manager in
 * a window and opens a first tab on the Swing thread. It reads host commands from standard input
 * on the main thread.
 */
package com.jetbrains.thinclient

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ProtocolModel
import com.jetbrains.rdclient.client.FrontendProjectSession
import com.jetbrains.thinclient.services.ThinClientPermissionHost
import com.jetbrains.thinclient.terminal.*
import javax.swing.*
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import remotehost.RemoteHost

class FrontendAppSession(val protocolModel: ProtocolModel) {
  val projectSessions = ArrayList<FrontendProjectSession>()
}

/**
 * Reading it before startClient has run throws UninitializedPropertyAccessException.
 */
private lateinit var appSession: FrontendAppSession

fun getFrontendAppSession() = appSession

fun startClient(host: RemoteHost, basePath: String?): Project {
  val project = Project(basePath)
  // Must be set before the listener and runner below, which reach the model through
  // getFrontendAppSession.
  appSession = FrontendAppSession(host.protocolModel)
  appSession.projectSessions += FrontendProjectSession(project)
  ThinClientPermissionHost.getInstance().addListener(ThinClientTerminalPermissionsListener())
  TerminalToolWindowManager.getInstance(project).runner = ThinClientTerminalRunner(project)
  return project
}

fun main() {
  val host = RemoteHost()
  val manager = TerminalToolWindowManager.getInstance(startClient(host, System.getProperty("user.dir")))
  SwingUtilities.invokeLater {
    JFrame("Terminal").run {
      defaultCloseOperation = JFrame.EXIT_ON_CLOSE
      contentPane = manager.component
      setSize(900, 600)
      isVisible = true
    }
    manager.createNewSession(manager.runner)
  }
  // Blocks main until standard input ends.
  host.console(System.`in`)
}
