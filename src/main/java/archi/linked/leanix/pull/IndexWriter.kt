/*
 * Generates a starter YAML index for a LeanIX export, and derives a default model id from a tenant
 * subdomain. writeIfAbsent validates both ids and returns early when the target exists. Otherwise
 * it builds the text line by line, using relativise for the view's file path and escape for the
 * quoted title and description. modelIdFor is independent of writeIfAbsent and only shares its
 * pattern check.
 */
package archi.linked.leanix.pull

import archi.linked.converter.core.DiagramsIndex
import java.io.File

/**
 * Writes a one-model index next to the export, for a workspace that has no index yet.
 *
 * The generated file is a starting point. Statements a LeanIX export has no field for, such as
 * status, architecture state, links and data, are added to it by hand afterwards.
 *
 * It is generated once and then owned by hand: an existing file is never overwritten.
 */
object IndexWriter {

  /**
   * @param file       where to write; normally the export file's sibling, so the relative path
   *                   in the index resolves
   * @param exportFile the csv.zip the model reads, relativised against [file]'s directory
   * @param modelId    must pass [DiagramsIndex.ID_PATTERN] — it becomes an IRI path segment
   * @param viewId     the model's single view; `factsheets` by default
   * @return false when [file] already exists and was left alone
   */
  fun writeIfAbsent(
    file: File,
    exportFile: File,
    modelId: String,
    viewId: String = DEFAULT_VIEW_ID,
    title: String? = null,
    factSheetTypes: List<String> = emptyList(),
  ): Boolean {
    // Both ids are validated before the existence check, so a bad id is reported even when the
    // file is already there and would have been left alone.
    require(DiagramsIndex.ID_PATTERN.matches(modelId)) {
      "'$modelId' cannot be a model id: it becomes an IRI path segment, so it must match " +
        "${DiagramsIndex.ID_PATTERN.pattern} — lowercase letters and digits, optionally with '-', '_' or '.'."
    }
    require(DiagramsIndex.ID_PATTERN.matches(viewId)) {
      "'$viewId' cannot be a view id: it must match ${DiagramsIndex.ID_PATTERN.pattern}."
    }
    if (file.exists()) return false

    // Relativised against the index's own directory: index /w/index.yml and export
    // /w/export/x.csv.zip give export/x.csv.zip.
    val relativePath = relativise(exportFile, file.parentFile)
    // Null for an empty type list, which suppresses the description line below; otherwise a
    // comma-separated list such as Application, ITComponent.
    val scope = factSheetTypes.takeIf { it.isNotEmpty() }?.joinToString(", ")
    // Creates missing parent directories so that writeText does not fail on a new nested path.
    file.parentFile?.mkdirs()

    file.writeText(buildString {
      appendLine("# Fact sheet index for the LeanIX export, read by leanix2linkedarchi.")
      appendLine("#")
      appendLine("# Generated once by 'leanix-pull', then yours to edit: a later pull will not")
      appendLine("# overwrite it. Add status:, architectureState:, links: and data: here — the")
      appendLine("# index is the only route for statements a LeanIX export has no field for.")
      appendLine("model:")
      appendLine("  id: $modelId")
      // Free text is double-quoted and escaped, while modelId and viewId are written bare, relying
      // on the pattern checks at the top.
      if (title != null) appendLine("  title: \"${escape(title)}\"")
      if (scope != null) appendLine("  description: \"Fact sheet types in scope: ${escape(scope)}\"")
      appendLine("views:")
      appendLine("  - id: $viewId")
      appendLine("    file: $relativePath")
      // Every generated view is marked publish.
      appendLine("    status: publish")
    }, Charsets.UTF_8)
    return true
  }

  /**
   * The model id a workspace gets when the caller does not choose one.
   *
   * The leading label of the subdomain, case-folded and with punctuation collapsed to '-', since a
   * model id is an IRI path segment; prefixed with `leanix-`. The result is checked against
   * [DiagramsIndex.ID_PATTERN].
   */
  fun modelIdFor(subdomain: String): String {
    val host = subdomain.trim()
      .removePrefix("https://").removePrefix("http://")
      .trimEnd('/')
      // Drop any subdomain structure beyond the leading label: 'acme.leanix.net' and
      // 'acme.eu.leanix.net' should both read as the tenant, not the host suffix.
    val slug = host.substringBefore('.')
      .lowercase()
      .replace(Regex("[^a-z0-9._-]+"), "-")
      .trim('-')
    require(slug.isNotEmpty() && DiagramsIndex.ID_PATTERN.matches(slug)) {
      "No usable model id could be derived from '$subdomain'. Pass --model-id."
    }
    return "leanix-$slug"
  }

  // Path of the target relative to the base directory, with '/' separators; the bare file name
  // when there is no base or the path cannot be relativised.
  private fun relativise(target: File, base: File?): String {
    if (base == null) return target.name
    // Path.relativize throws for paths it cannot relate, such as ones on different roots, and that
    // case falls back to the bare name.
    val rel = runCatching { base.absoluteFile.toPath().relativize(target.absoluteFile.toPath()).toString() }
      .getOrDefault(target.name)
    // Separators are normalised so the written path is the same on every platform; an empty
    // result, when target and base are the same path, also falls back to the name.
    return rel.replace(File.separatorChar, '/').ifEmpty { target.name }
  }

  /**
   * Backslashes are doubled first so the backslash added before each quote is not doubled again:
   * a"b\c becomes a\"b\\c.
   */
  private fun escape(text: String): String = text.replace("\\", "\\\\").replace("\"", "\\\"")

  /** The view id written into a generated index; see [writeIfAbsent]. */
  const val DEFAULT_VIEW_ID = "factsheets"
}
