/*
 * Keeps a YAML record of the model id, view id and lifecycle state each source key was last
 * published under, and checks each run against it. The companion loads the recorded map once.
 * reconcile and reconcileWithheld then compare sources against that map and collect this run's
 * entries in a separate map, and write merges the two and rewrites the file. write belongs after
 * every reconcile call, because it only adds entries gathered in current. The recorded map is
 * never altered in memory.
 */
package archi.linked.converter.core

import java.io.File
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/**
 * What the converters have published before, kept beside the diagrams index.
 *
 * The index names the diagrams; it does not record which ids a source was
 * published under earlier. This is the converter's own memory of its previous
 * runs, so a re-minted id is noticed instead of silently replacing a published one.
 *
 * The file is generated and meant to be committed.
 */
class IdentityLock private constructor(
    private val file: File,
    private val recorded: Map<String, Entry>,
) {
    /** Once an identity is published, future runs must not quietly mint another. */
    data class Entry(
        val modelId: String,
        val viewId: String?,
        /**
         * The state the source was last published in.
         *
         * Nullable, which matters: the lock drives [reconcileState], so an unstated
         * state on either side skips the transition check.
         */
        val state: LifecycleState? = null,
    )

    /**
     * Entries seen this run, keyed like recorded. Insertion order does not matter, because write
     * sorts by key.
     */
    private val current = LinkedHashMap<String, Entry>()

    /** True when no lock was recorded and this run is baselining it. */
    val isNew: Boolean = recorded.isEmpty()

    /**
     * Compare what this run minted against what the repository enshrined.
     *
     * @throws IllegalArgumentException when an id changed without being declared.
     */
    fun reconcile(
        sourceKey: String,
        modelId: String,
        viewId: String?,
        formerModelIds: List<String> = emptyList(),
        formerViewIds: List<String> = emptyList(),
        /**
         * The state this source is published in now. Together with the state it
         * was locked at, this makes an illegal transition fail here.
         */
        state: LifecycleState? = null,
        allowChange: Boolean = false,
        allowStateChange: Boolean = false,
    ) {
        val previous = recorded[sourceKey]
        /**
         * This is stored before any check, so a later write carries this run's ids even for a
         * source the lock never had. A first sighting returns right after and is accepted
         * unchecked.
         */
        current[sourceKey] = Entry(modelId, viewId, state)
        if (previous == null) return

        /**
         * The state check runs before the allowChange exit, so --allow-identity-change alone does
         * not let an illegal lifecycle move through.
         */
        reconcileState(sourceKey, previous.state, state, allowStateChange)

        if (allowChange) return

        val unexplained = buildList {
            // A changed model id passes only when the old one is listed as former. Published as
            // 'm1', now 'm2', with formerModelIds ['m1'], gives no message.
            if (previous.modelId != modelId && previous.modelId !in formerModelIds)
                add("model id was published as '${previous.modelId}', now '$modelId'")
            // A view id recorded as null accepts any new view. A recorded view that is now null
            // counts as a change unless it is listed as former.
            if (previous.viewId != null && previous.viewId != viewId
                && previous.viewId !in formerViewIds
            )
                add("view id was published as '${previous.viewId}', now '$viewId'")
        }
        require(unexplained.isEmpty()) {
            "Identity change for '$sourceKey': ${unexplained.joinToString("; ")}. " +
                "Declare the previous id under formerIds:, or pass --allow-identity-change."
        }
    }

    /**
     * Hold the published lifecycle sequence to the diagram's own vocabulary.
     *
     * The state machine in [LifecycleState] already states which moves are
     * legitimate; this is that rule applied at the place that knows both the
     * history and what is being asked. Refusing here is refusing before anything is
     * written.
     */
    private fun reconcileState(
        sourceKey: String,
        previous: LifecycleState?,
        current: LifecycleState?,
        allowStateChange: Boolean,
    ) {
        // An unknown state on either side, or the override flag, skips the check entirely.
        if (previous == null || current == null || allowStateChange) return
        require(previous.canMoveTo(current)) {
            "Illegal state change for '$sourceKey': " +
                "'${previous.id}' cannot become '${current.id}'. ${explain(previous, current)} " +
                "Allowed from '${previous.id}': ${previous.transitionsTo.joinToString(", ") { it.id }}. " +
                "Move through one of those, or pass --allow-state-change."
        }
    }

    private fun explain(previous: LifecycleState, current: LifecycleState): String = when {
        current == LifecycleState.DRAFT && previous.published ->
            "'${previous.id}' has been published, and a published diagram cannot become " +
                "work in progress again — its IRIs are already public. Send it to " +
                "'in-review' instead."
        previous == LifecycleState.DRAFT && current == LifecycleState.PUBLISH ->
            "That would publish without the validation 'in-review' exists to require."
        else ->
            "The lifecycle does not connect those two states."
    }

    /**
     * Check the entries that were published but withheld this run.
     *
     * These are the ones the model walker never meets, so they were invisible to
     * [reconcileState]. Each recorded entry gets its new state checked and locked;
     * for one that was published before, a message explaining that its IRIs stop
     * resolving is returned.
     */
    fun reconcileWithheld(
        withheld: Collection<ModelMetadata>,
        allowStateChange: Boolean = false,
    ): List<String> {
        // Recorded keys are normalized source paths, the same key [reconcile] records.
        val events = mutableListOf<String>()
        for (entry in withheld) {
            val key = DiagramsIndex.normalizePath(entry.fileName)
            // Withheld sources that were never recorded are skipped and not added to current, so
            // write leaves them out of the file.
            val previous = recorded[key] ?: continue // not published before; nothing to move
            val state = entry.effectiveState
            reconcileState(key, previous.state, state, allowStateChange)
            // This keeps the previously published ids and updates only the state, since a withheld
            // source mints no new ids this run.
            current[key] = previous.copy(state = state)
            val before = previous.state
            // The warning depends on the recorded state. If the new state could not be reached
            // from it, reconcileState would already have thrown, so no message is added.
            if (before != null && before.published) {
                events +=
                    "'${entry.fileName}' was published as '${before.id}' and is now '${state.id}', " +
                        "which this run excludes, so it is left out and its IRIs stop resolving. " +
                        "Drop '${state.id}' from --exclude-states to keep publishing it while it is out of use."
            }
        }
        return events
    }

    fun write() {
        // A run that reconciled nothing leaves the existing file untouched.
        if (current.isEmpty()) return
        // Adding the maps lets current win on shared keys, while sources recorded earlier but not
        // met this run are kept.
        val merged = recorded + current
        val out = buildString {
            appendLine("# Identities published by the converters. Generated — commit this file.")
            appendLine("# A change to an id here is a change to published IRIs; see ADR 0003.")
            appendLine("identities:")
            // Sorting the keys gives a stable file, so reruns with the same results produce no
            // diff.
            // Keys and ids are written as YAML scalars, quoted where YAML would otherwise read a
            // number, boolean or null, or stop at ': ' or '#', so each reads back as the same text.
            for ((source, entry) in merged.toSortedMap()) {
                appendLine("  ${scalar(source)}:")
                appendLine("    model: ${scalar(entry.modelId)}")
                entry.viewId?.let { appendLine("    view: ${scalar(it)}") }
                entry.state?.let { appendLine("    status: ${it.id}") }
            }
        }
        file.parentFile?.mkdirs()
        file.writeText(out)
    }

    /** One dumper for every key and id this lock writes. */
    private val scalars = Yaml(DumperOptions().apply { splitLines = false })

    private fun scalar(text: String): String = scalars.dump(text).trimEnd()

    companion object {
        const val FILE_NAME = "identity-lock.yaml"

        /** Beside the index, so the two are written by one command and read together. */
        fun beside(indexFile: File?): IdentityLock? =
            indexFile?.let { at(File(it.parentFile ?: File("."), FILE_NAME)) }

        fun at(file: File): IdentityLock = IdentityLock(file, read(file))

        @Suppress("UNCHECKED_CAST")
        private fun read(file: File): Map<String, Entry> {
            // A missing file, an empty document or a document without an identities map each yield
            // no recorded entries, which makes isNew true.
            if (!file.isFile) return emptyMap()
            val data = Yaml().load<Any?>(file.readText()) as Map<String, Any?>? ?: return emptyMap()
            val identities = data["identities"] as? Map<*, *> ?: return emptyMap()
            return identities.mapNotNull { (source, raw) ->
                val body = raw as Map<*, *>
                // Entries without a model field are dropped. An unrecognized status string becomes
                // a null state, which later disables the transition check for that source.
                val model = body["model"]?.toString() ?: return@mapNotNull null
                val state = body["status"]?.toString()
                    ?.let { LifecycleState.parseOrNull(it) }
                (source as String) to Entry(model, body["view"]?.toString(), state)
            }.toMap()
        }
    }
}
