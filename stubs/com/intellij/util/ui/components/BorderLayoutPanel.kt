// Stand-in for the IDE platform.
package com.intellij.util.ui.components

import java.awt.BorderLayout
import javax.swing.JPanel

open class BorderLayoutPanel : JPanel(BorderLayout())
