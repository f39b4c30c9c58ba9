/*
 * Checks a remote JSON manifest for a newer build and prompts the user when one exists.
 * checkForUpdate fetches and parses the manifest on an IO coroutine, then switches to the main
 * thread to compare the manifest's version code with the installed one from getVersionCode and
 * call showUpdateDialog. The dialog's update button passes the download URL to DownloadService. A
 * forced update hides the dismiss option and kills the process if the dialog closes without an
 * update click. Network, HTTP and parse failures all end the check silently with no prompt.
 */
package cn.evralin.pan

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import cn.evralin.pan.service.DownloadService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object UpdateChecker {

    /**
     * SupervisorJob keeps one failed check from cancelling the scope. Nothing here cancels the
     * scope, so a running check keeps the passed context referenced until it finishes.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun checkForUpdate(context: Context) {
        scope.launch {
            try {
                // A fresh client is built for each check, with a 10 s connect timeout and a 15 s
                // read timeout.
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()

                val request = Request.Builder()
                    .url(Constants.UPDATE_URL)
                    .get()
                    .build()

                // use closes the response on every path. return@launch ends the whole coroutine,
                // so a non-2xx status or a missing body shows nothing.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@launch
                    val body = response.body?.string() ?: return@launch

                    val json = JSONObject(body)
                    // getString and getInt throw if a key is missing, and the catch below absorbs
                    // that. The opt calls fall back to an empty changelog and a non-forced update.
                    val latestVersion = json.getString("version")
                    val latestCode = json.getInt("version_code")
                    val downloadUrl = json.getString("download_url")
                    val changelog = json.optString("changelog", "")
                    val force = json.optBoolean("force_update", false)

                    // Dialogs must be created on the main thread, so the comparison and the UI run
                    // there.
                    withContext(Dispatchers.Main) {
                        val currentCode = getVersionCode(context)
                        // For example, a manifest code of 12 against an installed 11 shows the
                        // dialog, while 11 or lower does nothing.
                        if (latestCode > currentCode) {
                            showUpdateDialog(context, latestVersion, downloadUrl, changelog, force)
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun getVersionCode(context: Context): Int {
        return try {
            val pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // toInt keeps only the low 32 bits of the long code.
                pkgInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pkgInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // A code of 0 makes any positive manifest code count as newer.
            0
        }
    }

    /**
     * Used only to name the download subfolder. It returns the installed version's name and falls
     * back to "1.0" when the name is null or the package is not found.
     */
    private fun getVersionName(context: Context): String {
        return try {
            val pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pkgInfo.versionName ?: "1.0"
        } catch (e: PackageManager.NameNotFoundException) {
            "1.0"
        }
    }

    private fun showUpdateDialog(
        context: Context,
        version: String,
        downloadUrl: String,
        changelog: String,
        forceUpdate: Boolean
    ) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_update, null)
        dialog.setContentView(dialogView)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // With a forced update, the back key and taps outside cannot close the dialog.
        dialog.setCancelable(!forceUpdate)
        dialog.setCanceledOnTouchOutside(!forceUpdate)

        val tvVersion = dialogView.findViewById<TextView>(R.id.tvVersion)!!
        val tvChangelog = dialogView.findViewById<TextView>(R.id.tvChangelog)!!
        val btnLater = dialogView.findViewById<TextView>(R.id.btnLater)!!
        val btnUpdate = dialogView.findViewById<TextView>(R.id.btnUpdate)!!
        val btnContainer = dialogView.findViewById<LinearLayout>(R.id.btnContainer)

        tvVersion.text = "发现新版本 v$version"
        tvChangelog.text = if (changelog.isNotEmpty()) {
            "更新内容：\n$changelog"
        } else {
            "发现新版本，是否立即更新？"
        }

        // Hides "later" and widens the update button to 160 px with no end margin, so it fills the
        // row alone.
        if (forceUpdate) {
            btnLater.visibility = View.GONE
            val updateParams = btnUpdate.layoutParams as LinearLayout.LayoutParams
            updateParams.width = 160
            updateParams.marginEnd = 0
            btnUpdate.layoutParams = updateParams
        }

        // Captured by both listeners. It is set before dismiss() so the dismiss listener sees it
        // as true.
        var updateClicked = false

        btnLater.setOnClickListener {
            dialog.dismiss()
        }

        btnUpdate.setOnClickListener {
            updateClicked = true
            dialog.dismiss()
            // Requests an APK download, by MIME type, into a subfolder of DOWNLOAD_FOLDER.
            DownloadService.startDownload(
                context,
                downloadUrl,
                "${Constants.DOWNLOAD_FOLDER}/${getVersionName(context)}",
                "",
                "application/vnd.android.package-archive"
            )
        }

        // Runs on every dismissal, including after the update click, so the flag separates the
        // three outcomes.
        dialog.setOnDismissListener {
            if (forceUpdate && !updateClicked) {
                // 强制更新：未开始下载就关闭时不允许，直接退出应用
                android.os.Process.killProcess(android.os.Process.myPid())
            } else if (!updateClicked) {
                // 非强制更新，点了"迟些再说"或点了空白处
                Toast.makeText(context, "为了您的使用体验，请尽快更新到最新版本。", Toast.LENGTH_LONG).show()
            }
        }

        dialog.show()
    }
}
