/*
 * Checks and normalises the --model-id value before conversion. A missing or blank value gives
 * null. A value with more than one active input is refused. An indexed run keeps the value but
 * reports through onWarn that it is ignored.
 */
package archi.linked.converter.core

/**
 * Validation of the `--model-id` command-line option.
 *
 * The option names *one* model, so it is refused whenever the conversion has more than one
 * active input.
 */
object ModelIdOption {

    /**
     * @param option the raw `--model-id` value, or `null` / blank if absent.
     * @param activeInputs how many input files take part in the conversion.
     * @param isIndexed whether an index supplies the identifier for each file it selects.
     * @param indexSupported whether `--diagrams-index` is available to the caller at all, so the
     *   error message only suggests it where it applies.
     * @param onWarn called when a supplied `--model-id` is ignored in favour of index entries.
     * @return the trimmed identifier, or `null` if none was supplied.
     */
    fun resolve(
        option: String?,
        activeInputs: Int,
        isIndexed: Boolean,
        indexSupported: Boolean = true,
        onWarn: (String) -> Unit = {}
    ): String? {
        // Whitespace-only input counts as absent, so "  " returns null before any input count is
        // checked, while " abc " becomes "abc".
        val value = option?.trim()?.takeIf { it.isNotEmpty() } ?: return null

        // Zero or one input passes; activeInputs of 2 throws even when isIndexed is true, because
        // this check runs first.
        if (activeInputs > 1) {
            val remedy = if (indexSupported)
                "Convert the files one at a time, or use --diagrams-index to give each one its own id."
            else
                "Convert the files one at a time."
            throw IllegalArgumentException(
                "--model-id '$value' cannot be used with $activeInputs input files: " +
                "a model ID names one model. $remedy"
            )
        }

        // Reached only for a single-input run, and the trimmed value is still returned after the
        // warning.
        if (isIndexed) {
            onWarn("--model-id '$value' is ignored: the diagram index supplies the id for every file it selects.")
        }
        return value
    }
}
