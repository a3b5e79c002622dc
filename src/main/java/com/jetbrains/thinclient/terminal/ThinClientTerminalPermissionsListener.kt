/*
 * Reacts to permission changes by updating terminal tabs in every open project session.
 * Placeholder tabs shown for missing access are closed once full access is granted; otherwise
 * their empty text is refreshed. When read access is missing, each regular tab gets a warning
 * banner offering to request full access. All banners of one project share one nested lifetime
 * stored on the project session, which guards against duplicate banners. Terminating that lifetime
 * removes every banner at once, and this happens when read access returns.
 */
package com.jetbrains.thinclient.terminal

import com.intellij.cwm.frontend.CodeWithMeFrontendBundle
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.lifetime
import com.intellij.terminal.JBTerminalWidget
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsRequestLevel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.thinclient.getFrontendAppSession
import com.jetbrains.thinclient.services.FrontendPermissionListener
import com.jetbrains.thinclient.services.ThinClientPermissionHost
import com.jetbrains.thinclient.services.ThinClientPermissionInteractionManager
import java.awt.BorderLayout
import javax.swing.JPanel
import org.jetbrains.plugins.terminal.TerminalToolWindowManager

internal class ThinClientTerminalPermissionsListener: FrontendPermissionListener {
  override fun permissionsChanged() {
    for (projectSession in getFrontendAppSession().projectSessions) {
      val toolWindowManager = TerminalToolWindowManager.getInstance(projectSession.project)

      findNoAccessTab(toolWindowManager)?.let {
        if (ThinClientPermissionHost.getInstance().hasFullAccessToTerminal()) {
          findNoAccessTab(toolWindowManager)?.closeAndHide()
        }
        else {
          val widget = JBTerminalWidget.asJediTermWidget(it.terminalWidget)
          if (widget is NoAccessTab) {
            widget.updateEmptyText()
          }
        }
      }

      if (!ThinClientPermissionHost.getInstance().hasReadAccessToTerminal()) {
        // if we have an existing notification, we don't have to show new one
        if (projectSession.disabledNotificationLt?.isAlive == true) {
          continue
        }

        val tabs = toolWindowManager.terminalWidgets
        // Placeholder tabs are skipped, so only real terminals get the banner.
        val regularTabs = tabs.filter {(JBTerminalWidget.asJediTermWidget(it) !is NoAccessTab)}
        if (regularTabs.isNotEmpty()) {
          // Nesting under the project session's lifetime removes the banners when that session
          // ends as well. The disposable derived from it releases the notification panels added to
          // the tabs.
          val lt = projectSession.lifetime.createNested()
          val disposable = lt.createNestedDisposable()
          // Any previous banner lifetime is ended before the new one is stored, so only one set of
          // banners is tracked per project.
          projectSession.disabledNotificationLt?.terminate()

          projectSession.disabledNotificationLt = lt
          for (tab in regularTabs) {
            val terminalUpperPanel = BorderLayoutPanel()
            tab.addNotification(terminalUpperPanel, disposable)
            showTerminalDisabledNotification(lt, terminalUpperPanel)
          }
        }
      }
      else if (ThinClientPermissionHost.getInstance().hasReadAccessToTerminal()) {
        // Once read access returns, ending the stored lifetime removes every banner of this
        // project.
        projectSession.disabledNotificationLt?.terminate()
      }
    }
  }

  /**
   * Builds one warning banner with an action label that requests full access. The banner is placed
   * at the bottom of the tab's upper panel and removed when the lifetime ends.
   */
  private fun showTerminalDisabledNotification(lt: Lifetime, widget: JPanel) {
    val notification = MyDisabledNotification()

    notification.setText(CodeWithMeFrontendBundle.message("terminal.message.access.denied.label"))
    notification.createActionLabel(CodeWithMeFrontendBundle.message("presentation.permissions.full.access.tooltip")) {
      ThinClientPermissionInteractionManager.askForPermissions(PermissionsRequestLevel.FULL_ACCESS, "ToolwindowContent")
    }

    widget.add(notification, BorderLayout.SOUTH)

    lt.onTermination {
      // After the banner is removed, revalidate lets the panel's layout shrink back.
      widget.remove(notification)
      widget.revalidate()
    }
  }

  /**
   * Exists only to give the banner the theme's warning background color.
   */
  class MyDisabledNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
