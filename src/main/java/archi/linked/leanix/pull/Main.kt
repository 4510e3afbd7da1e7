/*
 * Runs App through CliRunner and exits with the status it returns.
 */
package archi.linked.leanix.pull

import archi.linked.converter.core.cli.CliRunner
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    exitProcess(CliRunner.run(App(), args))
}
