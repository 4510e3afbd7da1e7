/*
 * Supplies picocli's --version text from the Implementation-Version entry of the JAR manifest, or
 * dev when the package or that entry is absent.
 */
package archi.linked.converter.core.cli

import picocli.CommandLine

/**
 * Reads the implementation version from JAR manifest and supplies it to picocli
 * for `--version` output, falling back to `dev` when none is set.
 */
class ManifestVersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> {
        val pkg = this::class.java.getPackage()
        val version = pkg?.implementationVersion ?: "dev"
        // The backslash stops Kotlin interpolating the text, so picocli receives
        // ${COMMAND-FULL-NAME} literally and replaces it with the command's full name.
        return arrayOf("\${COMMAND-FULL-NAME} $version")
    }
}
