/*
 * Maps an entry's status value to one of five lifecycle states, each holding its token, whether it
 * is published, and an `adms:status` term URI built from a shared base. Parsing normalises the
 * input and looks it up in a token table that also holds two aliases; `parse` turns a failed
 * lookup into an IllegalArgumentException naming the source. The companion also works out a run's
 * selection from `--exclude-states` by subtracting from all states and refusing an empty result.
 * It builds a deprecation notice for the include flags, while `canMoveTo` checks moves against a
 * per-state table built on first use.
 */
package archi.linked.converter.core

/**
 * The lifecycle state of a model entry, as read from its status value.
 *
 * A state decides whether an entry is published and which `adms:status` term the graph
 * carries for it, so an unrecognised value is refused rather than passed through.
 */
enum class LifecycleState(
    /** The token this state is written as. */
    val id: String,

    /** Whether an entry in this state is published. */
    val published: Boolean,

    /** Local name of the `adms:status` controlled-vocabulary term under [ADMS_STATUS_BASE]. */
    private val admsStatusLocalName: String
) {
    /** Not finished; not published. */
    DRAFT("draft", published = false, admsStatusLocalName = "UnderDevelopment"),

    /** Awaiting review; not published. */
    IN_REVIEW("in-review", published = false, admsStatusLocalName = "UnderDevelopment"),

    /** Published and current. */
    PUBLISH("publish", published = true, admsStatusLocalName = "Completed"),

    /** Published, but deprecated. */
    DEPRECATED("deprecated", published = true, admsStatusLocalName = "Deprecated"),

    /** Published, but withdrawn. */
    ARCHIVED("archived", published = true, admsStatusLocalName = "Withdrawn");

    /** Deprecated or archived. */
    val retired: Boolean get() = this == DEPRECATED || this == ARCHIVED

    /**
     * Whether an entry may move from the current state ([this]) into [next]. Staying in a
     * state is not a transition and is always allowed.
     */
    fun canMoveTo(next: LifecycleState): Boolean =
        next == this || next in transitionsTo

    /**
     * The selection and notice helpers take the raw flag values and split them with `tokens`
     * first, so repeated flags and comma lists are treated the same.
     */
    companion object {
        /** The default state. */
        val DEFAULT = PUBLISH

        /** The states that are published. */
        val PUBLISHED: Set<LifecycleState> = LifecycleState.entries
            .filter { it.published }.toSet()

        /** The states converted by default: all of them. */
        val DEFAULT_SELECTION: Set<LifecycleState> = LifecycleState.entries.toSet()

        /** The accepted tokens, comma-separated, for messages and help text. */
        val accepted: String get() = entries.joinToString(", ") { it.id }

        /**
         * Parses a status value after normalising it, or null when it is neither a state's
         * token nor one of the aliases `published` and `obsolete`.
         */
        fun parseOrNull(raw: String): LifecycleState? = byToken[normalise(raw)]

        /**
         * Parses a status value; an unrecognised one is refused.
         *
         * @param describeSource names the input in the error message.
         */
        fun parse(raw: String, describeSource: () -> String): LifecycleState =
            parseOrNull(raw) ?: throw IllegalArgumentException(
                "Unknown status '$raw' for ${describeSource()}. Accepted: $accepted. " +
                        "A status decides whether the entry is published and what the graph says about it, " +
                        "so an unrecognised one is refused rather than treated as publishable."
            )

        /**
         * The set a run converts: [DEFAULT_SELECTION] without the states named in
         * [excludeStates].
         *
         * Excluding every state is an error, since the run would convert nothing and write
         * an empty graph.
         */
        fun selection(excludeStates: List<String>): Set<LifecycleState> {
            // Each token is parsed strictly, so an unknown name throws instead of being skipped,
            // and duplicates collapse in the set; for example ["draft,in_review"] gives tokens
            // "draft" and "in_review", which normalise to {DRAFT, IN_REVIEW}.
            val excluded = excludeStates.tokens().map { parse(it) { "--exclude-states" } }.toSet()
            // Aliases work here too: excluding "published" removes PUBLISH.
            val selected = DEFAULT_SELECTION - excluded
            // Fails only when all five states were excluded.
            require(selected.isNotEmpty()) {
                "--exclude-states names every state ($accepted), so the run would convert nothing " +
                        "and write an empty graph. Leave at least one state in."
            }
            return selected
        }

        /**
         * A notice that `--include-states` and `--include-drafts` are deprecated and change
         * nothing, or null when neither names a state.
         *
         * `--include-drafts` counts as naming `draft`.
         *
         * @param includeStates the values passed to `--include-states`.
         */
        fun redundantSelectionNotice(includeStates: List<String>, includeDrafts: Boolean): String? {
            val included = includeStates.tokens()
            // The named values are not parsed, so they appear in the notice as written; for
            // example ["draft"] with includeDrafts true gives named ["draft"] and two flags.
            val named = (included + if (includeDrafts) listOf(DRAFT.id) else emptyList()).distinct()
            // Blank input such as "" or " , " yields no tokens, so with includeDrafts false no
            // notice is produced.
            if (named.isEmpty()) return null
            val flags = buildList {
                if (included.isNotEmpty()) add("--include-states")
                if (includeDrafts) add("--include-drafts")
            }
            // The verb and the closing sentence switch between singular and plural on the flag
            // count, so both flags give "no longer change" and "The flags are".
            return "${flags.joinToString(" and ")} ${if (flags.size > 1) "no longer change" else "no longer changes"} anything: " +
                    "every state is converted by default, so ${named.joinToString(", ")} would have " +
                    "been included regardless. ${if (flags.size > 1) "The flags are" else "The flag is"} " +
                    "deprecated and ignored. To leave states out, use --exclude-states."
        }

        /** Normalised token → state, including the aliases `published` and `obsolete`. */
        private val byToken: Map<String, LifecycleState> = buildMap {
            // Keys are stored in normalised form, so a lookup of " In_Review " becomes "in-review"
            // and matches.
            LifecycleState.entries.forEach { put(it.id, it) }
            // The alias keys differ from every id, so adding them overwrites no state's own token.
            put("published", PUBLISH)
            put("obsolete", DEPRECATED)
        }

        /** Base URI of the `adms:status` controlled vocabulary. */
        const val ADMS_STATUS_BASE = "http://purl.org/adms/status/"

        /** The `adms` namespace. */
        const val ADMS_NAMESPACE = "http://www.w3.org/ns/adms#"

        /** `adms:status` — the property that carries a state. */
        const val ADMS_STATUS = ADMS_NAMESPACE + "status"

        /** Canonicalise: trim, lowercase, and replace runs of whitespace and underscores with '-'. */
        private fun normalise(raw: String): String =
            raw.trim().lowercase().replace(Regex("[\\s_]+"), "-")

        /** Splits a list written as such: by repetition, or by commas within a value. */
        private fun List<String>.tokens(): List<String> =
            flatMap { it.split(",") }.map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** The states an entry in this state may move to. */
    val transitionsTo: Set<LifecycleState> by lazy {
        // Computed on first access, by which time every constant exists; the `when` covers all
        // five states with no else branch.
        when (this) {
            // A draft cannot reach PUBLISH directly; it must pass through IN_REVIEW.
            DRAFT -> setOf(IN_REVIEW)
            IN_REVIEW -> setOf(DRAFT, PUBLISH)
            PUBLISH -> setOf(IN_REVIEW, DEPRECATED, ARCHIVED)
            // Retired states can return to PUBLISH or switch to each other, but not go back to
            // DRAFT or IN_REVIEW.
            DEPRECATED -> setOf(PUBLISH, ARCHIVED)
            ARCHIVED -> setOf(PUBLISH, DEPRECATED)
        }
    }

    /** The `adms:status` term spelled as the full URI it is on the graph. */
    val admsStatus: String get() = ADMS_STATUS_BASE + admsStatusLocalName
}
