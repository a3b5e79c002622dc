// Stand-in for the terminal emulator.
package com.jediterm.core.util

data class TermSize(val columns: Int, val rows: Int)
