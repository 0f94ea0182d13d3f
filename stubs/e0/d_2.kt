// Stand-in for the window library's direct executor (obfuscated as e0.d_2 in the app's build),
// which no registry serves under this name.
package e0

import java.util.concurrent.Executor

/** Runs each command on the calling thread. */
class d_2 : Executor {
    override fun execute(command: Runnable) = command.run()
}
