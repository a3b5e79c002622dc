// Stand-in for kotlinx.coroutines: runs where started or resumed.
package kotlinx.coroutines

import kotlin.coroutines.*

class CoroutineScope

/**
 * Returns no Job and rethrows a failure to whoever resumes the coroutine; kotlinx launch returns a
 * Job and reports failures to the scope.
 */
fun CoroutineScope.launch(block: suspend CoroutineScope.() -> Unit) =
  block.startCoroutine(this, Continuation(EmptyCoroutineContext) { it.getOrThrow() })
