/*
 * A label that lists a session's forwarded ports and takes itself out of its parent when the
 * lifetime ends.
 */
package com.jetbrains.thinclient.portForwarding

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import javax.swing.JLabel

class ThinClientPortForwardingPanelWidget(project: Project, lifetime: Lifetime, session: SessionPortForwarding) : JLabel() {
  init {
    // Advising a property also runs the handler at once with the current list, so the text is set
    // on creation and again on each change.
    session.forwardedPorts.advise(lifetime) { text = PlatformFrontendSplitBundle.message("port.forwarding.ports", it.joinToString()) }
    lifetime.onTermination {
      parent?.run {
        remove(this@ThinClientPortForwardingPanelWidget)
        // Lets the parent lay out again without the label.
        revalidate()
      }
    }
  }
}
