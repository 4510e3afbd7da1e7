package archi.linked.converter.core.validation

import org.eclipse.rdf4j.model.Model

/** Conformance result; [report] holds the standard `sh:ValidationReport` when invalid. */
data class ValidationOutcome(
    val conforms: Boolean,
    val report: Model? = null,
    val coverage: ShapeCoverage = ShapeCoverage.UNKNOWN,
)
