/*
 * Declares the picocli root command 'leanix-pull', which has no logic of its own. It groups six
 * subcommands, takes its version text from ManifestVersionProvider, and gets picocli's standard
 * help and version options.
 */
package archi.linked.leanix.pull

import archi.linked.converter.core.cli.ManifestVersionProvider
import picocli.CommandLine.Command

@Command(
    name = "leanix-pull",
    subcommands = [IntrospectCommand::class, PullCommand::class, PullDiagramsCommand::class, PrintQueryCommand::class, WriteIndexCommand::class, IngestWebhookCommand::class],
    versionProvider = ManifestVersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Pulls LeanIX fact sheets over the GraphQL API into a canonical export, " +
        "for leanix2linkedarchi to convert. 'pull-diagrams' does the same for diagrams, which " +
        "come from the REST API and become arch:View resources."],
)
class App
