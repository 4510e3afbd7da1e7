/*
 * Provides an abstract base that notation-specific emitters extend to write RDF statements through
 * an RDF4J ModelBuilder into the named graphs they pass in. A subclass typically registers
 * namespaces, then emits model identity, the standard folder tree, folder members, architecture
 * state and provenance. Folder list positions and the member dedup set are per-instance state tied
 * to a model id, so resetState decides whether numbering restarts or continues between
 * conversions. Shape uniqueness is delegated to the ShapeRegistry the caller supplies, and run
 * provenance to ConversionProvenance and GitProvenance.
 */
package archi.linked.converter.core

import java.io.File
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Literal
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.util.ModelBuilder
import org.eclipse.rdf4j.model.vocabulary.RDF

/**
 * Shared infrastructure for the linked-archi emitters: namespace registration, model identity,
 * the standard folder/item-list emission, architecture state and provenance emission.
 */
abstract class BaseLinkedArchiEmitter(protected val notationSlug: String) {

    /**
     * Shared factory for every IRI and literal this class creates; subclasses use it too.
     */
    protected val vf: ValueFactory = SimpleValueFactory.getInstance()

    // folder itemList bookkeeping
    private val folderPositions = LinkedHashMap<IRI, Int>()
    /**
     * Holds each (folder, member) pair already listed; LinkedHashSet.add returning false is how
     * emitFolderMember detects a repeat.
     */
    private val folderMembers = LinkedHashSet<Pair<IRI, IRI>>()
    /**
     * Model id the current bookkeeping belongs to; it starts null, so the first resetState call
     * with any id clears the (empty) maps and records that id.
     */
    private var positionsModelId: String? = null

    /** Reset the folder/position state. When `modelId` is unchanged the accumulated list
     *  positions and member dedup survive; `null` always resets. */
    protected fun resetState(modelId: String? = null) {
        // A null argument short-circuits to a reset even when the stored id is also null. Example:
        // after resetState("m1") and three members added to folder F, another resetState("m1")
        // keeps F at 3, so the next member gets position 4; resetState("m2") or resetState()
        // restarts F at 1.
        if (modelId == null || modelId != positionsModelId) {
            folderPositions.clear(); folderMembers.clear(); positionsModelId = modelId
        }
    }

    /**
     * Produces a language-tagged literal, whereas folder names below use plain untagged literals.
     */
    protected fun labelLiteral(text: String, language: String = "en"): Literal = vf.createLiteral(text, language)

    /**
     * Returned so callers can pass the subfolder IRIs to emitFolderMember.
     */
    data class StandardFolders(
        val model: IRI, val elements: IRI, val relationships: IRI, val views: IRI
    )

    /**
     * Register the standard `arch`/`archvis`, external (SKOS/DCT/ADMS/schema.org/RDF/RDFS/PROV/VANN)
     * and type-mapping namespace prefixes on the builder.
     */
    protected fun registerNamespaces(mb: ModelBuilder, opts: ConversionOptions) {
        mb.setNamespace("arch", opts.nsCore)
        mb.setNamespace("archvis", opts.nsCoreVis)
        mb.setNamespace("skos", "http://www.w3.org/2004/02/skos/core#")
        mb.setNamespace("dct", "http://purl.org/dc/terms/")
        mb.setNamespace("adms", "http://www.w3.org/ns/adms#")
        mb.setNamespace("schema", "https://schema.org/")
        mb.setNamespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
        mb.setNamespace("rdfs", "http://www.w3.org/2000/01/rdf-schema#")
        mb.setNamespace("prov", "http://www.w3.org/ns/prov#")
        mb.setNamespace("vann", "http://purl.org/vocab/vann/")

        // Prefixes contributed by the active type mapping.
        for ((prefix, uri) in opts.typeMapping.namespaces)
            // Mapping prefixes are set after the fixed ones, so they are applied last.
            mb.setNamespace(prefix, uri)
    }

    /**
     * Model identity: each statement from [ModelIdentity] is added to the named graph given by
     * its own context.
     */
    protected fun emitModelIdentity(
        mb: ModelBuilder, mint: IriMinting, modelGraph: IRI, provenanceGraph: IRI
    ) {
        ModelIdentity.statements(mint, modelGraph, provenanceGraph).forEach {
            // Each statement must carry an IRI context; a null or blank-node context makes this
            // cast throw.
            mb.namedGraph(it.context as IRI).subject(it.subject).add(it.predicate, it.`object`)
        }
    }

    /**
     * A shape may be drawn at most once per view: every id is claimed in payload order, so the
     * registry reports the later entry of a duplicate.
     */
    protected fun requireDrawnOnce(
        view: String,
        what: String,
        ids: List<String>,
        shapes: ShapeRegistry,
        iri: (String) -> IRI
    ): Unit = ids.forEachIndexed { i, id ->
        shapes.claim(iri(id), "$what '$id', entry ${i + 1} of view '$view'")
    }

    /**
     * Emit the standard model-mirroring folder hierarchy — model folder, with Elements,
     * Relationships and Views as subfolders. Each folder is typed `arch:Folder` with
     * `schema:name`; subfolders are linked to the model folder via `dct:isPartOf`.
     */
    protected fun emitStandardFolders(
        mb: ModelBuilder,
        graph: IRI,
        vocab: LinkedArchiVocab,
        mint: IriMinting,
        modelId: String
    ): StandardFolders {
        // Folder IRIs depend on both notationSlug and modelId, so the same model id under another
        // notation mints different folders.
        val modelFolder = mint.folderIri(notationSlug, modelId)
        val elementsFolder = mint.folderIri(notationSlug, modelId, "Elements")
        val relationshipsFolder = mint.folderIri(notationSlug, modelId, "Relationships")
        val viewsFolder = mint.folderIri(notationSlug, modelId, "Views")

        // The root folder is named by the model id itself; a null parent marks it as the root.
        val folders = listOf(
            Triple(modelFolder, modelId, null /*parent*/),
            Triple(elementsFolder, "Elements", modelFolder),
            Triple(relationshipsFolder, "Relationships", modelFolder),
            Triple(viewsFolder, "Views", modelFolder)
        )

        for ((iri, name, parent) in folders) {
            mb.namedGraph(graph).subject(iri)
                .add(RDF.TYPE, vocab.folder)
                .add(vocab.schemaName, vf.createLiteral(name))
            // Only the three subfolders get dct:isPartOf; the model folder has no parent link.
            if (parent != null) {
                mb.namedGraph(graph).subject(iri).add(vocab.dctIsPartOf, parent)
            }
        }

        return StandardFolders(modelFolder, elementsFolder, relationshipsFolder, viewsFolder)
    }

    /**
     * Append `memberIri` to `folderIri`'s `schema:itemListElement` as a position-numbered
     * `schema:ListItem` (carrying the member via `schema:item` plus `schema:position`), then
     * stamp the reverse `dct:isPartOf folderIri` on the member. Deduped on the
     * `(folderIri, memberIri)` pair: a repeated member only gets the reverse link again.
     */
    protected fun emitFolderMember(
        mb: ModelBuilder, graph: IRI, vocab: LinkedArchiVocab,
        folderIri: IRI, memberIri: IRI
    ) {
        // The dedup check runs before the position counter, so a repeated member never consumes a
        // position number.
        if (!folderMembers.add(folderIri to memberIri)) {
            // Already listed: only restate the reverse link.
            mb.namedGraph(graph).subject(memberIri).add(vocab.dctIsPartOf, folderIri); return
        }
        // merge stores 1 for a folder's first new member and adds 1 afterwards, giving 1-based
        // positions per folder (1, 2, 3, ...); the remapping never yields null, so the result is
        // non-null.
        val pos = folderPositions.merge(folderIri, 1) { a, b -> a + b }!!
        // The list item node is derived from the folder and member pair, and each pair reaches
        // this point once per reset.
        val listItem = PartIri.listItem(folderIri, memberIri)
        mb.namedGraph(graph).subject(folderIri).add(vocab.schemaItemListElement, listItem)
        mb.namedGraph(graph).subject(listItem)
            .add(RDF.TYPE, vocab.schemaListItem)
            .add(vocab.schemaPosition, vf.createLiteral(pos))
            .add(vocab.schemaItem, memberIri)
        mb.namedGraph(graph).subject(memberIri).add(vocab.dctIsPartOf, folderIri)
    }

    /**
     * Assert the architecture state of a view and/or model. `viewState` is emitted on `viewIri`
     * (or `modelIri` when no view IRI is given); `modelState` on the model subject. Null states
     * emit nothing.
     */
    protected fun emitArchitectureState(
        mb: ModelBuilder, semanticGraph: IRI, vocab: LinkedArchiVocab,
        modelIri: IRI, viewIri: IRI? = null,
        viewState: ArchitectureState? = null, modelState: ArchitectureState? = null
    ) {
        if (viewState != null) {
            // With no view IRI the view state lands on the model subject, so passing both states
            // then puts two state statements on the model.
            val s = viewIri ?: modelIri
            mb.namedGraph(semanticGraph).subject(s).add(vocab.architectureStatePredicate, vocab.architectureState(viewState))
        }
        if (modelState != null) {
            mb.namedGraph(semanticGraph).subject(modelIri).add(vocab.architectureStatePredicate, vocab.architectureState(modelState))
        }
    }

    /**
     * Create provenance metadata. On the file subject (`viewIri` when provided, otherwise
     * `modelIri`) emit `dct:source` — the located blob URL as an IRI when it is an http(s) URL,
     * otherwise the source file name as a literal.
     *
     * [runProvenance] — when non-null, the sources (`provSources`, or the source file alone) are
     * located via [locateSource] (defaulting to [GitProvenance.locate] at the run's commit); each
     * located source gets its run provenance, plus one bundle per graph in [liftedGraphs] and
     * [curatedGraphs].
     *
     * From [metadata]: `dct:title`, `dct:created`, `dct:modified`, `dct:description` and
     * `adms:status` on the file subject; the model title (`dct:title`), author (`dct:creator`)
     * and version (`owl:versionInfo`) on the model subject. A [successorIri] adds the succession
     * statements for the file subject.
     */
    protected fun emitProvenance(
        mb: ModelBuilder, provenanceGraph: IRI, baseIri: String, modelIri: IRI, vocab: LinkedArchiVocab,
        sourceFile: File, metadata: ModelMetadata? = null,
        locateSource: ((File) -> ConversionProvenance.SourceRef)? = null,
        provSources: List<File> = emptyList(),
        viewIri: IRI? = null, successorIri: IRI? = null,
        runProvenance: ConversionProvenance.Run? = null,
        liftedGraphs: List<IRI> = emptyList(),
        curatedGraphs: List<IRI> = emptyList()
    ) {
        // All file-level provenance and metadata attach to this subject, so per-view conversions
        // describe the view instead of the model.
        val fileSubject = viewIri ?: modelIri

        // Sources are only located when a run is given.
        val locate: ((File) -> ConversionProvenance.SourceRef)? =
            runProvenance?.let { run -> locateSource ?: { file -> GitProvenance.locate(file, run.commit) } }
        // An empty provSources falls back to the single source file; with no run, locate is null
        // and located stays empty.
        val located = locate?.let { l -> (provSources.ifEmpty { listOf(sourceFile) }).map { l(it) } }
            .orEmpty()
        // singleOrNull yields null when zero or several located sources share the file name, so
        // e.g. two "a.xml" entries fall back to the name literal; non-http(s) blob URLs also fall
        // back.
        val viewSourceUrl = located.singleOrNull { it.fileName == sourceFile.name }?.blobUrl
            ?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
        // Exactly one dct:source statement is always written, either an IRI or the plain file
        // name.
        mb.namedGraph(provenanceGraph).subject(fileSubject).add(vocab.dctSource, viewSourceUrl?.let(vf::createIRI) ?: vf.createLiteral(sourceFile.name))

        if (runProvenance != null) {
            for (source in located) {
                // Each located source gets its own run-provenance statements, all tied to the same
                // model and file subject.
                ConversionProvenance.emit(provenanceGraph, baseIri, modelIri, fileSubject, source, runProvenance)
                    .forEach { mb.namedGraph(provenanceGraph).subject(it.subject).add(it.predicate, it.`object`) }
            }
            // The two maps are joined with Map.plus, so a graph listed in both liftedGraphs and
            // curatedGraphs ends up as Curated; lifted graphs all share the full located list.
            ConversionProvenance.emitBundles(
                provenanceGraph, baseIri,
                liftedGraphs.associateWith { ConversionProvenance.Content.Lifted(located) } +
                    curatedGraphs.associateWith { ConversionProvenance.Content.Curated },
                runProvenance
            ).forEach { mb.namedGraph(provenanceGraph).subject(it.subject).add(it.predicate, it.`object`) }
        }

        metadata?.let { md ->
            val dctTitle = vf.createIRI("http://purl.org/dc/terms/title")
            val dctModified = vf.createIRI("http://purl.org/dc/terms/modified")
            val dctDescription = vf.createIRI("http://purl.org/dc/terms/description")
            val owlVersionInfo = vf.createIRI("http://www.w3.org/2002/07/owl#versionInfo")
            // Each metadata field is optional; a null field simply adds no statement.
            md.title?.let { mb.namedGraph(provenanceGraph).subject(fileSubject).add(dctTitle, vf.createLiteral(it)) }
            md.created?.let { mb.namedGraph(provenanceGraph).subject(fileSubject).add(vocab.dctCreated, vf.createLiteral(it)) }
            md.modified?.let { mb.namedGraph(provenanceGraph).subject(fileSubject).add(dctModified, vf.createLiteral(it)) }
            md.description?.let { mb.namedGraph(provenanceGraph).subject(fileSubject).add(dctDescription, vf.createLiteral(it)) }
            // The model's own identity lives on the model subject.
            md.modelTitle?.let { mb.namedGraph(provenanceGraph).subject(modelIri).add(dctTitle, vf.createLiteral(it)) }
            md.author?.let { mb.namedGraph(provenanceGraph).subject(modelIri).add(vocab.dctCreator, vf.createLiteral(it)) }
            md.version?.let { mb.namedGraph(provenanceGraph).subject(modelIri).add(owlVersionInfo, vf.createLiteral(it)) }
            // The ADMS status goes on the file subject, alongside title and dates, not on the
            // model.
            md.state?.let { mb.namedGraph(provenanceGraph).subject(fileSubject).add(vocab.admsStatusPredicate, vocab.admsStatus(it)) }
        }

        // Succession — only when a successor was given, with or without metadata.
        if (successorIri != null) {
            // Statements from Succession are added by subject, predicate and object only, and
            // all go into the provenance graph.
            Succession.emit(provenanceGraph, fileSubject, successorIri)
                .forEach { mb.namedGraph(provenanceGraph).subject(it.subject).add(it.predicate, it.`object`) }
        }
    }
}
