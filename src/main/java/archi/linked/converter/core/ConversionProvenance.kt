/*
 * Builds RDF4J models of PROV-O statements that describe a converter run, its software agent, the
 * source files it read (with their commit, author and repository) and the resources it generated.
 * Every statement is placed in the named graph the caller passes in. Nodes derives IRIs from the
 * base IRI and the input data alone, so repeated calls with the same run or source give the same
 * nodes. emit, emitDerivations and emitBundles each return a new LinkedHashModel. emit and
 * emitBundles describe sources through describeSource, while emitDerivations only links to the
 * source IRI. In all three, a source's own commit overrides the run's commit.
 */
package archi.linked.converter.core

import java.security.MessageDigest
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.vocabulary.PROV
import org.eclipse.rdf4j.model.vocabulary.RDF
import org.eclipse.rdf4j.model.vocabulary.XSD

/**
 * Emits the PROV-O description of converter runs: the run itself, the converter that
 * performed it, the sources it used and the entities it generated.
 *
 * Every statement is written into the named graph the caller passes in.
 */
object ConversionProvenance {
  // Node IRIs are minted under the `provenance/` sub-path of the base IRI.

  /** The prefixes of the vocabularies this module emits. */
  val NAMESPACES: Map<String, String> = mapOf(
    "prov" to "http://www.w3.org/ns/prov#",
    "dct" to "http://purl.org/dc/terms/",
    "schema" to "https://schema.org/",
  )

  // Plain vocabulary terms — saves every call site re-spelling the IRI.
  private val vf = SimpleValueFactory.getInstance()
  /**
   * These IRIs sit under the dct and schema prefixes listed in NAMESPACES.
   */
  private val dctIdentifier = vf.createIRI("http://purl.org/dc/terms/identifier")
  private val dctIsPartOf = vf.createIRI("http://purl.org/dc/terms/isPartOf")
  private val schemaName = vf.createIRI("https://schema.org/name")
  private val schemaUrl = vf.createIRI("https://schema.org/url")
  private val schemaEmail = vf.createIRI("https://schema.org/email")
  private val schemaSoftwareVersion = vf.createIRI("https://schema.org/softwareVersion")
  private val schemaSoftwareApplication = vf.createIRI("https://schema.org/SoftwareApplication")
  private val schemaSha256 = vf.createIRI("https://schema.org/sha256")

  /** What the converter itself is in this run. */
  data class ConverterImage(
    val entrypoint: String,
    /** Version of the converter, published as its software version. */
    val version: String? = null,
    /** Reference that pins the converter build; identifies the agent when present. */
    val reference: String? = null,
    /** The browsable page for that exact converter revision. */
    val revisionUrl: String? = null,
  )

  /** The commit a source was read at. */
  data class SourceCommit(
    val sha: String,
    val committedAt: String? = null,
    val authorName: String? = null,
    /** Used as a person identity only when canonical. */
    val authorEmail: String? = null,
    val commitUrl: String? = null,
    val repoRoot: String? = null,
    val projectUrl: String? = null,
    val blobBaseUrl: String? = null,
  )

  /** A file the converter read, and the revision it was read at. */
  data class SourceRef(
    /** Key for the input when no repository path exists. */
    val fileName: String,
    /** Repository-relative path of the input; otherwise null. */
    val repoRelativePath: String? = null,
    val blobUrl: String? = null,
    /** The commit for this source; takes precedence over the run's commit. */
    val commit: SourceCommit? = null,
    /** The repository URL; null when the input has none. */
    val repoUrl: String? = null,
    /** SHA-256 of the content read, when known. */
    val contentSha256: String? = null,
  ) {
    // The repository path wins over fileName. The result is both the source's schema:name and,
    // slugged, the last part of its IRI. With no path and fileName "Model.archimate", the slug is
    // "model-archimate".
    val identity: String get() = repoRelativePath ?: fileName
  }

  /** One converter execution, emitted once and shared by every fact it generated. */
  data class Run(
    val image: ConverterImage,
    /** ISO-8601, or null when it is not known. */
    val startedAt: String? = null,
    val endedAt: String? = null,
    /** A fallback commit for all sources. Per-source commits take precedence. */
    val commit: SourceCommit? = null,
    /** Job page when available; otherwise the run token is built from other run data. */
    val jobUrl: String? = null,
    /** The catalogue source that curated bundles are traced back to, if any. */
    val index: SourceRef? = null,
  )

  /** Deterministic IRIs for the provenance nodes under the base IRI. */
  class Nodes(baseIri: String) {
    /**
     * The base is used exactly as UriUtil.normalizeBase returns it. Every node IRI is this root
     * followed by a kind and its parts.
     */
    private val root = UriUtil.normalizeBase(baseIri) + "provenance/"

    /**
     * Each part goes through segment and gets a leading "/". Kind "commit" with part "abc" gives
     * root + "commit/abc"; with no parts, the IRI is root + kind.
     */
    private fun node(kind: String, vararg parts: String): IRI =
      vf.createIRI(root + kind + parts.joinToString("") { "/" + segment(it) })

    /**
     * The IRI changes with the commit sha. The same file read with and without a commit, or at two
     * commits, yields separate source nodes.
     */
    fun source(source: SourceRef, commitSha: String?): IRI =
      node("source", *sourceParts(source, commitSha))

    /**
     * Adding the run token gives each run its own derivation node for a source, while the source
     * node itself stays shared across runs.
     */
    fun derivation(source: SourceRef, commitSha: String?, run: Run): IRI =
      node("derivation", *sourceParts(source, commitSha), runToken(run))

    /**
     * Only the first 12 characters of the sha are used, the same short form that appears inside
     * source IRIs.
     */
    fun commit(sha: String): IRI = node("commit", shortSha(sha))

    fun run(run: Run): IRI = node("run", runToken(run))

    /**
     * The reference is hashed when present. Otherwise "entrypoint:version" is hashed, with
     * "unversioned" standing in for a missing version. Either way the segment is 8 hex characters.
     */
    fun agent(image: ConverterImage): IRI =
      node("agent", digest(image.reference ?: "${image.entrypoint}:${image.version ?: "unversioned"}"))

    /**
     * A canonical email wins over the name. Two commits from the same address therefore share one
     * person node even if the author names differ.
     */
    fun person(name: String, email: String? = null): IRI =
      node("person", canonicalEmail(email)?.let { emailSegment(it) } ?: digest(name))

    /**
     * The source's repository slug (when it has a repository) and identity slug, joined
     * with `/`, each as an IRI path segment.
     */
    fun sourcePath(source: SourceRef): String =
      listOfNotNull(
        source.repoUrl?.let { repositorySlug(it) },
        slug(source.identity),
      ).joinToString("/") { segment(it) }
  }

  /**
   * Emit the PROV-O description of [run]: the run, its converter agent, the [source] it
   * used and the entity it generated.
   */
  fun emit(
    /** The graph every triple below is written into, as a named graph. */
    graph: IRI,
    baseIri: String,
    /** The entity stamped with the run's end time as its generation time. */
    modelIri: IRI,
    /** The entity linked to the run and the source; defaults to [modelIri]. */
    generated: IRI = modelIri,
    source: SourceRef,
    run: Run,
  ): Model {
    val nodes = Nodes(baseIri)
    val image = run.image
    // The per-source commit beats the run's fallback commit. The same rule is applied in
    // emitDerivations and emitBundles, so all three mint matching source IRIs.
    val commit = source.commit ?: run.commit
    val model = LinkedHashModel()
    // Any emit call for an equal Run yields the same run and agent IRIs, so their triples coincide
    // across the returned models.
    val runNode = nodes.run(run)
    val agent = nodes.agent(image)

    model.addIn(graph, runNode, RDF.TYPE, PROV.ACTIVITY)
    // dateTime falls back to an untyped literal when the text is not an offset date-time. An
    // unparsable time is still recorded, just without the xsd:dateTime type.
    if (run.startedAt != null) model.addIn(graph, runNode, PROV.STARTED_AT_TIME, dateTime(run.startedAt))
    if (run.endedAt != null) model.addIn(graph, runNode, PROV.ENDED_AT_TIME, dateTime(run.endedAt))
    model.addIn(graph, runNode, PROV.WAS_ASSOCIATED_WITH, agent)
    if (run.jobUrl != null) model.addIn(graph, runNode, dctIdentifier, vf.createLiteral(run.jobUrl))

    // The generation time is stamped on modelIri, whereas the wasGeneratedBy and wasDerivedFrom
    // links below go on generated. The two differ whenever a caller passes a separate generated
    // IRI.
    if (run.endedAt != null) model.addIn(graph, modelIri, PROV.GENERATED_AT_TIME, dateTime(run.endedAt))

    // The program that made the output, and its version.
    model.addIn(graph, agent, RDF.TYPE, PROV.SOFTWARE_AGENT)
    model.addIn(graph, agent, RDF.TYPE, schemaSoftwareApplication)
    model.addIn(graph, agent, schemaName, vf.createLiteral(image.entrypoint))
    image.version?.let { model.addIn(graph, agent, schemaSoftwareVersion, vf.createLiteral(it)) }
    image.reference?.let { model.addIn(graph, agent, dctIdentifier, vf.createLiteral(it)) }
    image.revisionUrl?.let { model.addIn(graph, agent, schemaUrl, vf.createIRI(it)) }

    // describeSource writes the source's own triples into this same model and returns its node for
    // the links below.
    val sourceNode = source.describeSource(model, graph, nodes, commit)

    model.addIn(graph, runNode, PROV.USED, sourceNode)
    model.addIn(graph, generated, PROV.WAS_GENERATED_BY, runNode)
    model.addIn(graph, generated, PROV.WAS_DERIVED_FROM, sourceNode)
    return model
  }

  /**
   * Adds the entity, repository, commit and author triples for this source under the given commit,
   * and returns the source IRI. Both emit and emitBundles rely on this returned node.
   */
  private fun SourceRef.describeSource(
    model: Model,
    graph: IRI,
    nodes: Nodes,
    commit: SourceCommit?,
  ): IRI {
    // The node is keyed with the commit sha passed in. It matches sourceEntityIri only when that
    // call is given the same sha.
    val sourceNode = nodes.source(this, commit?.sha)
    model.addIn(graph, sourceNode, RDF.TYPE, PROV.ENTITY)
    model.addIn(graph, sourceNode, schemaName, vf.createLiteral(identity))
    // A blob URL counts only if it starts with http(s). It is linked further down only when a
    // commit is present.
    val blobNode = blobUrl?.takeIf(::isHttpUrl)?.let(vf::createIRI)
    // A repository URL without an http(s) scheme adds no collection triples, but it still shapes
    // the source IRI through sourceParts.
    repoUrl?.takeIf(::isHttpUrl)?.let { url ->
      val repo = vf.createIRI(url)
      model.addIn(graph, sourceNode, dctIsPartOf, repo)
      model.addIn(graph, repo, RDF.TYPE, PROV.COLLECTION)
      // The collection is named only when projectPath finds a non-empty path after the host.
      projectPath(url)?.let { path ->
        model.addIn(graph, repo, schemaName, vf.createLiteral(path))
      }
    }
    contentSha256?.let { digest ->
      model.addIn(graph, sourceNode, schemaSha256, vf.createLiteral(digest))
    }
    if (commit != null) {
      val commitNode = nodes.commit(commit.sha)
      // The full sha is put on the source entity as well as on the commit node. Only the IRI uses
      // the 12-character form.
      model.addIn(graph, sourceNode, dctIdentifier, vf.createLiteral(commit.sha))
      model.addIn(graph, sourceNode, PROV.WAS_GENERATED_BY, commitNode)
      if (blobNode != null) {
        model.addIn(graph, sourceNode, PROV.ALTERNATE_OF, blobNode)
        model.addIn(graph, blobNode, RDF.TYPE, PROV.ENTITY)
      }
      model.addIn(graph, commitNode, RDF.TYPE, PROV.ACTIVITY)
      model.addIn(graph, commitNode, dctIdentifier, vf.createLiteral(commit.sha))
      commit.committedAt?.let {
        model.addIn(graph, commitNode, PROV.ENDED_AT_TIME, dateTime(it))
      }
      commit.commitUrl?.let {
        model.addIn(graph, commitNode, schemaUrl, vf.createIRI(it))
      }
      // Returns null unless the trimmed, lowercased address contains '@'. A malformed address
      // therefore neither names nor identifies a person.
      val email = canonicalEmail(commit.authorEmail)
      if (commit.authorName != null || email != null) {
        val person = nodes.person(
          name = commit.authorName ?: email!!,
          email = email,
        )
        model.addIn(graph, commitNode, PROV.WAS_ASSOCIATED_WITH, person)
        model.addIn(graph, sourceNode, PROV.WAS_ATTRIBUTED_TO, person)
        model.addIn(graph, person, RDF.TYPE, PROV.PERSON)
        commit.authorName?.let {
          model.addIn(graph, person, schemaName, vf.createLiteral(it))
        }
        email?.let {
          model.addIn(graph, person, schemaEmail, vf.createLiteral(it))
        }
      }
    }
    return sourceNode
  }

  /** The durable entity IRI for the source independent of any converter run. */
  fun sourceEntityIri(baseIri: String, source: SourceRef, commitSha: String? = null): IRI =
    Nodes(baseIri).source(source, commitSha)

  /** Link each derived item to the source that produced it, through a qualified derivation. */
  fun emitDerivations(
    graph: IRI,
    baseIri: String,
    derived: Collection<IRI>,
    source: SourceRef,
    run: Run,
  ): Model {
    val model = LinkedHashModel()
    // An empty collection returns an empty model, with no derivation node at all.
    if (derived.isEmpty()) return model
    val nodes = Nodes(baseIri)
    val commitSha = (source.commit ?: run.commit)?.sha
    // The source node is only referenced here, never described. Its type and name come from emit
    // or emitBundles called with the same source and commit.
    val sourceNode = nodes.source(source, commitSha)
    val derivation = nodes.derivation(source, commitSha, run)
    model.add(derivation, RDF.TYPE, PROV.DERIVATION, graph)
    model.add(derivation, PROV.ENTITY_PROP, sourceNode, graph)
    model.add(derivation, PROV.HAD_ACTIVITY, nodes.run(run), graph)
    // Each distinct item gets both a direct wasDerivedFrom link and a qualifiedDerivation pointing
    // at the single shared derivation node.
    derived.distinct().forEach { concept ->
      model.add(concept, PROV.WAS_DERIVED_FROM, sourceNode, graph)
      model.add(concept, PROV.QUALIFIED_DERIVATION, derivation, graph)
    }
    return model
  }

  /**
   * Describe each bundle as a `prov:Bundle` generated by [run] and derived from the
   * sources its [Content] names; the run is recorded as having used those sources.
   */
  fun emitBundles(
    graph: IRI,
    baseIri: String,
    /** Bundles generated by [run], with what each one's content came from. */
    bundles: Map<IRI, Content>,
    run: Run,
  ): Model {
    val model = LinkedHashModel()
    // No bundles means an empty model, and not even the run activity is added.
    if (bundles.isEmpty()) return model
    val nodes = Nodes(baseIri)
    val runNode = nodes.run(run)
    // Only the activity type is stated for the run here. Its times and agent are added by emit.
    model.add(runNode, RDF.TYPE, PROV.ACTIVITY, graph)
    bundles.forEach { (bundle, content) ->
      model.addIn(graph, bundle, RDF.TYPE, PROV.BUNDLE)
      model.addIn(graph, bundle, PROV.WAS_GENERATED_BY, runNode)
      run.endedAt?.let {
        model.addIn(graph, bundle, PROV.GENERATED_AT_TIME, dateTime(it))
      }
      // A curated bundle from a run without an index gets no sources, so only its type, generation
      // and time are written.
      val sources = when (content) {
        is Content.Lifted -> content.sources
        // Curated content is traced back to the run's index, when there is one.
        Content.Curated -> listOfNotNull(run.index)
      }
      // distinct relies on SourceRef data-class equality. Two refs that differ in any field are
      // both described.
      sources.distinct().forEach { source ->
        // A source's own commit takes precedence over the run's.
        val commit = source.commit ?: run.commit
        // A source shared by several bundles is described again for each one. The model keeps a
        // single copy of each identical statement.
        val sourceNode = source.describeSource(model, graph, nodes, commit)
        model.addIn(graph, bundle, PROV.WAS_DERIVED_FROM, sourceNode)
        model.addIn(graph, runNode, PROV.USED, sourceNode)
      }
    }
    return model
  }

  /** What a bundle's content was made from. */
  sealed interface Content {
    /** The sources the content was lifted from. */
    data class Lifted(val sources: Collection<SourceRef>) : Content
    /**
     * Carries no data; its sources come from Run.index.
     */
    data object Curated : Content
  }

  // ---- internals -------------------------------------------------------------

  /** Lowercase, dash-separated form of [text] for use in an IRI path. */
  private fun slug(text: String): String =
    text.lowercase().map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")
      .trim('-').replace(Regex("-{2,}"), "-").ifEmpty { "source" }

  /**
   * A sha shorter than 12 characters is kept whole.
   */
  private fun shortSha(sha: String): String = sha.take(12)

  /**
   * The prefix check is case-sensitive, so an uppercase scheme does not count as http.
   */
  private fun isHttpUrl(value: String): Boolean =
    value.startsWith("http://") || value.startsWith("https://")

  private fun projectPath(repoUrl: String): String? {
    // Drops the scheme, query and fragment, then the host up to the first '/', then a ".git"
    // suffix and outer slashes. A path part of "group/app.git" becomes "group/app". A URL with no
    // path yields null.
    val path = repoUrl.substringAfter("://").substringBefore('?').substringBefore('#')
      .substringAfter('/', "").removeSuffix(".git").trim('/')
    return path.takeIf { it.isNotEmpty() }
  }

  private fun canonicalEmail(email: String?): String? =
    email?.trim()?.lowercase()?.takeIf { it.contains('@') }

  /**
   * Percent-encodes each UTF-8 byte outside lowercase ASCII letters, digits and "-._~". For
   * example, "a+b@x" becomes "a%2Bb%40x". Uppercase letters cannot survive here because callers
   * pass canonical, lowercased addresses.
   */
  private fun emailSegment(email: String): String {
    val tokens = email.encodeToByteArray().map { byte ->
      val value = byte.toInt() and 0xff
      when {
        value in 'a'.code..'z'.code || value in '0'.code..'9'.code ||
          value == '-'.code || value == '.'.code || value == '_'.code || value == '~'.code ->
            value.toChar().toString()
        else -> "%%%02X".format(value)
      }
    }
    val encoded = tokens.joinToString("")
    // When IriSegment.fits accepts the encoded form, it is returned as is and no hash is added.
    if (IriSegment.fits(encoded)) return encoded

    // Too long: keep whole tokens up to 180 characters and append the full hash of the address.
    val head = buildString {
      // Tokens are never split, so a percent escape is always kept or dropped whole, and the head
      // stays at or below 180 characters.
      for (token in tokens) {
        if (length + token.length > IriSegment.READABLE_BUDGET) break
        append(token)
      }
    }
    // The full 64-hex-character hash keeps truncated addresses that share a head apart.
    val hash = MessageDigest.getInstance("SHA-256").digest(email.encodeToByteArray())
      .joinToString("") { "%02x".format(it) }
    return head + "__" + hash
  }

  private fun digest(text: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray())
    // Only the first 4 bytes are kept, giving 8 lowercase hex characters.
    return bytes.take(4).joinToString("") { "%02x".format(it) }
  }

  private fun dateTime(value: String): Value =
    try {
      // The parse only validates the text. The literal keeps the caller's original string, and a
      // value without an offset fails here and takes the plain-literal branch.
      OffsetDateTime.parse(value)
      vf.createLiteral(value, XSD.DATETIME)
    } catch (_: DateTimeParseException) {
      vf.createLiteral(value)
    }

  /** Adds one statement to [graph]. */
  private fun Model.addIn(graph: IRI, subject: IRI, predicate: IRI, value: Value): Boolean =
    add(subject, predicate, value, graph)

  /**
   * Parts are ordered as repository slug, short sha, identity slug, and any null part is left out.
   * Adding a repoUrl or commit later therefore changes the source IRI.
   */
  private fun sourceParts(source: SourceRef, commitSha: String?): Array<String> =
    listOfNotNull(
      source.repoUrl?.let { repositorySlug(it) },
      commitSha?.let { shortSha(it) },
      slug(source.identity),
    ).toTypedArray()

  /**
   * If the URL has no path, the whole URL is slugged instead.
   */
  private fun repositorySlug(repoUrl: String): String =
    slug(projectPath(repoUrl) ?: repoUrl)

  /**
   * The job URL is hashed when present; otherwise startedAt and reference are joined with "|".
   * With startedAt null and reference "r1", the token is digest("r1"). A run with none of the
   * three falls back to the constant "unidentified-run", so all such runs share one IRI.
   */
  private fun runToken(run: Run): String =
    digest(
      run.jobUrl ?: listOfNotNull(run.startedAt, run.image.reference)
        .takeIf { it.isNotEmpty() }?.joinToString("|") ?: "unidentified-run",
    )

  /** Keep a segment that fits as it is; bound one that doesn't. */
  private fun segment(part: String): String =
    if (IriSegment.fits(part)) part else IriSegment.bounded(part)
}
