/*
 * Runs a picocli command and returns its exit code. A custom exception handler prints a user error
 * as a single [ERROR] line on the command's error stream and exits with 2, while any other
 * exception is passed on to the caller.
 */
package archi.linked.converter.core.cli

import picocli.CommandLine

/**
 * Distinguishes a user mistake, which earns exit code 2 and one message, from a
 * programming error, which is rethrown.
 *
 * An [IllegalArgumentException] that carries a message counts as a user error.
 */
object CliRunner {

    /** Whether [ex] is a mistake the person can correct rather than evidence of a defect. */
    fun isUserError(ex: Throwable): Boolean =
        ex is IllegalArgumentException && ex.message != null

    fun run(command: Any, args: Array<String>): Int =
        CommandLine(command)
            .setExecutionExceptionHandler { ex, cmd, _ ->
                if (isUserError(ex)) {
                    cmd.err.println("[ERROR] ${ex.message}")
                    // This value becomes the exit code that execute returns and that run hands
                    // back to its caller.
                    2
                } else {
                    // An exception thrown from the handler propagates out of execute, so the
                    // caller sees the original exception rather than picocli's default error
                    // report.
                    throw ex
                }
            }
            .execute(*args)
}
