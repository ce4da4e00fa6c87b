/*
 * Test support for the API stub (stubs/api_stub.py): starts it once per JVM on a free loopback
 * port, points the app at it through the `luups.apiBaseUrl` system property, and wraps the stub's
 * test endpoints under /__stub/ (reset with a seed, state dump, last sign-in code, fault injection).
 * The stub's output is appended to target/api-stub.log by a reader thread, so its pipe never fills.
 */
package app.creator.luups.testing

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The running API stub of this JVM; see the top comment of stubs/api_stub.py for the seed format. */
object ApiStub {
    private const val READY = "LUUPS STUB LISTENING "

    /**
     * `http://127.0.0.1:<port>`; the first read starts the stub and sets `luups.apiBaseUrl`. A stub
     * that this JVM already started from another class loader (plain JUnit vs Robolectric's
     * sandbox) is found through that property and shared.
     */
    val baseUrl: String by lazy { System.getProperty("luups.apiBaseUrl") ?: start() }

    /** Replaces the stub's whole state with [seedJson] (also clears injected faults). */
    fun reset(seedJson: String = "{}") {
        request("POST", "/__stub/reset", seedJson)
    }

    /** The stub's whole state; uploaded bytes appear under `blobs` as size and sha256. */
    fun state(): JsonObject = Json.parseToJsonElement(request("GET", "/__stub/state")).jsonObject

    /** The last sign-in code issued for [email], or null when none was. */
    fun lastCode(email: String): String? {
        val text = request("GET", "/__stub/codes?email=" + URLEncoder.encode(email, "UTF-8"))
        return Json.parseToJsonElement(text).jsonObject["code"]?.jsonPrimitive?.contentOrNull
    }

    /**
     * The next [times] requests with [method] whose path contains [pathContains] get [status]
     * and [body] (default: an error JSON), e.g. `fail("PUT", "/uploads/", 403)` for an expired URL.
     */
    fun fail(method: String, pathContains: String, status: Int, times: Int = 1, body: String? = null) {
        val rule = buildJsonObject {
            put("method", method)
            put("path_contains", pathContains)
            put("status", status)
            put("times", times)
            if (body != null) put("body", body)
        }
        request("POST", "/__stub/fail", rule.toString())
    }

    private fun start(): String {
        val dir = projectDir()
        val log = File(dir, "target/api-stub.log").apply { parentFile.mkdirs() }
        val codes = File(System.getProperty("java.io.tmpdir"), "luups-stub-codes-${ProcessHandle.current().pid()}.txt")
        val process = ProcessBuilder("python3", "stubs/api_stub.py", "--port", "0", "--codes", codes.path)
            .directory(dir)
            .redirectErrorStream(true)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val firstLine = CompletableFuture<String>()
        // Drains the stub's output for its whole life: the first line is the address, all go to the log.
        thread(isDaemon = true, name = "api-stub-output") {
            FileOutputStream(log, true).bufferedWriter().use { out ->
                process.inputStream.bufferedReader().forEachLine { line ->
                    firstLine.complete(line)
                    out.write(line)
                    out.newLine()
                    out.flush()
                }
            }
            firstLine.complete("")
        }
        val line = firstLine.get(30, TimeUnit.SECONDS)
        check(line.startsWith(READY)) { "API stub did not start (first line: '$line'); see ${log.path}" }
        val url = line.removePrefix(READY).trim()
        System.setProperty("luups.apiBaseUrl", url)
        return url
    }

    /** The checkout holding stubs/api_stub.py: the working directory or one above it. */
    private fun projectDir(): File {
        var dir: File? = File(System.getProperty("basedir") ?: System.getProperty("user.dir")).absoluteFile
        while (dir != null) {
            if (File(dir, "stubs/api_stub.py").isFile) return dir
            dir = dir.parentFile
        }
        error("stubs/api_stub.py not found above ${System.getProperty("user.dir")}")
    }

    private fun request(method: String, path: String, body: String? = null): String {
        val conn = URL(baseUrl + path).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 10_000
        conn.readTimeout = 30_000
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = conn.responseCode
        val text = (if (status in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes().decodeToString() } ?: ""
        check(status in 200..299) { "API stub $method $path answered $status: $text" }
        return text
    }
}
