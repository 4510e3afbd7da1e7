/*
 * Stand-in for the LeanIX server, for machines that have none. It is not LeanIX: it serves only
 * the three endpoints leanix-pull calls — the OAuth2 token, Pathfinder GraphQL and the Pathfinder
 * bookmarks list — from the JSON files in a data folder (schema.json, factsheets.json,
 * bookmarks.json). Each answer is computed from the request: fact sheets are filtered by the types
 * the query names, paged by `first`/`after`, and cut to the fields the query selects; a field the
 * schema does not declare fails the query as a GraphQL error; bookmarks are filtered by type and
 * paged by `size`/`page`.
 *
 * Start: java -cp target/test-classes:target/leanix-pull.jar stubs.leanix.LeanIxStandInKt PORT DATA_DIR API_TOKEN
 */
package stubs.leanix

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

fun main(args: Array<String>) {
    require(args.size == 3) { "Usage: LeanIxStandInKt PORT DATA_DIR API_TOKEN" }
    val server = LeanIxStandIn(File(args[1]), args[2]).start(args[0].toInt())
    println("LeanIX stand-in listening on http://localhost:${server.address.port}")
}

class LeanIxStandIn(dataDir: File, private val apiToken: String) {

    /** One selected field; `onType` is set for an inline fragment `... on Type { }`. */
    private class Field(val name: String, val onType: String? = null, val sub: List<Field>? = null)

    private class GraphQlError(message: String) : Exception(message)

    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val schema = read(File(dataDir, "schema.json"))
    private val baseFields = schema.getAsJsonArray("baseFields").map { it.asString }
    private val types = schema.getAsJsonObject("types").entrySet()
        .associate { (name, fields) -> name to baseFields + fields.asJsonArray.map { it.asString } }
    private val factSheets = read(File(dataDir, "factsheets.json")).getAsJsonArray("factSheets").map { it.asJsonObject }
    private val bookmarks = read(File(dataDir, "bookmarks.json")).getAsJsonArray("bookmarks").map { it.asJsonObject }
    /**
     * Issued tokens are kept for the server's whole life and never checked against expiry, so one
     * stays valid past the 3600 seconds it advertises, unlike an OAuth2 server, which refuses an
     * expired token.
     */
    private val issued = ConcurrentHashMap.newKeySet<String>()

    private fun read(file: File): JsonObject = gson.fromJson(file.readText(), JsonObject::class.java)

    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/services/mtm/v1/oauth2/token") { respond(it, ::token) }
        server.createContext("/services/pathfinder/v1/graphql") { respond(it, ::graphQl) }
        server.createContext("/services/pathfinder/v1/bookmarks") { respond(it, ::bookmarkList) }
        server.start()
        return server
    }

    private fun respond(exchange: HttpExchange, handler: (HttpExchange) -> Pair<Int, JsonElement>) {
        val (status, body) = handler(exchange)
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }

    private fun token(exchange: HttpExchange): Pair<Int, JsonElement> {
        if (exchange.requestMethod != "POST") return 405 to error("POST only")
        val expected = "Basic " + Base64.getEncoder().encodeToString("apitoken:$apiToken".toByteArray())
        if (exchange.requestHeaders.getFirst("Authorization") != expected) return 401 to error("invalid_client")
        val form = exchange.requestBody.readBytes().decodeToString()
        if ("grant_type=client_credentials" !in form) return 400 to error("unsupported_grant_type")
        val accessToken = UUID.randomUUID().toString()
        issued += accessToken
        return 200 to JsonObject().apply {
            addProperty("access_token", accessToken)
            addProperty("token_type", "bearer")
            addProperty("expires_in", 3600)
        }
    }

    private fun authorised(exchange: HttpExchange): Boolean =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") in issued

    private fun graphQl(exchange: HttpExchange): Pair<Int, JsonElement> {
        if (exchange.requestMethod != "POST") return 405 to error("POST only")
        if (!authorised(exchange)) return 401 to error("unauthorized")
        val request = gson.fromJson(exchange.requestBody.readBytes().decodeToString(), JsonObject::class.java)
        val query = request.get("query").asString
        val variables = request.getAsJsonObject("variables") ?: JsonObject()
        return try {
            val data = JsonObject()
            for (field in parse(query)) {
                val value = when (field.name) {
                    "__schema" -> introspection()
                    "allFactSheets" -> allFactSheets(query, variables, field)
                    else -> throw GraphQlError("Cannot query field \"${field.name}\" on type \"Query\".")
                }
                data.add(field.name, project(value, field.sub))
            }
            200 to JsonObject().apply { add("data", data) }
        } catch (e: GraphQlError) {
            200 to JsonObject().apply {
                add("errors", JsonArray().apply { add(JsonObject().apply { addProperty("message", e.message) }) })
                add("data", JsonNull.INSTANCE)
            }
        }
    }

    /** The selection set of the query's operation, with arguments skipped. */
    private fun parse(query: String): List<Field> {
        val tokens = TOKEN.findAll(query).map { it.value }.toList()
        var i = tokens.indexOf("{")
        if (i < 0) throw GraphQlError("Syntax Error: the query has no selection set.")
        fun selection(): List<Field> {
            i++
            val fields = mutableListOf<Field>()
            while (tokens[i] != "}") {
                if (tokens[i] == "...") {
                    // Only inline fragments of the form "... on Type" are read; GraphQL also
                    // allows named fragment spreads, which this parser would misread.
                    val type = tokens[i + 2]
                    i += 3
                    fields += Field("...", type, selection())
                    continue
                }
                val name = tokens[i++]
                if (tokens[i] == "(") {
                    var depth = 0
                    do {
                        if (tokens[i] == "(") depth++ else if (tokens[i] == ")") depth--
                        i++
                    } while (depth > 0)
                }
                fields += Field(name, sub = if (tokens[i] == "{") selection() else null)
            }
            i++
            return fields
        }
        return try { selection() } catch (e: IndexOutOfBoundsException) {
            throw GraphQlError("Syntax Error: unexpected end of the query.")
        }
    }

    private fun allFactSheets(query: String, variables: JsonObject, field: Field): JsonObject {
        val node = field.sub?.firstOrNull { it.name == "edges" }?.sub?.firstOrNull { it.name == "node" }
        node?.sub?.let { check(it, baseFields, "BaseFactSheet") }
        // The type filter is taken from the query text only and paging from variables only,
        // whereas a GraphQL server accepts any argument either inline or through variables.
        val keys = FACET.find(query)?.groupValues?.get(1)?.let { list ->
            Regex("\"([^\"]+)\"").findAll(list).map { it.groupValues[1] }.toList()
        }
        val all = factSheets.filter { keys == null || it.get("type").asString in keys }
        val first = variables.get("first")?.takeUnless { it.isJsonNull }?.asInt ?: all.size
        val after = variables.get("after")?.takeUnless { it.isJsonNull }?.asString
        val start = if (after == null) 0 else all.indexOfFirst { it.get("id").asString == after } + 1
        if (after != null && start == 0) throw GraphQlError("Invalid cursor \"$after\".")
        val page = all.drop(start).take(first)
        return JsonObject().apply {
            addProperty("totalCount", all.size)
            add("pageInfo", JsonObject().apply {
                addProperty("hasNextPage", start + page.size < all.size)
                addProperty("endCursor", page.lastOrNull()?.get("id")?.asString)
            })
            add("edges", JsonArray().apply { page.forEach { add(JsonObject().apply { add("node", expand(it)) }) } })
        }
    }

    /** Fails the query for a field its type does not declare, as a workspace's schema would. */
    private fun check(selection: List<Field>, declared: List<String>, typeName: String) {
        for (field in selection) {
            if (field.onType != null) {
                val fields = types[field.onType] ?: throw GraphQlError("Unknown type \"${field.onType}\".")
                check(field.sub.orEmpty(), fields, field.onType)
            } else if (field.name !in declared) {
                throw GraphQlError("Cannot query field \"${field.name}\" on type \"$typeName\".")
            }
        }
    }

    /** A fact sheet with its relations, kept in the data file as lists of target ids, as edges. */
    private fun expand(factSheet: JsonObject): JsonObject {
        val out = factSheet.deepCopy()
        for ((name, value) in factSheet.entrySet()) {
            if (!RELATION.matches(name)) continue
            val edges = JsonArray()
            for (targetId in value.asJsonArray.map { it.asString }) {
                val target = factSheets.first { it.get("id").asString == targetId }
                edges.add(JsonObject().apply {
                    add("node", JsonObject().apply {
                        val id = factSheet.get("id").asString
                        addProperty("id", UUID.nameUUIDFromBytes("$id/$name/$targetId".toByteArray()).toString())
                        add("activeFrom", JsonNull.INSTANCE)
                        add("activeUntil", JsonNull.INSTANCE)
                        add("description", JsonNull.INSTANCE)
                        add("factSheet", JsonObject().apply {
                            addProperty("id", targetId)
                            add("type", target.get("type"))
                            add("name", target.get("name"))
                        })
                    })
                })
            }
            out.add(name, JsonObject().apply { add("edges", edges) })
        }
        return out
    }

    /** Keeps only what [selection] asks for; a fragment applies when the object's `type` matches. */
    private fun project(value: JsonElement?, selection: List<Field>?): JsonElement {
        if (value == null || value.isJsonNull) return JsonNull.INSTANCE
        if (selection == null) return value
        if (value.isJsonArray) return JsonArray().apply { value.asJsonArray.forEach { add(project(it, selection)) } }
        val source = value.asJsonObject
        val out = JsonObject()
        for (field in selection) {
            if (field.onType == null) out.add(field.name, project(source.get(field.name), field.sub))
            else if (source.get("type")?.asString == field.onType) {
                project(source, field.sub).asJsonObject.entrySet().forEach { (k, v) -> out.add(k, v) }
            }
        }
        return out
    }

    /** `__schema.types`: the BaseFactSheet interface, one object type per declared fact sheet type. */
    private fun introspection(): JsonObject {
        // Answers only __schema.types, while GraphQL introspection also gives queryType,
        // directives and the other schema fields.
        val list = JsonArray()
        list.add(type("BaseFactSheet", "INTERFACE", baseFields, emptyList()))
        types.forEach { (name, fields) -> list.add(type(name, "OBJECT", fields, listOf("BaseFactSheet"))) }
        list.add(JsonObject().apply { addProperty("name", "String"); addProperty("kind", "SCALAR") })
        return JsonObject().apply { add("types", list) }
    }

    private fun type(name: String, kind: String, fields: List<String>, interfaces: List<String>) = JsonObject().apply {
        addProperty("name", name)
        addProperty("kind", kind)
        add("interfaces", JsonArray().apply { interfaces.forEach { add(JsonObject().apply { addProperty("name", it) }) } })
        add("fields", JsonArray().apply { fields.forEach { add(JsonObject().apply {
            addProperty("name", it)
            add("type", fieldType(it))
        }) } })
    }

    private fun fieldType(field: String): JsonObject {
        fun ref(kind: String, name: String?, ofType: JsonObject? = null) = JsonObject().apply {
            addProperty("kind", kind)
            addProperty("name", name)
            add("ofType", ofType ?: JsonNull.INSTANCE)
        }
        return when {
            field == "id" -> ref("NON_NULL", null, ref("SCALAR", "ID"))
            field == "tags" -> ref("LIST", null, ref("OBJECT", "Tag"))
            RELATION.matches(field) || field in OBJECT_FIELDS -> ref("OBJECT", field.replaceFirstChar(Char::uppercase))
            else -> ref("SCALAR", "String")
        }
    }

    private fun bookmarkList(exchange: HttpExchange): Pair<Int, JsonElement> {
        if (exchange.requestMethod != "GET") return 405 to error("GET only")
        if (!authorised(exchange)) return 401 to error("unauthorized")
        val params = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8)
        }
        val type = params["bookmarkType"]
        val matching = bookmarks.filter { type == null || it.get("type").asString == type }
        val size = params["size"]?.toInt() ?: 100
        val page = params["page"]?.toInt() ?: 0
        return 200 to JsonObject().apply {
            addProperty("status", "OK")
            addProperty("total", matching.size)
            add("data", JsonArray().apply { matching.drop(page * size).take(size).forEach(::add) })
        }
    }

    private companion object {
        val TOKEN = Regex("""\.\.\.|"(?:\\.|[^"\\])*"|[A-Za-z_$][A-Za-z0-9_]*|\S""")
        val FACET = Regex("""facetKey:\s*"FactSheetTypes"[^}]*keys:\s*\[([^\]]*)]""")
        val RELATION = Regex("^rel[A-Z].*")
        val OBJECT_FIELDS = setOf("completion", "subscriptions", "lifecycle")
    }
}
