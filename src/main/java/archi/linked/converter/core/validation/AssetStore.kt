/*
 * Maps each asset URL to a fixed file under root/converterId and hands back a lazy RdfInput, so no
 * file system or network work happens until that input's open function runs. Each open calls
 * ensureAvailable, which reuses a non-empty cached file, refuses in offline mode, or downloads
 * over a URL connection with fixed timeouts. Because the check repeats on every open, the first
 * successful read fills the cache and later reads skip the network.
 */
package archi.linked.converter.core.validation

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import org.slf4j.LoggerFactory

/**
 * Resolves published asset URLs to local files, downloading each on first use
 * and caching it so later runs work offline.
 *
 * Cache layout: [root]/[converterId]/[cacheFileNameFor(url)]
 *   e.g. assets/c2-bpmn/model-meta-v1.3.1.ttl
 *
 * Download and offline policy:
 *  - Fetch only on first use, so offline mode works for any asset already
 *    cached.
 *  - --offline: if the asset is not already cached, fail with a clear,
 *    actionable message rather than making a network request.
 *  - persist=true: the downloaded file is retained in the cache.
 *    persist=false: the file and the per-converter directory are marked for
 *    deletion on exit; the shared root is never touched.
 */
class AssetStore(
    /** Root asset directory. */
    val root: File,
    /** Per-converter subdirectory key, e.g. `"c2-bpmn"`. */
    val converterId: String,
    /** When true, fail rather than download if an asset is not yet cached. */
    val offline: Boolean = false,
    /**
     * When false, a downloaded file and the per-converter directory are
     * deleted on exit; the shared [root] is never touched.
     * Default: true (retain cache).
     */
    val persist: Boolean = true
) {

    private val log = LoggerFactory.getLogger(AssetStore::class.java)

    /** The directory this converter's cached assets live in. */
    val directory: File = File(root, converterId)

    /** The local file an asset URL maps to, whether or not it is present. */
    fun fileFor(url: String): File = File(directory, RdfResources.cacheFileNameFor(url))

    /** Resolve a [PublishedAssets.Asset], downloading it on first use. */
    fun resolve(asset: PublishedAssets.Asset): RdfInput = resolve(asset.url, asset.name)

    /**
     * Resolve a published asset URL to an [RdfInput] pointing at a local, cached
     * copy. The asset is downloaded when the input is opened and is not yet
     * cached; later opens are served from cache.
     *
     * @param label Human-readable label shown in [RdfInput.label]. Defaults to
     *              the URL string.
     *
     * Opening the input throws [IllegalArgumentException] if [offline] is true
     * and the asset is not cached, and [IllegalStateException] if the published
     * asset is not found.
     */
    fun resolve(url: String, label: String = url): RdfInput {
        val target = fileFor(url)
        // The format comes from the cache file name, not from the response. cacheFileNameFor
        // always leaves a dot in that name, so formatForName has an extension to read.
        return RdfInput(label, RdfResources.formatForName(target.name)) { FileInputStream(ensureAvailable(url, target)) }
    }

    private fun ensureAvailable(url: String, target: File): File {
        // A zero-length file counts as missing, so an empty file left by an earlier download is
        // fetched again rather than served.
        if (target.exists() && target.length() > 0) return target

        if (offline) {
            throw IllegalArgumentException(
                "Offline mode: required asset is not present at ${target.absolutePath}. " +
                "Run once without --offline to fetch it, or point --asset-dir at a populated directory."
            )
        }

        // This creates both root and the converter directory when they are absent. Its result is
        // ignored, so a failure here would surface when Files.copy writes the target.
        target.parentFile?.mkdirs()

        log.info("Fetching {} -> {}", url, target.absolutePath)
        val connection = URI(url).toURL().openConnection()
        // Timeouts are in milliseconds: 15 seconds to connect and 30 seconds to read.
        connection.setRequestProperty("Accept", "text/turtle")
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        try {
            // The download lands in a sibling part file and is moved into place, over any empty
            // file an earlier attempt left, only once it is complete, so a broken transfer never
            // leaves a truncated asset in the cache.
            val part = File(target.parentFile, target.name + ".part")
            val copied = connection.getInputStream().use { input ->
                Files.copy(input, part.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            // A connection dropped early ends the stream as if it were complete, so a declared
            // length that did not arrive in full is a failed download.
            val length = connection.contentLengthLong
            if (length >= 0 && copied != length) throw IOException("Download of $url ended after $copied of $length bytes.")
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (ex: FileNotFoundException) {
            // HttpURLConnection reports a 404 as FileNotFoundException from getInputStream. Other
            // I/O errors propagate unchanged.
            throw IllegalStateException(
                "Published asset not found: $url. It may not be published yet on " +
                "https://meta.assets.example — see publish/meta.assets.example/README.md.", ex
            )
        }
        // persist=false: keep the file for the lifetime of this process only;
        // the shared cache root is never touched.
        if (!persist) {
            // Only freshly downloaded files are marked; a file already found in the cache is never
            // scheduled for deletion. deleteOnExit runs in reverse registration order, so the
            // directory is registered first and goes after its files, and is removed only if it is
            // then empty.
            directory.deleteOnExit()
            target.deleteOnExit()
        }
        return target
    }
}
