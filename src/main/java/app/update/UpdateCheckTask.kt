/*
 * Fetches a JSON version document over HTTP with OkHttp and parses it through UpdateUtils. A
 * parsed result is cached in preferences before it is reported. Every outcome reaches the callback
 * on Dispatchers.Main, as (info, null) on success or (null, error) on failure. launchUpdateCheck
 * runs the check in UpdateUtils.scope, which uses the IO dispatcher, so the blocking execute()
 * call stays off the main thread.
 */
package app.update

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.io.use

/** Java callers start the check here: it runs on [UpdateUtils.scope] and [block] gets each outcome on the main thread. */
fun launchUpdateCheck(context: Context, block: (UpdateInfo?, Throwable?) -> Unit): Job =
    UpdateUtils.scope.launch { UpdateCheckTask(context, block) }

/**
 * 在协程中执行更新检查，并在主线程以回调形式返回结果。本方法不会显示对话框，仅负责执行检查并返回结果。
 */
internal suspend fun UpdateCheckTask(
    context: Context,
    block: (UpdateInfo?, Throwable?) -> Unit,
) {
    // Each check builds a new client, with a 10 s connect timeout and a 15 s read timeout.
    try {
        OkHttpClient
            .Builder()
            .apply {
                connectTimeout(10, TimeUnit.SECONDS)
                readTimeout(15, TimeUnit.SECONDS)
            }.build()
            .newCall(
                Request
                    .Builder()
                    .url("https://www.updates.example/app-update/version.json")
                    .method("GET", null)
                    .build()
            ).execute()
            .use { response ->
                val statusCode = response.code
                // A non-2xx status such as 404 is reported as IOException("http 404"), and the
                // body is not read.
                when {
                    statusCode !in 200..299 -> {
                        withContext(Dispatchers.Main) { block(null, IOException("http $statusCode")) }
                    }

                    else -> {
                        // 解析 JSON
                        response.body?.let { body ->
                            UpdateUtils.parseVersionInfo(body.string())
                        }?.also { versionInfo ->
                            // 缓存最新信息
                            UpdateUtils.cacheVersionInfo(context, versionInfo)

                            // The callback runs only after cacheVersionInfo. A null body or a null
                            // from parseVersionInfo falls through to the elvis branch and is
                            // reported as "invalid update json".
                            withContext(Dispatchers.Main) { block(versionInfo, null) }
                        } ?: withContext(Dispatchers.Main) { block(null, IOException("invalid update json")) }
                    }
                }
            }
    } catch (e: Exception) {
        // Connection failures, timeouts and the exceptions raised above all arrive here and are
        // passed to the callback as the error.
        withContext(Dispatchers.Main) { block(null, e) }
    }
}
