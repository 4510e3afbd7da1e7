/*
 * Holds optional user overrides for the IRIs the converter emits: element, relationship and view
 * classes, predicates, vocabulary terms, metadata properties, and sets that classify field names.
 * Lookups return the user's entry when one is listed; the rest either fall back to a class IRI
 * built from a namespace, return a caller's default, or return null so the caller picks its own.
 * loadOrEmpty builds an instance from a YAML file by reading each top-level table independently,
 * and readMap and readSet trim values and drop blanks. mappedNamespaces derives generated prefixes
 * for the namespaces used by mapped IRIs.
 */
package archi.linked.converter.core

import java.io.File
import java.io.FileInputStream
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.yaml.snakeyaml.Yaml

/**
 * Optional user-supplied overlay of type and vocabulary mappings. Lookups
 * return the user's entry when one is listed.
 *
 * Value tables:
 *  - elements: Archimate element type -> class IRI
 *  - relationships: Archimate relationship type -> class IRI
 *  - namespaces: prefix -> URI (e.g. `ex: "http://example.com/test/"`)
 *  - predicates: Archimate relationship type -> predicate IRI
 *  - qualifiedPredicates: Archimate relationship type -> qualified predicate IRI
 *  - views: view type key -> view class IRI
 *  - vocab: per-concept structural classes and properties (e.g. arc:Element,
 *    arc:Relationship, arc:source, arc:target, ...)
 *  - metadataPredicates: per-structural-entry literal property names (e.g.
 *    name: rdfs:label vs schema:name)
 *
 * The YAML format is intentionally simple — top-level keys naming the tables,
 * each holding a flat string-to-string map, or a list for the set-valued
 * entries (`object-properties`, `spec-literals`, `metadata-literals`):
 *
 * ```yaml
 * elements:
 *   local_concept: ex:LocalConcept
 * relationships:
 *   custom:         ex:customRelationshipClass
 * predicates:
 *   composition:    arc:composes
 *   serving:        arc:isServing
 * namespaces:
 *   ex:             "http://example.com/test/"
 * vocab:
 *   ElementClass:   arc:Element
 *   RelationshipClass: arc:Relationship
 *   SourceProp:     arc:source
 *   TargetProp:     arc:target
 * metadata-predicates:
 *   name:           schema:name
 *   documentation:  dcterms:description
 * ```
 */
data class TypeMapping(
    val elements: Map<String, String> = emptyMap(),
    val relationships: Map<String, String> = emptyMap(),
    val predicates: Map<String, String> = emptyMap(),
    val qualifiedPredicates: Map<String, String> = emptyMap(),
    val views: Map<String, String> = emptyMap(),
    val namespaces: Map<String, String> = emptyMap(),
    val vocab: Map<String, String> = emptyMap(),
    val metadataPredicates: Map<String, String> = emptyMap(),
    /**
     * User-supplied set of properties to treat as `owl:ObjectProperty`.
     */
    val objectProperties: Set<String> = emptySet(),
    /**
     * Spec-relation registry: maps an `archi:<Name>` field local name to a
     * relation kind.
     */
    val specRelations: Map<String, String> = emptyMap(),
    /**
     * User-supplied set of `archi:<Name>` field local names to emit as literal
     * data values.
     */
    val specLiterals: Set<String> = emptySet(),
    /**
     * User-supplied set of `archi:<Name>` field local names to treat as
     * reserved metadata.
     */
    val metadataLiterals: Set<String> = emptySet()
) {
    fun elementClassIri(typeKey: String, fallbackNs: String): String =
        elements[typeKey] ?: (fallbackNs + typeKey.replaceFirstChar { it.uppercaseChar() })

    /**
     * Unlike elementClassIri, this has no fallback, so callers can tell a user mapping apart from
     * the built-in default.
     */
    fun elementClassIriOrNull(typeKey: String): String? = elements[typeKey]

    /**
     * Uses the same fallback rule as elementClassIri, applied to the relationships table.
     */
    fun relationshipClassIri(typeKey: String, fallbackNs: String): String =
        relationships[typeKey] ?: (fallbackNs + typeKey.replaceFirstChar { it.uppercaseChar() })

    fun relationshipClassIriOrNull(typeKey: String): String? = relationships[typeKey]

    /**
     * The match is exact and case-sensitive against names that were trimmed on load.
     */
    fun isObjectProperty(key: String): Boolean = key in objectProperties

    /**
     * Returns null for a name that is not registered.
     */
    fun specRelationKind(key: String): String? = specRelations[key]

    fun isSpecLiteral(key: String): Boolean = key in specLiterals

    fun isMetadataLiteral(key: String): Boolean = key in metadataLiterals

    /**
     * A field local name is "ambiguous" if it appears in both
     * [specRelations] and [specLiterals] — almost certainly a config error,
     * since the same name can't be both an IRI relation and a literal data
     * value.
     */
    fun isAmbiguousSpecField(key: String): Boolean =
        key in specRelations && key in specLiterals

    /**
     * Returns null when the type is unmapped, leaving the default predicate to the caller.
     */
    fun predicateIri(typeKey: String): String? = predicates[typeKey]

    fun qualifiedPredicateIri(typeKey: String): String? = qualifiedPredicates[typeKey]

    fun viewTypeIri(typeKey: String): String? = views[typeKey]

    /**
     * The value is returned exactly as written in the YAML, such as a prefixed name like
     * arc:Element, and is not expanded here.
     */
    fun vocabIri(key: String, default: String): String = vocab[key] ?: default

    /**
     * Keys are the structural field names used under metadata-predicates, such as name or
     * documentation.
     */
    fun metadataPredicateIri(field: String, default: String): String =
        metadataPredicates[field] ?: default

    /** Namespaces of all mapped IRIs, keyed by generated prefixes `m`, `m1`, `m2`, ... */
    fun mappedNamespaces(): Map<String, String> {
        // Only five tables feed this, and namespaces, vocab and metadataPredicates are excluded.
        // distinct keeps the first occurrence, so the prefixes are numbered in table order. The
        // first namespace gets "m", the second "m1" and the third "m2".
        return (elements.values + relationships.values + views.values +
                predicates.values + qualifiedPredicates.values)
            .mapNotNull { iri ->
                val idx = maxOf(iri.lastIndexOf('#'), iri.lastIndexOf('/'))
                if (idx < 0) null else iri.substring(0, idx + 1)
            }
            .distinct()
            .mapIndexed { i, ns -> "m${if (i == 0) "" else i.toString()}" to ns }
            .toMap()
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(TypeMapping::class.java)

        /**
         * Shared instance with every table empty, returned for a null file, an empty document or a
         * root that is not a map.
         */
        val EMPTY = TypeMapping()

        /**
         * A missing file fails with IllegalArgumentException from require, and YAML parse errors
         * from SnakeYAML propagate uncaught.
         */
        fun loadOrEmpty(file: File?): TypeMapping {
            if (file == null) return EMPTY
            require(file.exists()) { "Type mapping file does not exist: ${file.absolutePath}" }
            // use closes the stream on every path, including the early EMPTY returns and any
            // exceptions.
            return FileInputStream(file).use { fis ->
                val root = Yaml().load<Any?>(fis) ?: return@use EMPTY
                // A YAML list or scalar at the root is logged and ignored instead of raising an
                // error.
                if (root !is Map<*, *>) {
                    log.warn("Ignoring mapping file: root is not a map.")
                    return@use EMPTY
                }
                // A table whose key is absent or has the wrong shape comes back empty, without
                // affecting the other tables.
                TypeMapping(
                    elements = readMap(root, "elements"),
                    relationships = readMap(root, "relationships"),
                    predicates = readMap(root, "predicates"),
                    qualifiedPredicates = readMap(root, "qualifiedPredicates"),
                    views = readMap(root, "views"),
                    namespaces = readMap(root, "namespaces"),
                    vocab = readMap(root, "vocab"),
                    metadataPredicates = readMap(root, "metadata-predicates"),
                    objectProperties = readSet(root, "object-properties"),
                    specRelations = readMap(root, "spec-relations"),
                    specLiterals = readSet(root, "spec-literals"),
                    metadataLiterals = readSet(root, "metadata-literals")
                )
            }
        }

        /** Read an unordered set of strings. Accepts either a YAML list
         *  (`["triggering", "flow", "association"]`) or a single string;
         *  entries are trimmed, blanks dropped and duplicates removed. */
        private fun readSet(root: Map<*, *>, key: String): Set<String> {
            // A missing key and an explicit YAML null both give an empty set.
            val raw = root[key] ?: return emptySet()
            // Any value that is not a list is stringified as a single entry, so the number 5
            // becomes "5".
            return when (raw) {
                is List<*> -> raw.mapNotNull { it?.toString()?.trim()?.takeIf { s -> s.isNotEmpty() } }.toSet()
                else -> setOfNotNull(raw.toString().trim().takeIf { it.isNotEmpty() })
            }
        }

        /**
         * A value that is not a map, such as a list or a string, is silently treated as an empty
         * table.
         */
        private fun readMap(root: Map<*, *>, key: String): Map<String, String> {
            val nested = root[key] as? Map<*, *> ?: return emptyMap()
            return nested.entries.mapNotNull { entry ->
                val k = entry.key?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // A YAML null or blank value drops the entry instead of mapping it to an empty
                // IRI.
                val v = entry.value?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // If two keys trim to the same string, such as " a" and "a", toMap keeps the later
                // one.
                k to v
            }.toMap()
        }
    }
}
