/*
 * Sends power and reboot commands to configured devices, fetches an endpoint configuration, and
 * polls node status over HTTP through one shared OkHttp client. Each operation comes in an
 * asynchronous form that reports through a callback posted via runOnMain, and some also have a
 * blocking Sync form that returns the result directly. buildRequest shapes the command requests
 * used by both trigger paths. Status bodies from both status paths go through parseNodeStatus,
 * which accepts JSON (optionally wrapped in a "nodes" map) or a plain ONLINE/OFFLINE text.
 */
package com.telvivik.trigger.network

import android.os.Handler
import android.os.Looper
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.parser.ParsedEndpoints
import com.telvivik.trigger.data.parser.R2ConfigParser
import com.google.gson.JsonObject
import com.google.gson.JsonParser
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
 * Callers may inject their own OkHttpClient; the default applies a 15 second limit each to
 * connecting, reading and writing.
 */
class TriggerClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
) {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * If the main looper is missing or looking it up throws, this stays null and runOnMain falls
     * back to running callbacks on the calling thread, which for network results is OkHttp's
     * callback thread.
     */
    private val mainHandler: Handler? = try {
        Looper.getMainLooper()?.let { Handler(it) }
    } catch (e: Throwable) {
        null
    }

    private fun runOnMain(block: () -> Unit) {
        val handler = mainHandler
        if (handler != null) {
            handler.post(block)
        } else {
            // No main looper available: run the block inline
            block()
        }
    }

    /**
     * The when has no else branch, so these three cases cover every TriggerAction.
     * Request.Builder.url throws on a malformed URL, which is why every caller wraps this call.
     * POWER_ON is a bare GET with no key, while POWER_OFF and REBOOT POST a JSON body with the
     * X-Secret-Key header; for node "n1" the body is {"node":"n1"}.
     */
    fun buildRequest(device: DeviceConfig, action: TriggerAction): Request {
        return when (action) {
            TriggerAction.POWER_ON -> {
                Request.Builder()
                    .url(device.powerOnUrl)
                    .get()
                    .build()
            }

            TriggerAction.POWER_OFF -> {
                val body = JsonObject().apply { addProperty("node", device.node) }.toString().toRequestBody(jsonMediaType)
                Request.Builder()
                    .url(device.powerOffUrl)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Secret-Key", device.secretKey)
                    .post(body)
                    .build()
            }

            TriggerAction.REBOOT -> {
                val body = JsonObject().apply { addProperty("node", device.node) }.toString().toRequestBody(jsonMediaType)
                Request.Builder()
                    .url(device.rebootUrl)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Secret-Key", device.secretKey)
                    .post(body)
                    .build()
            }
        }
    }

    /**
     * Asynchronous execution of trigger action.
     */
    fun sendTrigger(
        device: DeviceConfig,
        action: TriggerAction,
        callback: (TriggerResponse) -> Unit
    ) {
        // A bad URL is reported through the callback with status -1 rather than thrown, and the
        // return stops any call from being enqueued.
        val request = try {
            buildRequest(device, action)
        } catch (e: Exception) {
            runOnMain {
                callback(TriggerResponse(false, -1, "Invalid URL or configuration: ${e.message}"))
            }
            return
        }

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A statusCode of -1 marks that no HTTP response was received at all.
                runOnMain {
                    callback(TriggerResponse(
                        isSuccess = false,
                        statusCode = -1,
                        message = e.localizedMessage ?: "Network connection failed"
                    ))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read inside use, before posting, because the response is closed once
                // use returns. An empty body becomes a message such as "HTTP 404".
                response.use {
                    val code = it.code
                    val bodyString = it.body?.string() ?: ""
                    runOnMain {
                        callback(TriggerResponse(
                            isSuccess = it.isSuccessful,
                            statusCode = code,
                            message = bodyString.ifEmpty { "HTTP $code" }
                        ))
                    }
                }
            }
        })
    }

    /**
     * Synchronous execution of trigger action (must be executed on background thread).
     */
    fun sendTriggerSync(device: DeviceConfig, action: TriggerAction): TriggerResponse {
        // Blocks the calling thread. Both URL errors from buildRequest and IOExceptions from
        // execute land in the catch and produce status -1.
        return try {
            val request = buildRequest(device, action)
            client.newCall(request).execute().use { response ->
                val code = response.code
                val bodyString = response.body?.string() ?: ""
                TriggerResponse(
                    isSuccess = response.isSuccessful,
                    statusCode = code,
                    message = bodyString.ifEmpty { "HTTP $code" }
                )
            }
        } catch (e: Exception) {
            TriggerResponse(
                isSuccess = false,
                statusCode = -1,
                message = e.localizedMessage ?: "Request failed"
            )
        }
    }

    /**
     * Asynchronously fetches and parses the R2 storage JSON configuration.
     */
    fun fetchR2Config(url: String, callback: (Result<ParsedEndpoints>) -> Unit) {
        // The URL is not trimmed here, unlike in the status checks.
        val request = try {
            Request.Builder()
                .url(url)
                .get()
                .build()
        } catch (e: Exception) {
            runOnMain {
                callback(Result.failure(e))
            }
            return
        }

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnMain {
                    callback(Result.failure(e))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A non-2xx response fails without reading or parsing the body.
                    if (!it.isSuccessful) {
                        runOnMain {
                            callback(Result.failure(IOException("Failed to fetch R2 JSON: HTTP ${it.code}")))
                        }
                        return
                    }
                    val bodyString = it.body?.string() ?: ""
                    // Parsing runs on OkHttp's callback thread, so only the finished Result is
                    // posted to the callback.
                    val parsedResult = R2ConfigParser.parse(bodyString)
                    runOnMain {
                        callback(parsedResult)
                    }
                }
            }
        })
    }

    /**
     * Asynchronously checks node status via HTTP GET. Handles custom JSON structures or fallback ONLINE/OFFLINE string.
     */
    fun checkStatus(device: DeviceConfig, callback: (NodeStatus) -> Unit) {
        // The URL is trimmed before use, so a value of only spaces counts as missing and produces
        // "NO STATUS URL" without any request.
        val url = device.statusUrl.trim()
        if (url.isBlank()) {
            runOnMain {
                callback(NodeStatus(isOnline = false, statusText = "NO STATUS URL", isReachable = false))
            }
            return
        }

        val request = try {
            Request.Builder()
                .url(url)
                .get()
                .build()
        } catch (e: Exception) {
            // A malformed URL is reported as "INVALID URL", whereas the sync variant reports the
            // same case as "OFFLINE".
            runOnMain {
                callback(NodeStatus(isOnline = false, statusText = "INVALID URL", isReachable = false))
            }
            return
        }

        client.newCall(request).enqueue(object : Callback {
            // Any transport failure, such as a timeout or refused connection, means the node is
            // treated as unreachable.
            override fun onFailure(call: Call, e: IOException) {
                runOnMain {
                    callback(NodeStatus(isOnline = false, statusText = "OFFLINE", isReachable = false))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The status is computed and the response closed before the result is posted.
                val status = response.use {
                    val bodyString = it.body?.string() ?: ""
                    parseNodeStatus(bodyString.trim(), it.isSuccessful, device.node)
                }
                runOnMain {
                    callback(status)
                }
            }
        })
    }

    /**
     * Synchronously checks node status via HTTP GET.
     */
    fun checkStatusSync(device: DeviceConfig): NodeStatus {
        val url = device.statusUrl.trim()
        if (url.isBlank()) {
            return NodeStatus(isOnline = false, statusText = "NO STATUS URL", isReachable = false)
        }

        // One catch covers URL building, network errors and body reading, so every failure here
        // yields "OFFLINE" with isReachable false.
        return try {
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                val bodyString = response.body?.string() ?: ""
                parseNodeStatus(bodyString.trim(), response.isSuccessful, device.node)
            }
        } catch (e: Exception) {
            NodeStatus(isOnline = false, statusText = "OFFLINE", isReachable = false)
        }
    }

    /**
     * The body must already be trimmed, because a leading "{" selects the JSON path. On that path
     * the HTTP status is only used if parsing throws, so a 500 with valid JSON still reports
     * isReachable true.
     */
    private fun parseNodeStatus(body: String, isHttpSuccess: Boolean, targetNode: String = ""): NodeStatus {
        if (body.startsWith("{")) {
            return try {
                val jsonElement = JsonParser.parseString(body)
                var jsonObj = jsonElement.asJsonObject

                // Status may be wrapped in a top-level "nodes" object keyed by node name
                if (jsonObj.has("nodes") && jsonObj.get("nodes").isJsonObject) {
                    val nodesObj = jsonObj.getAsJsonObject("nodes")
                    var selectedChild: JsonObject? = null
                    // Node names match case-insensitively: with target "alpha",
                    // {"nodes":{"Alpha":{"online":true}}} selects the "Alpha" entry. If the
                    // matched value is not an object, getAsJsonObject throws and the catch yields
                    // "ERROR".
                    if (targetNode.isNotBlank()) {
                        val matchingKey = nodesObj.keySet().find { it.equals(targetNode, ignoreCase = true) }
                        if (matchingKey != null) {
                            selectedChild = nodesObj.getAsJsonObject(matchingKey)
                        }
                    }

                    if (selectedChild != null) {
                        jsonObj = selectedChild
                    } else {
                        // A named target that is absent from the map means the server answered but
                        // does not know the node, giving "UNKNOWN NODE" rather than "OFFLINE".
                        if (targetNode.isNotBlank()) {
                            return NodeStatus(
                                isOnline = false,
                                statusText = "UNKNOWN NODE",
                                isReachable = true
                            )
                        }
                        // With no target, the first entry in the map's iteration order is used. An
                        // empty map leaves the outer object in place, which normally has no online
                        // or status field and so reads as offline.
                        if (nodesObj.size() > 0) {
                            jsonObj = nodesObj.entrySet().first().value.asJsonObject
                        }
                    }
                }

                // Support multiple JSON formats
                val isOnline = when {
                    // A boolean "online" field wins. A non-boolean "online", for example the
                    // string "yes", falls through to the "status" check, so
                    // {"online":"yes","status":"Online"} counts as online.
                    jsonObj.has("online") && jsonObj.get("online").isJsonPrimitive &&
                               jsonObj.get("online").asJsonPrimitive.isBoolean -> {
                        jsonObj.get("online").asBoolean
                    }
                    jsonObj.has("status") && jsonObj.get("status").isJsonPrimitive -> {
                        jsonObj.get("status").asString.trim().equals("online", ignoreCase = true)
                    }
                    else -> false
                }

                val ip = if (jsonObj.has("ip") && !jsonObj.get("ip").isJsonNull) {
                    jsonObj.get("ip").asString
                } else null

                // "uptime" takes precedence over "on_since_duration" when both are present.
                val uptime = if (jsonObj.has("uptime") && !jsonObj.get("uptime").isJsonNull) {
                    jsonObj.get("uptime").asString
                } else if (jsonObj.has("on_since_duration") && !jsonObj.get("on_since_duration").isJsonNull) {
                    jsonObj.get("on_since_duration").asString
                } else null

                val onSinceIst = if (jsonObj.has("on_since_ist") && !jsonObj.get("on_since_ist").isJsonNull) {
                    jsonObj.get("on_since_ist").asString
                } else null

                val lastActiveAgo = if (jsonObj.has("last_active_ago") && !jsonObj.get("last_active_ago").isJsonNull) {
                    jsonObj.get("last_active_ago").asString
                } else null

                val lastActiveIst = if (jsonObj.has("last_active_ist") && !jsonObj.get("last_active_ist").isJsonNull) {
                    jsonObj.get("last_active_ist").asString
                } else null

                // statusText is derived only from isOnline, so a JSON status such as "sleeping" is
                // shown as "OFFLINE".
                NodeStatus(
                    isOnline = isOnline,
                    statusText = if (isOnline) "ONLINE" else "OFFLINE",
                    ip = ip,
                    uptime = uptime,
                    onSinceIst = onSinceIst,
                    lastActiveAgo = lastActiveAgo,
                    lastActiveIst = lastActiveIst,
                    isReachable = true
                )
            } catch (e: Exception) {
                // JSON could not be parsed
                NodeStatus(
                    isOnline = false,
                    statusText = "ERROR",
                    isReachable = isHttpSuccess
                )
            }
        } else {
            // Plain-text body is expected to be "ONLINE" or "OFFLINE"
            return if (isHttpSuccess) {
                // Only an exact case-insensitive "online" counts, so a 200 response with "ONLINE
                // now" is reported as reachable but "OFFLINE".
                val matchOnline = body.trim().equals("ONLINE", ignoreCase = true)
                NodeStatus(
                    isOnline = matchOnline,
                    statusText = if (matchOnline) "ONLINE" else "OFFLINE",
                    isReachable = true
                )
            } else {
                // A failed HTTP status with a text body is treated like a transport failure and
                // marked unreachable.
                NodeStatus(isOnline = false, statusText = "OFFLINE", isReachable = false)
            }
        }
    }
}
