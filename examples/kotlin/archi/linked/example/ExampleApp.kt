/*
 * The example converter's root command: a picocli group of 'convert' and 'validate' run through
 * CliRunner, the way each Linked.Archi converter joins the core library's base commands.
 */
package archi.linked.example

import archi.linked.converter.core.cli.CliRunner
import archi.linked.converter.core.cli.ManifestVersionProvider
import kotlin.system.exitProcess
import picocli.CommandLine.Command

@Command(
    name = "example",
    subcommands = [ExampleConvertCommand::class, ExampleValidateCommand::class],
    versionProvider = ManifestVersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Converts the small YAML models under examples/data to Linked.Archi RDF and validates the result."],
)
class ExampleApp

fun main(args: Array<String>) {
    exitProcess(CliRunner.run(ExampleApp(), args))
}
