/*
 * Implements a picocli SHACL validation command whose converter-specific defaults (converter id,
 * shapes, ontologies, aliases) come from subclasses. Picocli fills the option fields, then call()
 * either lists published assets or resolves input, shapes and ontologies through one AssetStore,
 * turns --without-shape tokens into IRIs, runs ShaclValidator.validate, logs coverage and maps the
 * outcome to an exit code. resolveSource and resolveWithoutShapes convert user tokens into
 * RdfInputs and IRIs. Any exception raised along the way is turned into exit code 2.
 */
package archi.linked.converter.core.cli

import archi.linked.converter.core.validation.AssetStore
import archi.linked.converter.core.validation.PublishedAssets
import archi.linked.converter.core.validation.PublishedAssets.Asset
import archi.linked.converter.core.validation.RdfInput
import archi.linked.converter.core.validation.RdfResources
import archi.linked.converter.core.validation.ShaclValidator
import archi.linked.converter.core.validation.ShapeCoverage
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.SHACL
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable

/**
 * Shared SHACL `validate` command. Subclasses supply the converter id and the default
 * shapes, ontologies and shape aliases; the options and the validation run live here.
 */
abstract class BaseValidateCommand : Callable<Int> {

    /**
     * Created from the runtime class, so log records name the concrete subclass rather than this
     * base class.
     */
    protected val log: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Nullable because --list-assets runs without it; call() enforces presence only on the
     * validation path.
     */
    @Option(names = ["-i", "--input"], description = ["Input RDF file to validate (required unless --list-assets)."])
    var input: File? = null

    @Option(
        names = ["-s", "--shapes"],
        description = [
            "Shape source: a published asset name, or a path to a local shapes file. Repeatable.",
            "Overrides this converter's default shape set, so any subset can be selected.",
            "Use --list-assets to see the published names."
        ]
    )
    /**
     * Empty selects defaultShapeAssets(); non-empty values go through expandShapeAliases and then
     * resolveSource.
     */
    var shapes: List<String> = emptyList()

    @Option(
        names = ["-o", "--ontology"],
        description = [
            "Ontology source used for reasoning: published asset name or local file. Repeatable.",
            "Overrides this converter's default ontologies."
        ]
    )
    /**
     * Empty selects defaultOntologyAssets(); either way the extra ontologies are appended
     * afterwards.
     */
    var ontologies: List<String> = emptyList()

    @Option(names = ["-e", "--extra-ontology"], description = ["Additional ontology to load on top of the defaults. Repeatable."])
    var extraOntologies: List<String> = emptyList()

    /**
     * Parsed by RdfResources.formatFromString; an unknown name raises an error and ends the run
     * with exit code 2.
     */
    @Option(names = ["--data-format"], description = ["Override input RDF format (TURTLE, TRIG, JSONLD, RDFXML, NTRIPLES, NQUADS)."])
    var dataFormat: String? = null

    /**
     * When set, a report file is written even for conforming data; when null, the report goes to
     * stdout only on failure.
     */
    @Option(names = ["-r", "--report"], description = ["Write the SHACL report to this file instead of stdout."])
    var reportFile: File? = null

    @Option(
        names = ["--asset-dir", "--cache-dir"],
        description = [
            "Parent directory for fetched ontologies/shapes.",
            "Default: <java.io.tmpdir>/linked-archi-assets",
            "A per-converter subdirectory is always appended, so converters never share files."
        ]
    )
    /**
     * Null falls back to DEFAULT_ASSET_ROOT; the converter id is passed alongside it to
     * AssetStore.
     */
    var assetDir: File? = null

    /**
     * Passed inverted to AssetStore as its keep flag.
     */
    @Option(names = ["--no-store"], description = ["Delete fetched documents when the run finishes instead of keeping them for reuse."])
    var noStore: Boolean = false

    @Option(
        names = ["--offline", "--no-download"],
        description = [
            "Never fetch over the network; every required document must already be present",
            "in the asset directory. Fails with the expected path when one is missing."
        ]
    )
    var offline: Boolean = false

    /**
     * Passed inverted to ShaclValidator.validate as the reasoning flag.
     */
    @Option(names = ["--no-rdfs-reasoning"], description = ["Disable rdfs:subClassOf reasoning during validation."])
    var noRdfsReasoning: Boolean = false

    @Option(
        names = ["--without-shape"],
        description = [
            "Do not enforce a specific shape. Accepts a full shape IRI, or a short alias where",
            "this converter defines one. Repeatable. Pass an unknown value to list the aliases.",
            "Use this when a rule does not apply to the model at hand; the rest stay enforced."
        ]
    )
    /**
     * Empty falls back to defaultWithoutShapes().
     */
    var withoutShapes: List<String> = emptyList()

    /**
     * Shape IRIs or aliases disabled when `--without-shape` is not given. An explicit
     * `--without-shape` replaces this list rather than adding to it.
     */
    protected open fun defaultWithoutShapes(): List<String> = emptyList()

    /**
     * Checked before anything else in call(), so it needs no --input.
     */
    @Option(names = ["--list-assets"], description = ["List the published ontologies/shapes and exit."])
    var listAssets: Boolean = false

    /** Identifier of the converter; names its subdirectory in the asset directory. */
    protected abstract fun getConverterId(): String

    /** Shapes chosen when `-s` is omitted. */
    protected abstract fun defaultShapeAssets(): List<Asset>

    /** Ontology used for reasoning when `-o` is omitted. */
    protected open fun defaultOntologyAssets(): List<Asset> = emptyList()

    /**
     * Short names accepted by `--without-shape`, each expanding to one or more shape IRIs.
     * Full IRIs are always accepted as well.
     */
    protected open fun shapeAliases(): Map<String, List<String>> = emptyMap()

    /** Dual of [shapeAliases]: lets `-s` name several shapes by one token. Defaults to identity. */
    protected open fun expandShapeAliases(tokens: List<String>): List<String> = tokens

    /**
     * Exit codes: 0 for conforming or listing, 1 for violations, 2 for any exception, including
     * missing input or bad tokens.
     */
    final override fun call(): Int {
        if (listAssets) {
            printAssets()
            return 0
        }

        try {
            // The local shadows the nullable property, so the code below sees a non-null File; a
            // missing value throws and is caught below.
            val input = requireNotNull(input) { "Missing required option: --input" }

            // Also rejects directories, since isFile must hold.
            require(input.exists() && input.isFile) {
                "Input file does not exist: ${input.absolutePath}"
            }

            // Built before any resolution because default assets, published names and URLs are all
            // resolved through it.
            val store = AssetStore(assetDir ?: DEFAULT_ASSET_ROOT, getConverterId(), offline, !noStore)

            val format = dataFormat?.let {
                RdfResources.formatFromString(it) ?: error("Unknown --data-format: $it")
            }
            val data: RdfInput = RdfResources.fromFile(input, format)

            // `-s` replaces the default selection rather than appending to it.
            val shapeInputs: List<RdfInput> = if (shapes.isEmpty()) {
                // Defaults are resolved directly and skip expandShapeAliases, which applies only
                // to explicit -s tokens.
                defaultShapeAssets().map(store::resolve)
            } else {
                expandShapeAliases(shapes).map { resolveSource(it, store) }
            }
            // Empty can still occur when a subclass supplies no defaults or alias expansion yields
            // nothing.
            require(shapeInputs.isNotEmpty()) { "No SHACL shapes selected. Pass --shapes, or see --list-assets." }

            // For example, `-o a -e b` gives [a, b], while `-e b` alone gives the default
            // ontologies followed by b.
            val ontologyInputs: List<RdfInput> =
                (if (ontologies.isEmpty()) defaultOntologyAssets().map(store::resolve)
                else ontologies.map { resolveSource(it, store) }) + extraOntologies.map { resolveSource(it, store) }

            // Runs after shapes and ontologies are resolved, so an unknown token fails only after
            // those assets have been obtained.
            val disabled = resolveWithoutShapes()
            if (disabled.isNotEmpty()) {
                // Only local names are logged, so two disabled shapes from different namespaces
                // can look alike.
                log.info("Not enforcing {} shape(s): {}", disabled.size, disabled.joinToString(", ") { it.localName })
            }

            log.info("Assets directory: {}{}", store.directory.absolutePath, if (noStore) " (discarded on exit)" else "")
            log.info(
                "Validating {} against {} shape source(s): {}",
                input.name, shapeInputs.size, shapeInputs.joinToString(", ") { it.label }
            )

            val outcome = ShaclValidator.validate(data, shapeInputs, ontologyInputs, !noRdfsReasoning, disabled)

            reportCoverage(outcome.coverage)

            reportFile?.let { out ->
                val report = outcome.report ?: LinkedHashModel().apply {
                    val n = VF.createBNode()
                    add(n, RDF.TYPE, SHACL.VALIDATION_REPORT)
                    add(n, SHACL.CONFORMS, VF.createLiteral(outcome.conforms))
                }
                // parentFile is null for a bare file name, hence the safe call; mkdirs creates any
                // missing directories.
                out.parentFile?.mkdirs()
                out.outputStream().use { RdfResources.writeReport(report, it) }
            }

            return if (outcome.conforms) {
                // With zero matching target classes no constraint was checked, so a
                // conforming result is flagged rather than reported as a pass.
                if (outcome.coverage.vacuous) {
                    log.warn("Validation reported no violations, but the result is VACUOUS (see coverage above).")
                } else {
                    log.info("Validation passed — data conforms to shapes.")
                }
                0
            } else {
                // The failing branch relies on the validator supplying a report; a null here
                // throws and ends in exit code 2.
                val report = outcome.report!!
                val rf = reportFile
                if (rf != null) {
                    log.warn("Validation failed — report written to {}", rf.absolutePath)
                } else {
                    log.warn("Validation failed — SHACL report follows:")
                    // Printed only when no report file was given, because otherwise the report was
                    // already written above.
                    RdfResources.writeReport(report, System.out)
                }
                1
            }
        } catch (ex: Exception) {
            // The message is both logged with the stack trace and printed plainly to stderr.
            log.error("Validation error: {}", ex.message, ex)
            System.err.println("Validation error: ${ex.message}")
            return 2
        }
    }

    /**
     * Accepts a published-asset name, a URL, or a file path.
     */
    private fun resolveSource(token: String, store: AssetStore): RdfInput {
        // Published names are tried first, so a local file that shares a published name is never
        // read; URLs come next and local paths last.
        PublishedAssets.byName(token)?.let { return store.resolve(it) }
        if (token.startsWith("http://") || token.startsWith("https://")) return store.resolve(token)

        val file = File(token)
        // The error lists all published names to help correct a typo.
        require(file.exists()) {
            "'$token' is neither a published asset name, a URL, nor an existing file. " +
            "Known asset names: ${PublishedAssets.names().joinToString(", ")}"
        }
        return RdfResources.fromFile(file)
    }

    /**
     * Turns `--without-shape` values (aliases or full IRIs) into the shape IRIs to disable.
     */
    private fun resolveWithoutShapes(): Set<IRI> {
        // An explicit request replaces the default rather than joining it.
        val tokens = if (withoutShapes.isEmpty()) defaultWithoutShapes() else withoutShapes
        // Aliases take priority; a token absent from the map is accepted as an IRI only with an
        // http, https or urn: prefix. One alias can expand to several IRIs, and duplicates
        // collapse in the final set.
        val aliases = shapeAliases()
        return tokens.flatMap { token ->
            aliases[token] ?: if (token.startsWith("http://") || token.startsWith("https://") || token.startsWith("urn:")) {
                listOf(token)
            } else {
                // The hint depends on whether this converter defines any aliases at all.
                error(
                    "Unknown --without-shape value '$token'. " +
                    if (aliases.isEmpty()) "This converter defines no aliases, so pass the full IRI " +
                        "of the shape to disable — the SHACL report names it as sh:sourceShape."
                    else "Use a full shape IRI or one of: ${aliases.keys.sorted().joinToString(", ")}"
                )
            }
        }.map(VF::createIRI).toSet()
    }

    /**
     * `when` stops at the first true flag, so vacuous coverage wins over missing class targets; if
     * none of the three flags holds, nothing is logged.
     */
    private fun reportCoverage(cov: ShapeCoverage) {
        when {
            cov.vacuous -> log.warn(
                "Shape coverage: 0 of {} target class(es) matched the data — no constraint was actually checked. " +
                "The shapes and the data most likely use different namespaces.",
                cov.declaredTargetClasses
            )
            cov.noClassTargets -> log.warn(
                "The shape graph declares no sh:targetClass — class-based coverage cannot be confirmed. " +
                "Check that --shapes points at a SHACL shapes file and not an ontology."
            )
            cov.known -> log.info(
                "Shape coverage: {}/{} target class(es) matched the data.",
                cov.matchedTargetClasses, cov.declaredTargetClasses
            )
        }
    }

    private fun printAssets() {
        // Defaults are compared by asset name.
        val defaultNames = defaultShapeAssets().map(Asset::name).toSet()
        val defaultOntos = defaultOntologyAssets().map(Asset::name).toSet()
        println("Published assets on https://meta.linked.archi (fetched at runtime):")
        println()
        PublishedAssets.ALL.forEach { a ->
            val flags = when {
                // An asset in both default sets is flagged only as default shapes, because this
                // branch is checked first.
                a.name in defaultNames -> " [default shapes]"
                a.name in defaultOntos -> " [default ontology]"
                else -> ""
            }
            // The name is left-justified in 22 columns, and the description line uses an empty
            // name so it aligns under the URL.
            println("  %-22s %s%s".format(a.name, a.url, flags))
            println("  %-22s %s".format("", a.description))
        }
        println()
        println("Select shapes with --shapes <name>[,...] or a local file path.")
        // Only shows the path; nothing is created here.
        println("Fetched files are stored under: ${File(assetDir ?: DEFAULT_ASSET_ROOT, getConverterId()).absolutePath}")
    }

    /**
     * Protected so subclasses can use CORE_SHAPES_NS and DEFAULT_ASSET_ROOT when building their
     * defaults.
     */
    protected companion object {
        /** Namespace of the core shapes. */
        const val CORE_SHAPES_NS = "https://meta.linked.archi/core-shapes#"

        /**
         * Parent directory for fetched assets, overridable via `--asset-dir`.
         * Each converter gets its own subdirectory beneath this.
         */
        val DEFAULT_ASSET_ROOT =
            File(System.getProperty("java.io.tmpdir"), "linked-archi-assets")

        /**
         * Shared factory for the blank node and literal of the fallback report and for
         * disabled-shape IRIs.
         */
        private val VF = SimpleValueFactory.getInstance()
    }
}
