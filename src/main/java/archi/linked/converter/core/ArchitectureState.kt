/*
 * Maps an authored architecture-state word, in any of several spellings, to one of three fixed
 * states, and from a state to a vocabulary IRI under a namespace the caller supplies. Raw text is
 * normalised and then looked up in a token table built once in the companion. parseOrNull returns
 * null on a miss, and parse turns that miss into an error that lists the canonical words.
 * reconcile then merges the state read from a diagram's file with the one its index declares, and
 * refuses a disagreement.
 */
package archi.linked.converter.core

/**
 * Whether a view depicts the enterprise as it is, as it will be, or the transition between them.
 *
 * This is a property of a diagram, and it is kept separate from publication status: 'draft' and
 * 'publish' belong under `status:`, not here.
 *
 * The accepted words name ArchiMate's concepts rather than inventing display names, so a value
 * resolves to a vocabulary IRI.
 *
 * @property id the value an author writes under `architectureState:`.
 * @property coreLocalName the ArchiMate term the value denotes, in the ArchiMate core namespace.
 */
enum class ArchitectureState(val id: String, private val coreLocalName: String) {
    /**
     * iri joins the namespace and local name with no separator, so nsCore must already end in its
     * own delimiter: iri("ns#") gives "ns#Baseline".
     */
    BASELINE("baseline", "Baseline"),
    TARGET("target", "Target"),

    /** A step on the route from Baseline to Target, which is neither of them. */
    TRANSITIONAL("transitional", "Transitional");

    /** The vocabulary IRI this state resolves to, given the resolved ArchiMate core namespace. */
    fun iri(nsCore: String): String = nsCore + coreLocalName

    companion object {
        /** The property that carries this value. */
        const val PROPERTY_LOCAL_NAME = "architectureState"

        /**
         * Lookup normalises the input but not these keys, so each alias must be written already
         * lowercase and hyphenated. "As Is" becomes "as-is" and finds BASELINE, whereas a key
         * "As-Is" could never be reached.
         */
        private val byToken: Map<String, ArchitectureState> = buildMap {
            ArchitectureState.entries.forEach { put(it.id, it) }
            // Common alternative spellings for each state.
            put("as-is", BASELINE)
            put("current", BASELINE)
            put("current-state", BASELINE)
            put("to-be", TARGET)
            put("future", TARGET)
            put("future-state", TARGET)
            put("transition", TRANSITIONAL)
            put("intermediate", TRANSITIONAL)
            put("intermediate-state", TRANSITIONAL)
        }

        /** The vocabulary words in canonical spelling, quoted wherever an author is told what to write. */
        val accepted: String get() = entries.joinToString(", ") { it.id }

        // Folds case and turns any run of whitespace and underscores into a single hyphen.
        private val separators = Regex("[\\s_]+")

        /**
         * For example, "  Current_State " is trimmed, lowercased to "current_state", and becomes
         * "current-state", which is BASELINE. Existing hyphens are left untouched, so "as--is"
         * matches nothing. Blank input normalises to an empty token, which has no entry.
         */
        private fun normalise(raw: String): String =
            raw.trim().lowercase().replace(separators, "-")

        /** Parses [raw], or returns null if it is not a recognised state. */
        fun parseOrNull(raw: String): ArchitectureState? = byToken[normalise(raw)]

        /**
         * Parses [raw] from the authored value [describeSource] names in an error.
         *
         * Refused rather than ignored: a state the converter does not recognise would be published
         * as a link to a term nothing in the vocabulary defines.
         */
        fun parse(raw: String, describeSource: () -> String): ArchitectureState =
            parseOrNull(raw) ?: throw IllegalArgumentException(
                "Unknown architectureState '$raw' for ${describeSource()}. Accepted: $accepted. " +
                "A state says which reality the diagram describes, so an unrecognised one is " +
                "refused rather than published as a link to a term nothing defines. Note this " +
                "is not the publication status: 'draft' and 'publish' belong under 'status:'."
            )

        /**
         * Resolves the value a diagram carries against the value the index declares for it.
         *
         * The two are different claims about the same view, so a conflict is refused rather than
         * broken in favour of one. When both agree, or only one is given, that value is used.
         *
         * @return the resolved state, or null when neither source declared one.
         */
        fun reconcile(
            inFile: ArchitectureState?,
            inIndex: ArchitectureState?,
            describe: () -> String
        ): ArchitectureState? {
            // The error is raised only when both sides are present and differ. File TARGET with
            // index BASELINE throws; TARGET with null gives TARGET; two nulls give null. The
            // describe lambda runs only when building the message.
            if (inFile != null && inIndex != null && inFile != inIndex) {
                throw IllegalArgumentException(
                    "Conflicting architectureState for ${describe()}: the source file says " +
                    "'${inFile.id}' and the diagram index says '${inIndex.id}'. Those are different " +
                    "claims about which reality the diagram describes, so neither is preferred. " +
                    "Remove one, or make them agree."
                )
            }
            // Past the check, the two values can only be equal or have one side null, so
            // preferring inFile here never overrides the index.
            return inFile ?: inIndex
        }
    }
}
