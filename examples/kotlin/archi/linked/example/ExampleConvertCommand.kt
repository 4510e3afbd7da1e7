/*
 * The example converter's 'convert': reads each YAML input, cuts the run by the diagrams index and
 * --exclude-states, checks --model-id through ModelIdOption and identities against the lock beside
 * the index (with the --allow-*-change and --require-id switches the library's messages name), emits
 * every input into one RDF model through ExampleEmitter, verifies it and writes it as the --output spec says.
 */
package archi.linked.example

import archi.linked.converter.core.ArchitectureState
import archi.linked.converter.core.ConversionOptions
import archi.linked.converter.core.ConversionVerifier
import archi.linked.converter.core.DeclaredIdentity
import archi.linked.converter.core.DiagramSelection
import archi.linked.converter.core.DiagramsIndex
import archi.linked.converter.core.IdentityLock
import archi.linked.converter.core.LifecycleState
import archi.linked.converter.core.ModelIdOption
import archi.linked.converter.core.ModelMetadata
import archi.linked.converter.core.OutputFormat
import archi.linked.converter.core.OutputSpec
import archi.linked.converter.core.RdfIo
import archi.linked.converter.core.cli.BaseConvertCommand
import archi.linked.converter.core.cli.ProvenanceOptions
import java.io.File
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.yaml.snakeyaml.Yaml
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option

/**
 * Converts every selected YAML input into one shared RDF model, and writes that model only after
 * structural verification passes. run first resolves the output specs, the optional index
 * selection, the identity lock beside the index and the type mapping. Then, for each input, it
 * settles the model and view ids, reconciles them with the lock and hands a ConversionOptions to a
 * fresh ExampleEmitter, whose statements collect in one model. After the loop it reconciles the
 * withheld entries, writes the lock, verifies the model and writes it out. readIndex builds the
 * DiagramSelection that drives both the skip test and the per-file metadata.
 */
@Command(name = "convert", mixinStandardHelpOptions = true, description = ["Convert example YAML models to Linked.Archi RDF."])
class ExampleConvertCommand : BaseConvertCommand() {

    /**
     * These provenance options join the command's own, and resolve is called on them once for each
     * converted file.
     */
    @Mixin
    val provenance = ProvenanceOptions()

    /**
     * Reaches only the lock's reconcile calls, so when this run has no lock the switch changes
     * nothing.
     */
    @Option(names = ["--allow-identity-change"], description = ["Accept a model or view id that differs from the identity lock."])
    var allowIdentityChange: Boolean = false

    /**
     * Passed both to reconcile for each converted file and to reconcileWithheld for the entries
     * the index withholds.
     */
    @Option(names = ["--allow-state-change"], description = ["Accept a lifecycle-state transition the identity lock would refuse."])
    var allowStateChange: Boolean = false

    /**
     * Passed to DeclaredIdentity.modelId as requireDeclared; without it, a file that has no
     * declared id falls back to its file stem and a warning is printed.
     */
    @Option(names = ["--require-id"], description = ["Fail on a file with no declared model id instead of using its filename."])
    var requireId: Boolean = false

    override fun run() {
        deprecatedSelectionNotice()?.let(::warn)
        // The single output path is the only spec source here, and TRIG is handed to fromOptions
        // as the default format.
        val specs = OutputSpec.fromOptions(listOf(output.path), formatStr, OutputFormat.TRIG, ::warn)
        // With no index, selection stays null and every input file is converted; selectedStates()
        // decides which index entries count as selected.
        val selection = diagramsIndex?.let { readIndex(it, selectedStates()) }
        val lock = IdentityLock.beside(diagramsIndex)
        val typeMapping = loadTypeMapping()
        val model = LinkedHashModel()
        // The count is of the files that will actually be converted: all of them without an index,
        // only the selected ones with an index. For example, three inputs of which the index
        // selects two pass 2.
        val optionId = ModelIdOption.resolve(
            modelId, inputFiles.count { selection?.includes(it) ?: true }, selection != null, onWarn = ::warn,
        )

        for (file in inputFiles) {
            // A file outside the selection is skipped with a warning and does not fail the run.
            if (selection != null && !selection.includes(file)) {
                warn("'${file.name}' is not selected by the diagrams index; skipped.")
                continue
            }
            val metadata = selection?.metadataFor(file)
            // An id declared in the index wins over the --model-id value, and the file is passed
            // in for the fallback.
            val id = DeclaredIdentity.modelId(metadata?.modelId ?: optionId, file, requireId, onWarn = ::warn)
            // A blank or absent declared view id yields null here, so the file stem is used:
            // shop.yaml gives view id shop.
            val viewId = DeclaredIdentity.viewId(metadata?.viewId, file) ?: file.nameWithoutExtension
            // Lock entries are keyed by the normalized path, so ./d/a.yaml and d/a.yaml meet on
            // one key. A refused change throws IllegalArgumentException and stops the run.
            lock?.reconcile(
                DiagramsIndex.normalizePath(metadata?.fileName ?: file.name), id, viewId,
                metadata?.formerModelIds.orEmpty(), metadata?.formerViewIds.orEmpty(), metadata?.effectiveState,
                allowIdentityChange, allowStateChange,
            )
            val options = ConversionOptions(
                file, baseIri, id, nsCore, nsCoreVis, typeMapping,
                emitSkosLabels = emitSkosLabels,
                emitIdentifiers = emitIdentifiers,
                emitDirectRelTriples = emitDirectRelTriples,
                metadata = metadata,
                runProvenance = provenance.resolve(file, "example convert", indexFile = diagramsIndex),
            )
            // A new emitter is made for each file. The YAML root must be a mapping, or the cast
            // throws.
            model.addAll(ExampleEmitter().emit(options, viewId, Yaml().load(file.readText()) as Map<*, *>))
        }
        // Withheld entries are reconciled only when an index produced a selection, and each event
        // returned is printed as a warning.
        selection?.let { lock?.reconcileWithheld(it.withheld, allowStateChange)?.forEach(::warn) }
        lock?.write()

        val verification = ConversionVerifier.verify(model, nsCore, nsCoreVis)
        // On failure the run throws with every issue joined by "; ", and nothing is written.
        require(verification.passed) { "The converted model fails verification: ${verification.issues.joinToString("; ")}" }
        RdfIo.writeAll(model, specs, nsCore, nsCoreVis) { spec, count -> println("Wrote $count statements to $spec") }
    }

    /**
     * The index as IndexWriter writes it: one `model:` and its `views:`, each naming a `file`, an
     * `id`, a `status` and, optionally, an `architectureState` and `formerIds`.
     */
    private fun readIndex(index: File, states: Set<LifecycleState>): DiagramSelection {
        // Throws if the root, the model entry or the views entry does not have the expected shape.
        val root = Yaml().load(index.readText()) as Map<*, *>
        val model = root["model"] as Map<*, *>
        val entries = (root["views"] as List<*>).map { raw ->
            val view = raw as Map<*, *>
            val file = view["file"].toString()
            // The model-level id, description, title and former ids are copied into every view's
            // entry. A parse error in a state names the file and the index.
            ModelMetadata(
                modelId = model["id"].toString(),
                fileName = file,
                state = view["status"]?.let { LifecycleState.parse(it.toString()) { "'$file' in ${index.name}" } },
                architectureState = view["architectureState"]?.let { ArchitectureState.parse(it.toString()) { "'$file' in ${index.name}" } },
                viewId = view["id"]?.toString(),
                title = view["title"]?.toString(),
                description = model["description"]?.toString(),
                modelTitle = model["title"]?.toString(),
                formerModelIds = (model["formerIds"] as? List<*>).orEmpty().map { it.toString() },
                formerViewIds = (view["formerIds"] as? List<*>).orEmpty().map { it.toString() },
            )
        }
        // Entries whose effective state is among the run's states are selected; all the others are
        // withheld.
        val (selected, withheld) = entries.partition { it.effectiveState in states }
        // The root passed is diagramsRoot when it is set, otherwise the directory that holds the
        // index.
        return DiagramSelection(selected, withheld, diagramsRoot ?: index.absoluteFile.parentFile)
    }

    /**
     * Warnings go to stderr, which keeps stdout for the "Wrote" lines.
     */
    private fun warn(message: String) = System.err.println("[WARN] $message")
}
