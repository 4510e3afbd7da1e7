/*
 * Declares the command-line options every converter shares, which picocli fills in before the
 * command's run method executes, plus helpers that subclasses call to turn those raw values into
 * an output format, a model id, a type mapping and a lifecycle-state selection. Subclasses should
 * call the helpers only from inside run: inputFiles and output are lateinit, so reading them
 * earlier throws UninitializedPropertyAccessException. Every helper reads the fields afresh on
 * each call and keeps no state of its own.
 */
package archi.linked.converter.core.cli

import archi.linked.converter.core.LifecycleState
import archi.linked.converter.core.OutputFormat
import archi.linked.converter.core.TypeMapping

import java.io.File

import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

/**
 * Common options shared by all conversion commands.
 */
abstract class BaseConvertCommand : Runnable {

    /**
     * The index range collects every positional argument. Arity 1..* makes picocli reject a run
     * that gives no input file, so the list is never empty once run starts.
     */
    @Parameters(index = "0..*", description = ["Input file(s) to convert."], arity = "1..*")
    lateinit var inputFiles: List<File>

    /**
     * Because it is required, picocli stops with a usage error before run when it is missing.
     * resolveFormat depends on it being set.
     */
    @Option(names = ["-o", "--output"], required = true, description = ["Output file path."])
    lateinit var output: File

    @Option(names = ["--base-iri"], description = ["Base IRI for minting resource IRIs."], defaultValue = "")
    var baseIri: String = ""

    /**
     * When null, resolveModelId derives a separate id for each input, so plant.archimate becomes
     * plant. When set, every input in the run shares this one id.
     */
    @Option(names = ["--model-id"], description = ["Model identifier for IRI minting. Derived from filename if omitted."])
    var modelId: String? = null

    /**
     * Kept as a raw string and only parsed in resolveFormat, so an unknown value fails when the
     * format is resolved, not while the arguments are parsed.
     */
    @Option(names = ["--format"], description = ["Output format: TRIG, TURTLE, JSONLD, RDFXML, NTRIPLES, NQUADS. Inferred from extension if omitted."])
    var formatStr: String? = null

    @Option(names = ["--ns-core"], description = ["Linked.Archi core namespace."], defaultValue = "https://meta.linked.archi/core#")
    var nsCore: String = "https://meta.linked.archi/core#"

    @Option(names = ["--ns-core-vis"], description = ["Linked.Archi core-vis namespace."], defaultValue = "https://meta.linked.archi/core-vis#")
    var nsCoreVis: String = "https://meta.linked.archi/core-vis#"

    @Option(names = ["--type-mapping"], description = ["YAML type-mapping file for domain type overrides."])
    var typeMappingFile: File? = null

    /**
     * Being negatable, this option accepts --no-emit-skos-labels, which sets it to false. The
     * fallback value makes the bare flag mean true.
     */
    @Option(names = ["--emit-skos-labels"], description = ["Emit skos:prefLabel for names."], defaultValue = "true", negatable = true, fallbackValue = "true")
    var emitSkosLabels: Boolean = true

    @Option(
        names = ["--emit-identifiers", "--emit-skos-notation"],
        description = [
            "Write the identifier a source gives a thing as dcterms:identifier, and the name composed for a thing it gives none as skos:notation." +
                " --emit-skos-notation, this option's name up to 1.3.0, is still accepted.",
        ],
        defaultValue = "true",
        negatable = true,
        fallbackValue = "true",
    )
    /**
     * Both option names bind to this single field, so whichever name is given sets the same value.
     */
    var emitIdentifiers: Boolean = true

    /**
     * Declared open so a subclass can override the property.
     */
    @Option(names = ["--emit-direct-rel-triples"], description = ["Emit {src} {pred} {tgt} shortcut triples (default). --no-emit-direct-rel-triples leaves them out."], defaultValue = "true", negatable = true, fallbackValue = "true")
    open var emitDirectRelTriples: Boolean = true

    @Option(names = ["--diagrams-root"], description = ["Root directory for resolving relative file paths in the diagrams index."])
    var diagramsRoot: File? = null

    @Option(names = ["--diagrams-index"], description = ["YAML index file mapping filenames to model IDs and publish status."])
    var diagramsIndex: File? = null

    @Option(
        names = ["--exclude-states"],
        description = [
            "Leave index entries in these lifecycle states out of the run. Every state is processed by default," +
                " so this is the only option that withholds one, and it cannot name all of them." +
                " Accepted: draft, in-review, publish, deprecated, archived.",
        ],
        split = ",",
    )
    /**
     * Values are split on commas and passed unchecked to LifecycleState.selection, which
     * interprets them. For example, --exclude-states draft,archived yields the list [draft,
     * archived].
     */
    var excludeStates: List<String> = emptyList()

    /**
     * Retained only so a run that still names it keeps working. Every state is processed when nothing is
     * excluded, so there is nothing left for it to add to and it does not appear in the usage text.
     */
    @Option(
        names = ["--include-states"],
        description = ["Deprecated and ignored: every state is processed by default."],
        hidden = true,
        split = ",",
    )
    /**
     * Its value is read only by deprecatedSelectionNotice, and only to decide whether a warning is
     * printed.
     */
    @Deprecated("Every state is processed by default, so there is nothing left to include.")
    var includeStates: List<String> = emptyList()

    /**
     * Kept parsing so a run that still names it gets a notice instead of an unknown-option error;
     * it plays no part in the selection.
     */
    @Option(
        names = ["--include-drafts"],
        description = ["Deprecated and ignored: drafts are processed by default."],
        hidden = true,
        defaultValue = "false",
    )
    @Deprecated("Every state is processed by default, so there is nothing left to include.")
    var includeDrafts: Boolean = false

    /**
     * Which lifecycle states this run processes. Every state by default; `--exclude-states` and nothing
     * else. Resolved in one place so every converter cuts the index the same way.
     */
    protected fun selectedStates(): Set<LifecycleState> =
        LifecycleState.selection(excludeStates)

    /** The warning to print when deprecated options were used, or `null` when nothing was named. */
    protected fun deprecatedSelectionNotice(): String? =
        LifecycleState.redundantSelectionNotice(includeStates, includeDrafts)

    /** Resolve the output format from the explicit option or the output file extension. */
    protected fun resolveFormat(): OutputFormat {
        // An explicit --format always takes priority over the file extension. A name that
        // fromString does not recognise makes error() throw IllegalStateException with the message
        // shown.
        formatStr?.let { return OutputFormat.fromString(it) ?: error("Unknown format: $it") }
        // If the extension of the output file name is not recognised either, fromFileName returns
        // null and the format falls back to TRIG.
        return OutputFormat.fromFileName(output.name) ?: OutputFormat.TRIG
    }

    /** Resolve the model identifier, deriving it from the input file name if not set. */
    protected fun resolveModelId(inputFile: File): String =
        modelId ?: inputFile.nameWithoutExtension

    /** Load a `TypeMapping` if `--type-mapping` was supplied, else return an empty mapping. */
    protected fun loadTypeMapping(): TypeMapping =
        TypeMapping.loadOrEmpty(typeMappingFile)
}
