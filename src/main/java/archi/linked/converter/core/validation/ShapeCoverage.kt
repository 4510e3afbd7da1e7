/*
 * Holds declared and matched target-class counts and derives flags from them; a negative declared
 * count means coverage was not measured, so each flag first requires known.
 */
package archi.linked.converter.core.validation

/**
 * How much of the shape set actually matched instances in the staged data.
 * A set of shapes whose `sh:targetClass` classes have zero instances is a
 * vacuous pass.
 */
data class ShapeCoverage(
    /** Count of declared `sh:targetClass` class IRIs the staged data graph was
     *  checked against. -1 means coverage was not measured. */
    val declaredTargetClasses: Int,
    /** Of [declaredTargetClasses], how many actually have ≥1 instance. */
    val matchedTargetClasses: Int,
) {
    val known: Boolean get() = declaredTargetClasses >= 0
    /**
     * (4, 0) is vacuous, (4, 1) is not, and (0, 0) is noClassTargets instead.
     */
    val vacuous: Boolean get() = known && declaredTargetClasses > 0 && matchedTargetClasses == 0
    val noClassTargets: Boolean get() = known && declaredTargetClasses == 0

    companion object {
        val UNKNOWN = ShapeCoverage(declaredTargetClasses = -1, matchedTargetClasses = -1)
    }
}
