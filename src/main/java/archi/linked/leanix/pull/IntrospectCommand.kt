/*
 * Reports the fact sheet types a workspace's GraphQL schema declares, and can seed a pull
 * configuration from them. run gets the schema data either from a saved file or, through
 * fetchSchema, from the API. It optionally saves that data, extracts the types with
 * SchemaIntrospection and prints them through report. Only when types were found and --output is
 * given does it hand them to ConfigWriter along with the --type filter; the printed report is
 * never filtered.
 */
package archi.linked.leanix.pull

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.File
import org.slf4j.LoggerFactory
import picocli.CommandLine

@CommandLine.Command(
  name = "introspect",
  mixinStandardHelpOptions = true,
  description = [
    "Read a workspace's GraphQL schema and report the fact sheet types and relation fields it declares.",
    "",
    "Use this before the first pull. A LeanIX metamodel is configured per tenant, so the field names in",
    "the built-in configuration are the documented ones rather than yours — and a field that does not",
    "exist is a GraphQL error that fails the whole query for its type. Introspection reads what the API",
    "will actually accept.",
    "",
    "  leanix-pull introspect --subdomain acme -o config/leanix-pull.yml",
    "",
    "Then convert an export and run 'leanix2linkedarchi mapping-report' on it to see which of those",
    "relations reach a published LeanIX class and which fall back.",
  ],
)
class IntrospectCommand : Runnable {

  private val log = LoggerFactory.getLogger(IntrospectCommand::class.java)

  /**
   * Supplies the subdomain and token; used by fetchSchema and for the subdomain passed to
   * ConfigWriter.
   */
  @CommandLine.Mixin
  var connection: ConnectionOptions = ConnectionOptions()

  @CommandLine.Option(
    names = ["-o", "--output"],
    description = ["Write a pull configuration for the types found. Never overwrites an existing file: a configuration is edited after it is generated, and regenerating over the top would discard that."],
  )
  var output: File? = null

  @CommandLine.Option(
    names = ["--type"],
    description = ["Restrict the written configuration to these types. The report always covers all."],
    split = ",",
  )
  /**
   * Split on commas, so --type A,B and a repeated --type give the same list.
   */
  var types: List<String> = emptyList()

  @CommandLine.Option(
    names = ["--schema"],
    description = [
      "Read a previously saved introspection response instead of calling the API. For working offline, " +
        "and for reviewing what a workspace looked like at a point in time.",
    ],
  )
  var schemaFile: File? = null

  @CommandLine.Option(
    names = ["--save-schema"],
    description = ["Save the raw introspection response, for offline reuse with --schema."],
  )
  var saveSchema: File? = null

  override fun run() {
    val data = if (schemaFile != null) {
      // schemaFile is a mutable property, so Kotlin cannot smart-cast it after the null test.
      val file = schemaFile!!
      require(file.exists()) { "Schema file not found: ${file.absolutePath}" }
      val root = Gson().fromJson(file.readText(), JsonObject::class.java)
        ?: throw IllegalArgumentException("${file.name} is not a JSON object.")
      // A saved file may hold the full response with its data wrapper or the bare data object, and
      // both are accepted; a file saved with --save-schema during a --schema run holds the
      // unwrapped object, which this fallback reads back.
      root.getAsJsonObject("data") ?: root
    } else {
      fetchSchema()
    }

    // Saving happens before the empty check, so the response is still written when no type is
    // found, as the warning below advises.
    saveSchema?.let {
      it.parentFile?.mkdirs()
      it.writeText(GsonBuilder().setPrettyPrinting().create().toJson(data) + "\n", Charsets.UTF_8)
      println("Saved the introspection response to ${it.path}")
    }

    val factSheetTypes = SchemaIntrospection.factSheetTypes(data)
    if (factSheetTypes.isEmpty()) {
      val message = "No type in this schema implements BaseFactSheet, so no fact sheet type " +
        "could be identified. Either introspection is restricted on this endpoint, or this schema " +
        "names that interface differently — run with --save-schema and look for the interface the " +
        "fact sheet types share."
      log.warn(message)
      System.err.println("[WARN] $message")
      // Returns normally without a report or a configuration, so the command does not fail here.
      return
    }

    report(factSheetTypes)

    output?.let {
      // The subdomain is trimmed before ConfigWriter receives it, and types narrows only what is
      // written, not what was reported.
      val written = ConfigWriter.writeIfAbsent(it, factSheetTypes, connection.subdomain.trim(), types)
      println(
        if (written) "Wrote ${it.path} — review the field selections, then pull with --config."
        else "${it.path} already exists and was left alone.",
      )
    }
  }

  private fun fetchSchema(): JsonObject {
    val endpoints = connection.endpoints()
    val token = connection.token()
    log.info("Introspecting {}", endpoints.graphQlUrl)
    // The token from the options goes through LeanIxAuth.accessToken first, and the client's
    // warnings are printed to stderr rather than logged.
    val client = GraphQlClient(
      endpoints = endpoints,
      accessToken = LeanIxAuth.accessToken(endpoints, token),
      onRetry = { System.err.println("[WARN] $it") },
    )
    return client.execute(SchemaIntrospection.QUERY)
  }

  private fun report(types: List<SchemaIntrospection.FactSheetType>) {
    println("${types.size} fact sheet type(s) declared by this workspace:")
    println()
    for (t in types) {
      // Produces lines such as '  Application  (12 scalar field(s), lifecycle)', each followed by
      // one indented line per relation field.
      val lifecycle = if (t.hasLifecycle) ", lifecycle" else ""
      println("  ${t.name}  (${t.scalarFields.size} scalar field(s)$lifecycle)")
      if (t.relationFields.isEmpty()) {
        println("      no relation fields")
      } else {
        for (relation in t.relationFields) println("      $relation")
      }
    }
    println()
    // Totals across all types, including those with no relation fields.
    val relationTotal = types.sumOf { it.relationFields.size }
    println(
      "${types.size} type(s), $relationTotal relation field(s). Field and relation names are per " +
        "workspace, so these are the authoritative ones — not the built-in defaults.",
    )
  }
}
