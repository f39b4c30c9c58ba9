/*
 * Runs HTTP file downloads inside a started Android service, with up to three transferring at
 * once, and reports their progress through notifications and DownloadStateDispatcher. A start
 * intent is turned into a cleaned file name and a sink (a MediaStore item, a DCIM file or a
 * Downloads file). That sink is stored as a DownloadTask in activeDownloads and handed to a
 * coroutine on the service scope that runs runDownload. runDownload streams the response body into
 * the sink and posts throttled progress, then finalizes the sink and posts a completion notice;
 * for APK files that notice carries an Install action which comes back to this service as another
 * intent. A cancel intent sets the task's flag and cancels its job, and the coroutine's catch and
 * finally blocks then delete partial output, return the semaphore permit, remove the task and stop
 * the service once the map is empty.
 */
package cn.evralin.pan.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.download.ApkInstaller
import app.download.DownloadState
import app.download.DownloadStateDispatcher
import app.download.DownloadTask
import app.download.FailedInstall
import app.download.FileSink
import app.download.IdleResult
import app.download.InstallError
import app.download.InstallResult
import app.download.InstalledResult
import app.download.MediaStoreSink
import app.download.ProgressSnapshot
import app.download.StatusResult
import app.handler.ApkInstallListener
import app.receiver.CancelReceiver
import app.sink.DownloadSink
import cn.evralin.pan.Constants
import cn.evralin.pan.R
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request

class DownloadService : Service() {
    /**
     * Every download coroutine and every notification post launched from runDownload lives in this
     * scope. The SupervisorJob keeps one failed or cancelled download from cancelling the others,
     * and cancelling the scope in onDestroy ends them all.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Keyed by the nanoTime id made in onStartCommand. A task is added before its coroutine starts
     * and removed in that coroutine's finally block, and an empty map is the signal to stop the
     * service.
     */
    private val activeDownloads = ConcurrentHashMap<Long, DownloadTask>()
    /**
     * Set in onCreate; being lateinit, any notification call made before onCreate would throw.
     */
    lateinit var notificationManager: NotificationManager
    /**
     * Each new download takes the next value as its own notification id, so concurrent downloads
     * get separate progress notices. onStartCommand runs on the main thread, which is the only
     * place this counter is advanced.
     */
    private var nextDownloadId: Int = Constants.DOWNLOAD_NOTIFICATION_ID
    /**
     * One client is shared by all downloads, so connections to the same host can be reused from a
     * pool of up to 8 idle connections kept for 30 seconds. Redirects, including HTTP to HTTPS,
     * are followed before runDownload sees the status code.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .connectionPool(ConnectionPool(8, 30, TimeUnit.SECONDS))
        .build()
    /**
     * Caps transfers at three. runDownload takes a permit and the coroutine's finally block
     * returns it.
     */
    private val downloadSemaphore = Semaphore(3)

    // 媒体文件扩展名集合，用于判断是否作为媒体文件处理
    private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "avif")
    /**
     * Together with the image set, this is matched against the lower-cased text after the last dot
     * by isMediaFile. This set alone decides between the Video and Images collections in
     * createMediaStoreSink.
     */
    private val videoExtensions = setOf("mp4", "mov", "mkv", "webm", "avi", "m4v", "3gp", "ts", "flv", "wmv")

    /**
     * Registered in onCreate for ACTION_CANCEL_DOWNLOAD broadcasts and unregistered in onDestroy.
     */
    private val cancelReceiver = CancelReceiver(1, this)


    /**
     * Binding is not supported; clients drive the service only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. IMPORTANCE_LOW and the null sound keep frequent
        // progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(Constants.DOWNLOAD_CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW)
            channel.description = "下载进度与完成通知"
            channel.setSound(null, null)

            notificationManager.createNotificationChannel(channel)
        }
        val filter = IntentFilter(ACTION_CANCEL_DOWNLOAD)
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cancelReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(cancelReceiver, filter)
        }
    }



    override fun onDestroy() {
        super.onDestroy()
        // 清理协程
        activeDownloads.values.forEach { it.coroutineJob.cancel() }
        // Cancelled jobs still run their own finally blocks, where remove(id) on the cleared map
        // does nothing.
        activeDownloads.clear()
        scope.cancel()
        // unregisterReceiver throws if the receiver is not registered, so that case is ignored.
        try { unregisterReceiver(cancelReceiver) } catch (_: Exception) {}
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or one without an action does nothing. START_NOT_STICKY on every path
        // means the system does not recreate the service with a null intent after killing it.
        val action = intent?.action ?: return START_NOT_STICKY
        return when (action) {
            ACTION_START_DOWNLOAD -> {
                // A start intent with no URL is dropped; the other extras fall back to empty
                // strings.
                val url = intent
                    .getStringExtra(EXTRA_URL) ?: return START_NOT_STICKY
                val userAgent = intent
                    .getStringExtra(EXTRA_USER_AGENT) ?: ""
                val contentDisposition =
                    intent
                        .getStringExtra(EXTRA_CONTENT_DISPOSITION) ?: ""
                val mimeType = intent
                    .getStringExtra(EXTRA_MIME_TYPE) ?: ""

                // Used only as the key for activeDownloads and as the id in dispatched states and
                // cancel intents; notices use the separate counter.
                val id = System.nanoTime()
                val fileName = run {
                    var name = ""
                    if (contentDisposition.isNotEmpty()) {
                        // Takes the value after the first "filename...=" up to a semicolon or line
                        // end, or a whole quoted value. For example, attachment;
                        // filename="report.pdf" gives group 1 as "report.pdf" with its quotes
                        // still on.
                        val pattern = "filename[^;\\n=]*=((['\"]).*?\\2|[^;\\n]*)"
                        val matcher = Regex(pattern).find(contentDisposition)
                        if (matcher != null) {
                            var fileName = matcher.groupValues[1]
                            // Every single and double quote is removed, not only the outer pair,
                            // then spaces at both ends are trimmed.
                            fileName = fileName.replace("['\"]".toRegex(), "").trim()
                            name = fileName
                        }
                    }

                    // URLUtil.guessFileName, working from the URL and MIME type, is used when
                    // there is no header or the pattern does not match.
                    if (name.isEmpty()) {
                        name = URLUtil.guessFileName(url, contentDisposition, mimeType)
                    }

                    // Removes one fixed leading tag, plus any dashes, underscores or spaces after
                    // it, from the start of the name.
                    name = name.replaceFirst("^#V3-RED[-_\\s]*".toRegex(), "")
                    // Each character from the set / \ : * ? " < > | becomes an underscore, e.g.
                    // a:b?.jpg becomes a_b_.jpg.
                    name = name.replace("[/\\\\:*?\"<>|]".toRegex(), "_")
                    name
                }

                val sink = run {
                    // Picks where the bytes go, trying in order: a MediaStore item under DCIM (API
                    // 29+, media only), a file in the app's DCIM folder (media only), then a file
                    // in the app's Downloads folder. Each failure logs and falls through to the
                    // next.
                    if (isMediaFile(fileName, mimeType)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try {
                                // Any exception here, including the null insert in
                                // createMediaStoreSink, is caught so the DCIM file path is tried
                                // next.
                                return@run createMediaStoreSink(
                                    fileName,
                                    mimeType
                                )
                            } catch (e: Exception) {
                                Log.w(
                                    TAG,
                                    "MediaStore sink failed, fallback to DCIM file: " + e.message
                                )
                            }
                        }
                        // MediaStore 不可用时：写入 DCIM 下的应用目录中的文件
                        try {
                            // If the folder cannot be created, the thrown IOException sends the
                            // catch below on to the Downloads folder.
                            val dcimDir = File(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                                "EvralinCloudStorage"
                            )
                            if (!dcimDir.exists()) {
                                if (!dcimDir.mkdirs()) {
                                    throw IOException("mkdirs failed: " + dcimDir.absolutePath)
                                }
                            }
                            // uniqueFile appends _(n) before the extension until the name is free
                            // in this folder.
                            val resolved = DownloadService.uniqueFile(
                                dcimDir,
                                fileName
                            )
                            // Created at once, so the same name started again before this stream
                            // opens gets the next free name.
                            resolved.createNewFile()
                            return@run FileSink(resolved)
                        } catch (e: Exception) {
                            Log.w(
                                TAG,
                                "DCIM file sink failed, fallback to Downloads: " + e.message
                            )
                        }
                    }

                    // 非媒体文件或上述方式失败时：下载到 Downloads 子目录
                    val downloadsDir = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "EvralinCloudStorage"
                    )
                    // A failed mkdirs is ignored here, unlike the DCIM branch, so errors surface
                    // only when the stream is opened. The file is created at once, as in DCIM.
                    if (!downloadsDir.exists()) {
                        downloadsDir.mkdirs()
                    }
                    FileSink(DownloadService.uniqueFile(downloadsDir, fileName).apply { runCatching { createNewFile() } })
                }

                // Read then increment, so the first download gets
                // Constants.DOWNLOAD_NOTIFICATION_ID and the next one that plus one.
                val notificationId = nextDownloadId++

                val task = DownloadTask(
                    id,
                    url,
                    fileName,
                    sink,
                    mimeType,
                    Job(),
                    notificationId,
                )
                // The task is in the map before its coroutine launches, so refreshNotifications
                // below already shows it and the coroutine's finally block has an entry to remove.
                activeDownloads[id] = task

                // The API 36 gate uses the raw number; the call only logs.
                if (Build.VERSION.SDK_INT >= 36) {
                    startLiveUpdateCompat()
                }

                // 更新通知
                refreshNotifications()

                // 启动协程下载
                // Started atomically, so a download cancelled before its coroutine runs still goes
                // through the clean-up below.
                task.coroutineJob = scope.launch(start = CoroutineStart.ATOMIC) {
                    // runDownload blocks this IO thread on the network call and the copy loop.
                    // Coroutine cancellation does not interrupt those, which is why cancelDownload
                    // also sets the task's cancelled flag.
                    try {
                        runDownload(this@DownloadService, task, userAgent)
                    } catch (e: CancellationException) {
                        // A cancelled download leaves no partial file or progress notice behind. The
                        // notice is cancelled on the main thread, after any progress post that
                        // runDownload has already queued there, so none of them brings it back.
                        task.sink.delete()
                        withContext(NonCancellable + Dispatchers.Main) { notificationManager.cancel(task.notificationId) }
                        throw e
                    } catch (e: Exception) {
                        // HTTP and IO failures end this download only: the partial file goes and
                        // listeners get the failed state with its message.
                        Log.w(TAG, "download failed: " + e.message)
                        task.sink.delete()
                        withContext(NonCancellable + Dispatchers.Main) { notificationManager.cancel(task.notificationId) }
                        // Status 2 is the same code cancelDownload sends. A total of -1 and zeros
                        // mark no progress, and an exception without a message falls back to the
                        // default failure text.
                        DownloadStateDispatcher.dispatch(
                            DownloadState(
                                task.id, task.fileName, task.sinkPath,
                                2, 0, 0, -1, 0, 0, e.message ?: "下载失败"
                            )
                        )
                    } finally {
                        // Every finished, failed or cancelled download gives back its permit here,
                        // if it took one, and drops out of the active map. This keeps the slot
                        // count and the map in step with running work. The last one stops the
                        // service.
                        if (task.permitHeld) downloadSemaphore.release()
                        activeDownloads.remove(id)
                        if (activeDownloads.isEmpty()) stopSelf()
                    }
                }

                START_NOT_STICKY
            }

            ACTION_CANCEL_DOWNLOAD -> {
                // A cancel intent without the id extra becomes null, which cancelDownload treats
                // as cancel-all; with the extra present, the -1 default is never used.
                val id = if (intent.hasExtra(EXTRA_CANCEL_ID)) {
                    intent.getLongExtra(EXTRA_CANCEL_ID, -1L)
                } else {
                    null
                }

                cancelDownload(id)

                // After a cancel-all the map is already empty, so the service stops at once. A
                // single cancel leaves its task in the map until the coroutine's finally block
                // removes it and calls stopSelf there.
                if(activeDownloads.isEmpty()) {
                    stopSelf()
                }
                START_NOT_STICKY
            }

            ACTION_INSTALL_APK -> {
                val filePath = intent.getStringExtra(EXTRA_APK_PATH) ?: return START_NOT_STICKY
                val file = File(filePath)
                val listener = ApkInstallListener(this, 2, filePath)
                // The install runs in ApkInstaller's own scope, so cancelling this service's scope
                // in onDestroy does not cancel it.
                ApkInstaller.scope.launch {
                    ApkInstaller.install(this@DownloadService, file, listener)
                }
                START_NOT_STICKY
            }

            else -> START_NOT_STICKY
        }
    }

    /**
     * 记录系统是否允许推广通知（实时更新）
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun startLiveUpdateCompat() {
        // canPostPromotedNotifications() is API 36; the SDK 35 build has no such call, so the
        // capability is reported as absent.
        val capable = false
        // The value is only logged; nothing else reads it.
        Log.d("LiveUpdate", "promotion capable=$capable")
    }

    /**
     * 取消下载
     * - id != null: 取消指定 id 的下载任务
     * - id == null: 取消所有下载任务
     */
    fun cancelDownload(id: Long?) {
        if (id != null) {
            val task = activeDownloads[id]
            if (task != null) {
                // The flag is what stops the copy loop in runDownload. Cancelling the job stops
                // only the suspending steps, such as waiting for a permit.
                task.cancelled.set(true)
                task.coroutineJob.cancel()
                // Listeners hear of a single cancel at once, before the coroutine has finished its
                // clean-up, with status 2 and the cancelled message.
                DownloadStateDispatcher.dispatch(
                    DownloadState(
                        task.id, task.fileName, task.sinkPath,
                        2, 0, 0, -1, 0, 0, "已取消"
                    )
                )
            }
        } else {
            // The cancel-all path dispatches no state and empties the map at once. Each coroutine
            // still deletes its partial file and returns its permit in its own catch and finally
            // blocks.
            activeDownloads.values.forEach {
                it.cancelled.set(true)
                it.coroutineJob.cancel()
            }
            activeDownloads.clear()
        }
    }

    fun canPostNotifications(): Boolean {
        // Below API 33 no runtime permission is needed to post notifications; from 33 on,
        // POST_NOTIFICATIONS must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
    }

    fun buildNotification(task: DownloadTask): Notification {
        // Copies the task's current progress fields, so the notice shows values as of this call;
        // runDownload calls this on each throttled update.
        val snapshot = ProgressSnapshot(
            task.fileName, task.progress, task.downloadedBytes,
            task.totalBytes, task.speedBytesPerSec, task.etaSeconds, task.notificationId
        )
        // The intent carries this task's id so that, when sent, it reaches the
        // ACTION_CANCEL_DOWNLOAD branch for this download alone instead of cancelling all.
        val cancelIntent = Intent(this, DownloadService::class.java).apply {
            action = ACTION_CANCEL_DOWNLOAD
            putExtra(EXTRA_CANCEL_ID, task.id)
        }
        return DownloadSink.buildProgressNotification(this, snapshot, cancelIntent, false, Constants.DOWNLOAD_CHANNEL_ID)
    }

    /**
     * Creates a sink for media (image/video) download to DCIM directory via MediaStore.
     * The file will be visible in gallery apps.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun createMediaStoreSink(fileName: String, mimeType: String): MediaStoreSink {
        // 确定是视频还是图片集合
        val lowerExt = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // The extension is the text after the last dot, lower-cased with Locale.ROOT. A name
        // without a dot gives an empty extension, which matches neither set.
        val lowerMime = mimeType.lowercase(Locale.ROOT)
        val isVideo = lowerMime.startsWith("video/") || videoExtensions.contains(lowerExt)
        val collectionUri =
            if (isVideo) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

        // 解析 MIME type
        val resolvedMime = mimeType.ifEmpty {
            // A non-empty MIME type from the caller wins. Otherwise the extension's type is used,
            // and failing that video/mp4 or image/jpeg according to the collection.
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerExt)
                ?: (if (isVideo) "video/mp4" else "image/jpeg")
        }

        // 去重文件名（避免同名文件覆盖）
        var displayName = fileName
        // Lists names already in the target folder of the chosen collection, so a new item does
        // not reuse one; items in the other collection are not checked.
        val existingNames = HashSet<String>()
        val relativePath = "DCIM/EvralinCloudStorage/"
        contentResolver.query(
            collectionUri,
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
            MediaStore.MediaColumns.RELATIVE_PATH + "=?",
            arrayOf(relativePath),
            null
        )?.use { c ->
            while (c.moveToNext()) existingNames.add(c.getString(0) ?: "")
        }
        // The comparison ignores case. For example, with IMG.JPG and IMG_(1).jpg present, img.jpg
        // tries img_(1).jpg, which also matches, and ends as img_(2).jpg.
        if (existingNames.any { it.equals(displayName, ignoreCase = true) }) {
            val dot = displayName.lastIndexOf('.')
            // A leading dot (dot == 0) or no dot keeps the whole name as the base, so the suffix
            // goes at the end.
            val base = if (dot > 0) displayName.substring(0, dot) else displayName
            val ext = if (dot > 0) displayName.substring(dot) else ""
            var counter = 1
            do {
                displayName = "${base}_(${counter++})${ext}"
            } while (existingNames.any { it.equals(displayName, ignoreCase = true) })
        }

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, resolvedMime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/EvralinCloudStorage/")
            // IS_PENDING 1 keeps the item hidden from other apps while bytes are written;
            // finalizeDownload clears it.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // A null insert becomes an IOException, which onStartCommand catches to try the DCIM file
        // path instead.
        val itemUri = contentResolver.insert(collectionUri, values)
            ?: throw IOException("MediaStore insert returned null")
        return MediaStoreSink(contentResolver, itemUri, displayName)
    }

    /**
     * Checks whether the given file name / MIME type indicates media content.
     */
    fun isMediaFile(fileName: String, mimeType: String): Boolean {
        // The MIME type decides first. For example, clip.MP4 with an empty MIME type still counts
        // as media by its extension.
        val lowerMime = mimeType.lowercase(Locale.ROOT)
        if (lowerMime.startsWith("image/") || lowerMime.startsWith("video/")) return true

        val lowerExt = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return imageExtensions.contains(lowerExt) || videoExtensions.contains(lowerExt)
    }

    /**
     * Finalizes a completed download: removes pending flag for MediaStore files,
     * triggers media scan for legacy File files.
     */
    fun finalizeDownload(task: DownloadTask) {
        val sink = task.sink
        // Only a MediaStore item needs its pending flag cleared to become visible. The update
        // targets the item's own URI, so no selection is needed.
        if (sink is MediaStoreSink) {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            contentResolver.update(sink.uri, values, null, null)
        } else if (sink is FileSink && isMediaFile(task.fileName, task.mimeType)) {
            // Trigger media scanner for legacy paths so files appear in gallery
            runCatching {
                // A scan is requested only for media files written directly, and its failures are
                // ignored since the bytes are already complete; non-media file sinks need nothing.
                MediaScannerConnection.scanFile(
                    this,
                    arrayOf(sink.file.absolutePath),
                    null,
                    null
                )
            }
        }
    }


    /**
     * 更新所有下载任务的进度通知
     */
    fun refreshNotifications() {
        // Nothing is posted without permission or without tasks. Each task keeps its own
        // notification id, so the loop below updates separate notices.
        if (activeDownloads.isEmpty() || !canPostNotifications()) return

        // 使用第一个下载任务来构建通知
        val firstTask = activeDownloads.values.first()
        // "First" means first in the map's iteration order, which for ConcurrentHashMap is not the
        // order in which downloads started.
        val notification = buildNotification(firstTask)
        val manager = NotificationManagerCompat.from(this)

        manager.notify(firstTask.notificationId, notification)

        // 其他任务的通知也逐个更新
        for (task in activeDownloads.values) {
            // The identity check skips the task already posted above.
            if (task !== firstTask) {
                val notif = buildNotification(task)
                notificationManager.notify(task.notificationId, notif)
            }
        }
    }

    /**
     * Shows a completion notification with an optional "Install" action for APK files.
     */
    fun showCompletionNotification(
        title: String, body: String,
        filePath: String, isApk: Boolean
    ) {
        if (!canPostNotifications()) return

        // The low ten bits of the path's hash give ids 4000 to 5023, so the same path always maps
        // to the same notice and a later notice for it replaces the earlier one.
        val notifId: Int = 4000 + (filePath.hashCode() and 0x3FF)
        val builder = NotificationCompat.Builder(this, Constants.DOWNLOAD_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        if (isApk) {
            val installAction = getString(R.string.download_install)
            // The install button sends ACTION_INSTALL_APK with the file path back to this service.
            val intent: Intent = Intent(this, DownloadService::class.java).apply {
                action = ACTION_INSTALL_APK
                putExtra(EXTRA_APK_PATH, filePath)
            }

            // Request codes use the separate range 5000 to 6023. FLAG_UPDATE_CURRENT puts the
            // latest path into an existing matching PendingIntent, and FLAG_IMMUTABLE stops the
            // receiver from changing it.
            builder.addAction(
                0,
                installAction,
                PendingIntent.getService(
                    this,
                    5000 + (filePath.hashCode() and 0x3FF), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }

        notificationManager.notify(notifId, builder.build())
    }

    /**
     * Shows an install-result notification with an "Install" action.
     */
    fun showStatusNotification(filePath: String, status: InstallResult) {
        // Each install result picks its own message: launched (or already pending), permission
        // needed, missing/corrupt file, any other failure.
        val statusText: String = when {
            status is IdleResult || status is InstalledResult -> getString(R.string.download_install_launched)
            status === StatusResult.NEEDS_PERMISSION -> getString(R.string.download_install_need_permission)
            status is FailedInstall && status.reason == InstallError.CORRUPT_APK -> getString(R.string.download_install_failed_file_missing)
            else -> getString(R.string.download_install_failed)
        }
        // Joins the status and the hint with a full-width full stop into the body text. Passing
        // the same path reuses the completion notice's id, so the result replaces that notice and
        // keeps the Install button.
        val title = statusText + "。" + getString(R.string.download_install_action_hint)
        showCompletionNotification(
            getString(R.string.notif_download_complete_title),
            title,
            filePath, true
        )
    }

    /**
     * These action and extra keys are the contract between startDownload, the notification intents
     * and onStartCommand.
     */
    companion object {

        const val TAG: String = "DownloadService"

        const val ACTION_START_DOWNLOAD = "cn.evralin.pan.action.START_DOWNLOAD"
        const val ACTION_CANCEL_DOWNLOAD = "cn.evralin.pan.action.CANCEL_DOWNLOAD"
        const val ACTION_INSTALL_APK = "cn.evralin.pan.action.INSTALL_APK"

        const val EXTRA_URL = "extra_url"
        const val EXTRA_USER_AGENT = "extra_user_agent"
        const val EXTRA_CONTENT_DISPOSITION = "extra_content_disposition"
        const val EXTRA_MIME_TYPE = "extra_mime_type"
        const val EXTRA_CANCEL_ID = "download_id"
        const val EXTRA_APK_PATH = "extra_apk_path"

        /**
         * 进度通知更新间隔 (毫秒)
         */
        const val NOTIFICATION_UPDATE_INTERVAL_MS = 500L

        /**
         * 下载缓冲区大小：512 KB
         */
        const val CHUNK_SIZE = 512 * 1024

        /** Starts a download in this service (a plain started service: it never calls startForeground). */
        @JvmStatic
        fun startDownload(
            context: Context, url: String, userAgent: String,
            contentDisposition: String, mimeType: String
        ) {
            // All four strings travel as extras; onStartCommand reads them back with empty
            // defaults.
            val intent = Intent(context, DownloadService::class.java).apply {
                action = ACTION_START_DOWNLOAD
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_USER_AGENT, userAgent)
                putExtra(EXTRA_CONTENT_DISPOSITION, contentDisposition)
                putExtra(EXTRA_MIME_TYPE, mimeType)
            }
            context.startService(intent)
        }

        /** 根据文件名生成唯一目标文件（避免覆盖同名文件）。相对于指定目录 */
        fun uniqueFile(dir: File, fileName: String): File {
            val f = File(dir, fileName)
            // The plain name is returned unchanged when nothing by that name exists.
            if (!f.exists()) return f

            // Only the last dot splits off the extension. For example, a.tar.gz, when taken, gives
            // a.tar_(1).gz, and .bashrc (dot at 0) gives .bashrc_(1).
            val dot = fileName.lastIndexOf('.')
            val base = if (dot > 0) fileName.substring(0, dot) else fileName
            val ext = if (dot > 0) fileName.substring(dot) else ""
            var counter = 1
            var candidate: File
            // Counting stops at the first name with no existing file. Nothing is created here,
            // which is why the callers create the file straight away.
            do {
                candidate = File(dir, "${base}_(${counter++})${ext}")
            } while (candidate.exists())
            return candidate
        }

        /**
         * Reads from input, writing to sink, maintaining progress notification updates.
         */
        suspend fun runDownload(
            service: DownloadService, task: DownloadTask, userAgent: String
        ) {
            // The permit is taken here, inside the launched coroutine, and released in that
            // coroutine's finally block. The cap is three downloads transferring at once; tasks
            // beyond that wait here, still counted in activeDownloads. One cancelled while it
            // waits takes no permit, so its finally block gives none back.
            service.downloadSemaphore.acquire()
            // Set only after acquire returns, so the finally block releases a permit only if one
            // was taken.
            task.permitHeld = true

            val requestBuilder =
                Request.Builder().url(task.url).header("User-Agent", userAgent)
            // execute() blocks this IO thread for the whole request, and the client follows any
            // redirects before the status is seen.
            val response = service.httpClient.newCall(requestBuilder.build()).execute()


            response.use { response ->
                if (response.code !in 200..299) {
                    // Any status outside 2xx becomes an IOException, handled by the failure branch
                    // in onStartCommand.
                    throw IOException("HTTP " + response.code)
                }
                val body = response.body ?: throw IOException("Empty body")
                // contentLength is -1 when the server gives no length. Percent and ETA then stay
                // at their earlier values, and only byte counts and speed move.
                val totalBytes = body.contentLength()
                task.totalBytes = totalBytes

                val cancelFlag = task.cancelled
                val buffer = ByteArray(CHUNK_SIZE)
                var bytesRead: Int
                var totalBytesRead: Long = 0
                // Starting at -1 means the first computed percent, even 0, counts as a change.
                var lastProgressPercent: Int = -1
                var lastPollBytes: Long = 0
                // The first throttle window starts when the response arrives, not at the first
                // byte.
                var lastPollTime = System.currentTimeMillis()

                val sink = task.sink

                // use closes the output stream after the loop and flush, before finalizeDownload
                // runs.
                sink.openStream().use { out ->
                    val input = body.byteStream()
                    input.use {
                        // The cancel flag is checked only after each read returns. A cancel
                        // therefore stops the copy at a chunk boundary, at most CHUNK_SIZE (512
                        // KB) past the request. The bytes already written stay in the sink until
                        // the cancel raised below reaches onStartCommand, which deletes the sink.
                        while (input.read(buffer).also {
                                bytesRead = it
                            } != -1 && !cancelFlag.get()) {
                            // Only the bytes this read returned are written, since the buffer may
                            // be only partly filled.
                            out.write(buffer, 0, bytesRead)
                            totalBytesRead += bytesRead.toLong()
                            lastPollBytes += bytesRead.toLong()

                            // 进度通知节流：统一管理，避免密集通知刷屏
                            val now = System.currentTimeMillis()
                            val elapsed = now - lastPollTime
                            // Speed, state and notice are updated only once at least 500 ms have
                            // passed since the last window, so a fast link posts about two updates
                            // a second.
                            if (elapsed >= NOTIFICATION_UPDATE_INTERVAL_MS) {
                                // Bytes over elapsed milliseconds, scaled to per second. For
                                // example, 1,048,576 bytes in 500 ms gives 2,097,152 bytes per
                                // second.
                                val speed = if (elapsed > 0) lastPollBytes * 1000 / elapsed else 0L
                                // 滑动平均：最近 16 次采样
                                if (task.speedSamples.size >= 16) task.speedSamples.removeAt(0)
                                // Drops the oldest sample first so the list holds at most 16; the
                                // mean then smooths brief spikes and stalls.
                                task.speedSamples.add(speed)
                                val avgSpeed = task.speedSamples.average().toLong()
                                task.speedBytesPerSec = avgSpeed

                                if (totalBytes > 0) {
                                    // Uses integer math, multiplying before dividing. For example,
                                    // 4,000,000 of 10,000,000 bytes gives 40.
                                    val percent = (totalBytesRead * 100 / totalBytes).toInt()
                                    // Progress and ETA change only when the whole percent moves.
                                    if (percent != lastProgressPercent) {
                                        lastProgressPercent = percent
                                        task.progress = percent
                                        // Remaining bytes over the averaged speed. For example,
                                        // 6,000,000 bytes left at 2,000,000 bytes per second gives
                                        // 3 seconds; a zero speed gives 0.
                                        task.etaSeconds = if (avgSpeed > 0) (totalBytes - totalBytesRead) / avgSpeed else 0
                                    }
                                }

                                // 每个采样窗口都分发 DownloadStateDispatcher（查询和 UI 轮询需要）
                                task.downloadedBytes = totalBytesRead

                                // Status 0 marks a running transfer. This fires each window even
                                // when the percent has not moved.
                                DownloadStateDispatcher.dispatch(
                                    DownloadState(task.id, task.fileName,task.sinkPath,
                                        0, task.progress, task.downloadedBytes, task.totalBytes, task.speedBytesPerSec, task.etaSeconds)
                                )

                                // 每个采样窗口都在主线程更新该任务的通知
                                service.scope.launch(Dispatchers.Main) {
                                    // Each post goes to the main thread through the service scope,
                                    // not through this coroutine, so it is not cancelled with the
                                    // download.
                                    if (service.canPostNotifications()) {
                                        service.notificationManager.notify(
                                            task.notificationId,
                                            service.buildNotification(task)
                                        )
                                    }
                                }
                                // Resetting both starts a fresh window, so speed reflects only the
                                // bytes since the last update.
                                lastPollBytes = 0
                                lastPollTime = now
                            }
                        }
                    }
                    out.flush()
                }

                // The loop also ends at end of stream, so only the flag tells a cancel apart from
                // a finished body. Throwing here sends it through the cancellation branch that
                // deletes the sink.
                if (task.cancelled.get()) {
                    throw CancellationException("User cancelled")
                }

                // Runs only for a fully read body, after the output stream is closed.
                service.finalizeDownload(task)

                task.paused = true

                // 获取真实文件路径用于通知
                var realPath: String? = null
                if (sink is MediaStoreSink) {
                    try {
                        // The DATA column holds the file path on disk. Any error or empty value is
                        // ignored, and the sink's own path is shown instead.
                        val cursor = service.contentResolver.query(
                            sink.uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null
                        )
                        if (cursor != null) {
                            cursor.use { c ->
                                if (c.moveToFirst()) {
                                    val dataPath = c.getString(0)
                                    if (dataPath != null && !dataPath.isBlank()) realPath =
                                        dataPath
                                }
                            }
                        }
                    } catch (t: Exception) {
                    }
                }
                val displayPath = realPath ?: task.sinkPath

                // The resolved path is written back to the task so that later states and the
                // completion notice show it.
                task.sinkPath = displayPath
                task.progress = 100
                // The bytes read are recorded, so an unknown length (-1) still gives the real count.
                task.downloadedBytes = totalBytesRead
                // Reported first with status 0 at 100 percent and zero speed. The status 1 state
                // below follows after the completion notice is queued.
                DownloadStateDispatcher.dispatch(
                    DownloadState(task.id, task.fileName,task.sinkPath,
                        0, task.progress, task.downloadedBytes, task.totalBytes, 0, 0,)
                )

                // 在主线程发出完成通知
                service.scope.launch(Dispatchers.Main) {
                    // The progress notice is cancelled before the completion notice, which uses
                    // its own path-derived id. Names ending in .apk get the Install button.
                    service.notificationManager.cancel(task.notificationId)
                    service.showCompletionNotification(
                        service.getString(R.string.notif_download_complete_title),
                        task.fileName,
                        task.sinkPath,
                        task.fileName.endsWith(".apk", ignoreCase = true)
                    )
                }

                // 再次确保最终状态正确
                DownloadStateDispatcher.dispatch(
                    DownloadState(task.id, task.fileName,task.sinkPath,
                        1, task.progress, task.downloadedBytes, totalBytes, 0, 0,)
                )
            }
        }

    }
}
