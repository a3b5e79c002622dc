// Stand-in for the terminal emulator.
package com.jediterm.terminal

import com.jediterm.core.util.TermSize
import java.nio.charset.Charset

enum class RequestOrigin { User }

interface TtyConnector {
  fun getName(): String
  fun isConnected(): Boolean
  fun resize(termSize: TermSize)
  fun read(buf: CharArray, offset: Int, length: Int): Int
  fun write(string: String)
  fun close()
}

abstract class ProcessTtyConnector(private val myProcess: Process, private val charset: Charset) : TtyConnector {
  private val reader = myProcess.inputStream.reader(charset)

  override fun read(buf: CharArray, offset: Int, length: Int) = reader.read(buf, offset, length)

  override fun write(string: String) = myProcess.outputStream.run {
    write(string.toByteArray(charset))
    flush()
  }

  override fun close() = myProcess.destroy()
}
