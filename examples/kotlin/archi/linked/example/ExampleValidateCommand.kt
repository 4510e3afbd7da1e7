/*
 * The example converter's 'validate': the shared SHACL command with the core shapes and the core
 * ontology as its published defaults.
 */
package archi.linked.example

import archi.linked.converter.core.cli.BaseValidateCommand
import archi.linked.converter.core.validation.PublishedAssets
import picocli.CommandLine.Command

@Command(name = "validate", mixinStandardHelpOptions = true, description = ["Validate converted RDF against the Linked.Archi core shapes."])
class ExampleValidateCommand : BaseValidateCommand() {

    override fun getConverterId(): String = "example"

    override fun defaultShapeAssets(): List<PublishedAssets.Asset> = listOf(PublishedAssets.CORE_SHAPES)

    override fun defaultOntologyAssets(): List<PublishedAssets.Asset> = listOf(PublishedAssets.CORE_ONTOLOGY)
}
