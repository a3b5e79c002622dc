/*
 * Runs the client against an in-process RemoteHost and drives it with host console commands and
 * Swing actions. It then checks both the shared model and the widgets. JUnit builds a fresh
 * instance per test, so each test gets a new host and counter, and its first session id is 1.
 */
package com.jetbrains.thinclient.terminal

import com.intellij.openapi.Disposable
import com.intellij.terminal.JBTerminalWidget
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.RequestOrigin
import com.jetbrains.codeWithMe.model.RdTerminalSize
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.startClient
import javax.swing.*
import kotlinx.coroutines.*
import org.jetbrains.plugins.terminal.*
import org.jetbrains.plugins.terminal.block.reworked.session.rpc.TerminalPortForwardingId
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import remotehost.RemoteHost

class ThinClientTerminalTest {
  private val host = RemoteHost()
  private val sessions = host.protocolModel.terminalSessions
  private val project = startClient(host, "/")
  private val manager = TerminalToolWindowManager.getInstance(project)

  private fun last() = manager.terminalWidgets.last() as JBTerminalWidget

  private fun open() = manager.createNewSession(manager.runner).let { last() }

  /**
   * Polls every 10 ms for about 10 s at most, then asserts so that a timeout fails the test.
   */
  private fun waitFor(condition: () -> Boolean) {
    repeat(1000) { if (!condition()) Thread.sleep(10) }
    assertTrue(condition())
  }

  /**
   * Collects the component and all its descendants, depth first.
   */
  private fun all(c: JComponent): List<JComponent> = listOf(c) + c.components.filterIsInstance<JComponent>().flatMap(::all)

  /**
   * Texts of all labels inside the widget, such as notices and port lists.
   */
  private fun texts(widget: JBTerminalWidget) = all(widget.component).mapNotNull { (it as? JLabel)?.text }

  @Test
  fun `a tab runs a host shell, shows its title and ends it on close`() {
    val widget = open()
    // The first tab takes id 1 from the host's fresh counter.
    val session = sessions[1]!!
    widget.input.text = "echo $((6*7))"
    widget.input.postActionEvent()
    // The host shell expands 6*7, so 42 must appear in the output.
    waitFor { "42" in widget.terminalPanel.text }
    // The tab title is expected to follow the host's application title, the shell command joined
    // with spaces.
    assertEquals("/bin/sh", manager.tabs.getTitleAt(0))
    manager.containers[0].closeAndHide()
    // Closing the tab must end the host session, seen as its closed flag turning true.
    waitFor { session.closed.value }
  }

  @Test
  fun `a host tab is followed with its screen once, a private one is a placeholder`() {
    // Runs echo on the host and stores its output as the initial screen of a new host-origin
    // session.
    host.command("share echo screen")
    // The screen is expected in the followed tab once, with initialState cleared to null
    // afterward.
    assertEquals("screen\n" to null, last().terminalPanel.text to sessions[1]!!.initialState.value)
    host.command("share private")
    assertEquals("Private host terminal", (last() as NoAccessTab).terminalPanel.text)
  }

  @Test
  fun `without full access tabs are placeholders that follow permission changes`() {
    val requests = ArrayList<Any>()
    host.protocolModel.permissionRequests.advise(Lifetime()) { requests += it }
    val regular = open()
    // none matches no level name, so find returns null and access is removed.
    host.command("grant none")
    all(regular.component).filterIsInstance<JButton>().single { it.text == "Full access" }.doClick()
    // The click is expected to send one request with FULL_ACCESS and the place ToolwindowContent.
    assertEquals("[(FULL_ACCESS, ToolwindowContent)]", "$requests")
    val placeholder = open() as NoAccessTab
    // A tab opened without access is a placeholder and creates no session, so id 2 stays unused.
    assertEquals("No access to terminals" to null, placeholder.terminalPanel.text to sessions[2])
    host.command("grant read")
    // read matches READ_ONLY, and the placeholder text is expected to follow it.
    assertEquals("Read-only terminal access", placeholder.terminalPanel.text)
    // The regular tab's denial notice is expected to go once read access returns.
    assertFalse("Terminal access denied" in texts(regular))
    host.command("grant full")
    // Full access is expected to drop the placeholder while the regular tab and its session 1
    // remain.
    assertTrue(manager.terminalWidgets == listOf(regular) && sessions[1] != null)
  }

  @Test
  fun `size and scroll are kept in step with the host`() {
    val widget = open()
    val session = sessions[1]!!
    // Connecting resizes to the widget's default 80 by 24, which must reach the session.
    assertEquals(RdTerminalSize(80, 24), session.size.value)
    host.command("size 1 120 0")
    host.command("size 1 0 0")
    // A zero dimension from the host is expected to be ignored: 120 0 sets 120 columns and keeps
    // 24 rows, and 0 0 changes nothing.
    assertEquals(120 to 24, widget.terminal.terminalWidth to widget.terminal.terminalHeight)
    widget.terminal.resize(TermSize(90, 20), RequestOrigin.User)
    // The local resize to 90 by 20 is expected not to reach the session, which keeps the host's
    // last 0 by 0.
    assertEquals(RdTerminalSize(0, 0), session.size.value)
    // A hundred newlines give the panel room to scroll.
    val scroll = widget.terminalPanel.apply { text = "\n".repeat(100) }.verticalScrollModel
    host.command("scroll 1 40")
    assertEquals(40, scroll.value)
    scroll.value = 20
    assertEquals(20, session.scroll.value)
  }

  @Test
  fun `forwarded ports show until the shell ends, then the tab says closed`() {
    val panels = ArrayList<JComponent?>()
    // Each call asks the provider for a panel for session id 1 and collects the result when the
    // coroutine finishes.
    val create = { CoroutineScope().launch { panels += TerminalPortForwardingUiProviderImpl(project).createComponent(TerminalPortForwardingId(1), Disposable {}) } }
    // Made before any forwarding exists, this request must still end with a label.
    create()
    val widget = open()
    host.command("forward 1 8080")
    create()
    // Two provider panels plus the label inside the tab, all listing 8080.
    assertEquals(List(3) { "Forwarded ports: 8080" }, panels.map { (it as JLabel).text } + texts(widget))
    // exit ends the host shell, which clears the forwarding and sets closed.
    sessions[1]!!.input.fire("exit\n")
    waitFor { texts(widget) == listOf("Terminal closed") }
  }

  @Test
  fun `a remote directory is kept, others are resolved by the platform`() {
    // FollowHostTab:7 is no real directory but is kept as it is; a missing path falls back to the
    // project base path, here /.
    val directories = listOf("FollowHostTab:7", "/no/such/dir").map { manager.runner.getCurrentWorkingDir(TerminalTabState(it)) }
    assertEquals(listOf("FollowHostTab:7", "/"), directories)
  }
}
