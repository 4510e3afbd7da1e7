/*
 * Turns one webhook delivery into an entry in a queue file. run takes the body from --payload or
 * stdin and rejects blank or non-object input. It then passes the parsed object and the queue file
 * to WebhookQueue.append and reports the returned change on both the log and stdout. No state is
 * kept between runs; the queue file is the only thing shared with the later pull.
 */
package archi.linked.leanix.pull

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import org.slf4j.LoggerFactory
import picocli.CommandLine

@CommandLine.Command(
  name = "ingest-webhook",
  mixinStandardHelpOptions = true,
  description = [
    "Record a LeanIX webhook payload as a pending change, so the next pull knows it is due.",
    "",
    "This is the push half of the pipeline. Point a LeanIX webhook (type PUSH, events",
    "FACT_SHEET_CREATED / FACT_SHEET_UPDATED / FACT_SHEET_DELETED) at something that runs this",
    "with the payload on stdin, then have the scheduled job run 'pull --if-pending'.",
    "",
    "The payload is a trigger, not a patch: it says a fact sheet changed, not what it now looks",
    "like, so the pull that follows re-reads the whole selected scope. That is what keeps the",
    "export internally consistent, which a per-event merge could not be.",
  ],
)
class IngestWebhookCommand : Runnable {

  private val log = LoggerFactory.getLogger(IngestWebhookCommand::class.java)

  @CommandLine.Option(
    names = ["--payload"],
    description = ["Webhook payload JSON file. Reads stdin when omitted."],
  )
  /**
   * Null means the body is read from stdin in full.
   */
  var payload: File? = null

  @CommandLine.Option(
    names = ["--queue"],
    required = true,
    description = [
      "Queue file to append to, the same one 'pull --if-pending' reads. One JSON object per line, " +
        "so concurrent deliveries do not need a lock.",
    ],
  )
  /**
   * Required, so picocli assigns it before run is called.
   */
  lateinit var queue: File

  override fun run() {
    val raw = payload?.let {
      require(it.exists()) { "Payload not found: ${it.absolutePath}" }
      it.readText()
    } ?: String(System.`in`.readBytes(), Charsets.UTF_8)
    require(raw.isNotBlank()) {
      "Empty webhook payload. Pass --payload, or pipe the delivery body on stdin."
    }

    // A Gson parse error and a null result both end in the same error, which quotes at most the
    // first 200 characters of the input.
    val json = runCatching { Gson().fromJson(raw, JsonObject::class.java) }.getOrNull()
      ?: throw IllegalArgumentException("The webhook payload is not a JSON object: ${raw.take(200)}")

    val change = WebhookQueue.append(queue, json)

    // Null fields are dropped, so an event with no id reads like 'FACT_SHEET_UPDATED Application';
    // when all three are null, the fallback text is used.
    val described = listOfNotNull(change.event, change.factSheetType, change.factSheetId)
      .joinToString(" ").ifEmpty { "an unrecognised event" }
    log.info("Recorded {} in {}", described, queue.path)
    println("Recorded $described in ${queue.path}")
  }
}
