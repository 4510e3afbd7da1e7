/*
 * Describes one output artifact and turns command-line --output strings into a list of them.
 * fromOptions resolves the --format default, and parseAll then runs parse on each value and
 * rejects repeated paths. parse peels up to two trailing colon tokens off a value, takes the
 * format from the first source that gives one, and defaults the profile to FULL. Bad input
 * surfaces as IllegalArgumentException, while a format that contradicts the file extension is only
 * reported through the warn callback.
 */
package archi.linked.converter.core

import java.io.File

/**
 * One artifact to produce from a conversion: a [file] to write, in a [format], and with
 * the views in it rendered according to a [profile].
 *
 * A run may name several of these, so that a single conversion produces several files.
 */
data class OutputSpec(
    val file: File,
    val format: OutputFormat,
    val profile: ViewProfile
) {
    /**
     * The path followed by the format and, when the profile filters, the profile id.
     */
    override fun toString(): String =
        file.path + " (" + format.name + (if (profile.isFiltering) ", " + profile.id else "") + ")"

    companion object {
        /**
         * Help text for the output option.
         */
        const val OUTPUT_HELP =
            "Output artifact, as path[:FORMAT[:PROFILE]]. Repeatable: give it several times to " +
            "write several artifacts from one conversion. FORMAT is TRIG, TURTLE, JSONLD, RDFXML, " +
            "NTRIPLES or NQUADS, defaulting to the file extension or --format. PROFILE is full, " +
            "no-geometry, no-views or no-diagrams (default: full): full is everything; no-geometry " +
            "keeps the diagrams and what is on them but drops coordinates and styling; no-views " +
            "says which diagrams exist without their contents; no-diagrams is the architecture " +
            "alone. Example: " +
            "-o out/m.trig -o out/m.ttl -o out/m-model.ttl:TURTLE:no-diagrams"

        /**
         * Help text for the format option — the default each bare output path falls back to,
         * which per-output `:FORMAT` overrides.
         */
        const val FORMAT_HELP =
            "Default output format for any --output that does not name one: TRIG | TURTLE | JSONLD " +
            "| RDFXML | NTRIPLES | NQUADS. Optional — the file extension is used when neither is " +
            "given."

        /**
         * Parses one `path[:FORMAT[:PROFILE]]` value into an [OutputSpec]. The format comes
         * from the value itself, then [fallbackFormat], then the file extension, then
         * [lastResort]; [warn] is told when the chosen format differs from the extension's.
         */
        fun parse(
            raw: String,
            fallbackFormat: OutputFormat? = null,
            lastResort: OutputFormat? = null,
            warn: (String) -> Unit = {}
        ): OutputSpec {
            val value = raw.trim()
            require(value.isNotEmpty()) { "An --output value cannot be empty." }
            var path = value
            var format: OutputFormat? = null
            var profile: ViewProfile? = null
            // Each pass splits at the last colon and tests the tail as a profile before a format,
            // so the two tokens may come in either order. A tail that neither parser accepts
            // leaves path unchanged, so the second pass sees it again and the colon stays in the
            // file name. For "m.ttl:TURTLE:TRIG", TRIG becomes the format and "m.ttl:TURTLE" stays
            // the path, because a second format token is not taken.
            repeat(2) {
                val cut = path.lastIndexOf(':')
                // With no colon left, return@repeat ends only the current pass, and the next pass
                // finds none either.
                if (cut < 0) return@repeat
                val tail = path.substring(cut + 1)
                val head = path.substring(0, cut)
                when {
                    profile == null && ViewProfile.fromString(tail) != null -> {
                        profile = ViewProfile.fromString(tail)
                        path = head
                    }
                    format == null && OutputFormat.fromToken(tail) != null -> {
                        format = OutputFormat.fromToken(tail)
                        path = head
                    }
                }
            }
            // A value made only of tokens, such as ":TURTLE", peels down to an empty path and
            // fails here.
            require(path.isNotEmpty()) {
                "No file path in --output '$raw': it is all format and profile tokens. " +
                "The shape is path[:FORMAT[:PROFILE]], for example 'out/model.ttl:TURTLE:no-diagrams'."
            }
            val byExtension = OutputFormat.fromFileName(path)
            // An explicit :FORMAT beats --format, which beats the extension. So "m.ttl" with
            // --format TRIG is written as TRIG and triggers the warning below.
            val resolved = format ?: fallbackFormat ?: byExtension ?: lastResort
            require(resolved != null) {
                "Cannot tell what format to write '$path' in. Its extension names none of " +
                "${OutputFormat.entries.joinToString(", ") { it.name }}, and neither the " +
                "--output value nor --format says. Add one, e.g. '$path:TURTLE'."
            }
            // No warning is given when the extension is unknown or absent, since byExtension is
            // then null.
            if (byExtension != null && byExtension != resolved) {
                warn(
                    "Output '$path' is being written as $resolved though its extension suggests " +
                    "$byExtension. Writing it anyway; rename the file or change the format if that " +
                    "was not deliberate."
                )
            }
            return OutputSpec(File(path), resolved, profile ?: ViewProfile.FULL)
        }

        /**
         * Resolves the whole set of --output values from the command line.
         *
         * [formatName] is the --format option, which supplies the default format for any
         * output that names none of its own. [lastResort] is used only when neither that
         * nor the file's extension gives a format.
         */
        fun fromOptions(
            raws: List<String>,
            formatName: String?,
            lastResort: OutputFormat? = null,
            warn: (String) -> Unit = {}
        ): List<OutputSpec> {
            // An empty list is rejected before --format is even checked.
            require(raws.isNotEmpty()) { "At least one --output is required." }
            val fallbackFormat = formatName?.let {
                // An unknown --format throws the same IllegalArgumentException type that require
                // raises, so callers handle one kind of failure. Either a name or an extension
                // such as "ttl" is accepted.
                OutputFormat.fromToken(it) ?: throw IllegalArgumentException(
                    "Unknown --format '$it'. Accepted: ${OutputFormat.entries.joinToString(", ") { f -> f.name }} " +
                    "(a file extension such as 'ttl' or 'trig' is also understood)."
                )
            }
            return parseAll(raws, fallbackFormat, lastResort, warn)
        }

        /**
         * Parses every raw output string into a spec, rejecting a list that names the same
         * file more than once, since one would overwrite another.
         */
        fun parseAll(
            raws: List<String>,
            fallbackFormat: OutputFormat? = null,
            lastResort: OutputFormat? = null,
            warn: (String) -> Unit = {}
        ): List<OutputSpec> {
            // Every value is parsed before duplicates are checked, so the first malformed value
            // throws, and warnings may already have been sent for earlier ones.
            val specs = raws.map { parse(it, fallbackFormat, lastResort, warn) }
            // Paths are compared as File.path strings. So "m.ttl" and "m.ttl:TRIG" collide even
            // with different formats, while "m.ttl" and "./m.ttl" count as distinct.
            val duplicates = specs.groupBy { it.file.path }.filterValues { it.size > 1 }
            require(duplicates.isEmpty()) {
                "The same output path was given more than once: ${duplicates.keys.joinToString(", ")}. " +
                "Each --output must name a different file, or one would overwrite another."
            }
            return specs
        }
    }
}
