/*
 * Either a resolved IRI or the raw text with a readable reason; ValueResolver.resolve produces
 * both cases.
 */
package archi.linked.converter.core.extension

/**
 * The outcome of resolving an [ExtensionValue] to a single IRI.
 *
 * A sealed type rather than a nullable return, so the reason a value cannot
 * be resolved travels with it. Callers must handle the failure case.
 */
sealed interface Resolution {

    data class AsIri(val iri: String) : Resolution

    data class Unresolvable(val raw: String, val reason: String) : Resolution
}
