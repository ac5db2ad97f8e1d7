/*
 * Wraps HTTP calls to a SysPulse daemon. Each public fetch or operate method builds a GET or POST
 * Request through get or post, then hands it to call together with a parse function for that
 * endpoint's body. call enqueues the request on the OkHttp client and turns network errors,
 * non-2xx codes, parse exceptions and unbuildable URLs into a failed Result. Every Result is
 * delivered through runOnMain, so callbacks run on the main looper when one exists. resolveBaseUrl
 * and resolveSecretKey derive the url and secret arguments from a DeviceConfig.
 */
package com.telvivik.trigger.network

import android.os.Handler
import android.os.Looper
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.model.ScheduledTask
import com.telvivik.trigger.data.model.ScheduledTasksResponse
import com.telvivik.trigger.data.model.ServiceOperation
import com.telvivik.trigger.data.model.SysPulseStatus
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Client of the SysPulse daemon on a server. Every request carries the X-Secret-Key header; a
 * non-2xx answer is a failure.
 *
 * - GET  {base}/api/status  -> SysPulseStatus JSON (uptime, cpu, ram, disk, services)
 * - GET  {base}/api/tasks   -> {"success", "count", "tasks": [ScheduledTask]}
 * - POST {base}/api/service with {"service", "operation", "delay_seconds"?} -> {"success", "message"}
 *   (no delay runs it now; a delay schedules it as a task)
 * - POST {base}/api/tasks/cancel with {"task_id"} -> {"success", "message"}
 */
class SysPulseClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
) {
    /**
     * The custom deserializer is registered only for SysPulseStatus; ScheduledTasksResponse and
     * other types are read by Gson's default reflection.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(SysPulseStatus::class.java, SysPulseStatusDeserializer())
        .create()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * The try/catch lets construction succeed even if getting the main looper throws; mainHandler
     * is then null and runOnMain falls back to inline calls.
     */
    private val mainHandler: Handler? = try {
        Looper.getMainLooper()?.let { Handler(it) }
    } catch (e: Throwable) {
        null
    }

    private fun runOnMain(block: () -> Unit) {
        // With no handler the block runs on the calling thread, which for network results is
        // OkHttp's dispatcher thread rather than the UI thread.
        mainHandler?.post(block) ?: block()
    }

    /**
     * The device's SysPulse URL, else one on port 8088 of the IP its status reported, else "".
     */
    fun resolveBaseUrl(device: DeviceConfig, nodeStatus: NodeStatus?): String {
        val configured = device.syspulseUrl.trim().trimEnd('/')
        if (configured.isNotBlank()) return configured
        // An empty result means no base was found; passing "" to a fetch method makes the URL
        // unparsable, get or post return null, and call reports "Invalid SysPulse URL".
        val ip = nodeStatus?.ip?.trim().orEmpty()
        return if (ip.isNotBlank()) "http://$ip:8088" else ""
    }

    fun resolveSecretKey(device: DeviceConfig): String = device.syspulseSecretKey.trim()

    fun fetchStatus(url: String, secret: String, callback: (Result<SysPulseStatus>) -> Unit) {
        call(get(url, "/api/status", secret), callback) { gson.fromJson(it, SysPulseStatus::class.java) }
    }

    fun fetchTasks(url: String, secret: String, callback: (Result<List<ScheduledTask>>) -> Unit) {
        // Only the tasks list reaches the caller; the success and count fields of the response are
        // dropped.
        call(get(url, "/api/tasks", secret), callback) { gson.fromJson(it, ScheduledTasksResponse::class.java).tasks }
    }

    fun operateService(
        url: String,
        secret: String,
        serviceName: String,
        operation: ServiceOperation,
        delaySec: Long?,
        callback: (Result<String>) -> Unit
    ) {
        val body = JsonObject().apply {
            addProperty("service", serviceName)
            addProperty("operation", operation.apiName)
            // A null, zero or negative delay leaves out delay_seconds, so the daemon runs the
            // operation at once; delaySec 300 adds "delay_seconds": 300.
            if (delaySec != null && delaySec > 0) addProperty("delay_seconds", delaySec)
        }
        call(post(url, "/api/service", secret, body), callback, ::message)
    }

    fun cancelTask(url: String, secret: String, taskId: String, callback: (Result<String>) -> Unit) {
        val body = JsonObject().apply { addProperty("task_id", taskId) }
        call(post(url, "/api/tasks/cancel", secret, body), callback, ::message)
    }

    /**
     * A reply with no "message" yields "OK"; a body that is not a JSON object throws here, and
     * call's runCatching turns that into a failed Result.
     */
    private fun message(body: String): String =
        JsonParser.parseString(body).asJsonObject.get("message")?.asString ?: "OK"

    /**
     * runCatching turns a malformed or scheme-less base into null instead of an exception, which
     * call then reports as a failure.
     */
    private fun get(base: String, path: String, secret: String): Request? = runCatching {
        Request.Builder().url(base.trimEnd('/') + path).header("X-Secret-Key", secret).get().build()
    }.getOrNull()

    private fun post(base: String, path: String, secret: String, body: JsonObject): Request? = runCatching {
        Request.Builder().url(base.trimEnd('/') + path).header("X-Secret-Key", secret)
            .post(body.toString().toRequestBody(jsonMediaType)).build()
    }.getOrNull()

    private fun <T> call(request: Request?, callback: (Result<T>) -> Unit, parse: (String) -> T) {
        if (request == null) {
            // Even this immediate failure is posted through runOnMain, so callers receive every
            // result the same way.
            runOnMain { callback(Result.failure(IllegalArgumentException("Invalid SysPulse URL"))) }
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnMain { callback(Result.failure(e)) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response once the body is read; the body is read before the
                // status check so error replies can quote it.
                val result = response.use {
                    val body = it.body?.string().orEmpty()
                    // Only the first 120 characters of an error body are kept, e.g. "HTTP 401: "
                    // followed by at most 120 characters of the reply.
                    if (!it.isSuccessful) Result.failure(IOException("HTTP ${it.code}: ${body.take(120)}"))
                    else runCatching { parse(body) }
                }
                runOnMain { callback(result) }
            }
        })
    }
}
