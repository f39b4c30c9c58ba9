/*
 * Holds the update helpers: a shared background coroutine scope, parsing of the version JSON into
 * UpdateInfo, caching the latest info in the "app_update" preferences, reading the installed
 * version code, and building the update dialog. The dialog's cancel, confirm and dismiss listeners
 * all receive the same two BooleanRef flags, so they can see each other's state. A force-update
 * UpdateInfo makes the dialog impossible to dismiss by back or outside touch, hides cancel and
 * fixes the dialog width.
 */
package app.update

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import E.PathRunnable
import cn.evralin.pan.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * 1. 内部工具类，提供默认对话框，封装缓存、解析、获取版本等功能。
 * 2. 包含[showUpdateDialog]默认实现——`showUpdateDialog(Context, UpdateInfo)`，提供基本的显示和交互功能。
 */
internal object UpdateUtils {
    /**
     * SupervisorJob means one failed child coroutine does not cancel the scope or the other
     * checks, and Dispatchers.IO suits the blocking network call.
     */
    @JvmField
    val scope =
        CoroutineScope(
            context = Dispatchers.IO + SupervisorJob()
        )

    /**
     * Every call overwrites all five last_known_* keys, and apply() writes them to disk
     * asynchronously.
     */
    fun cacheVersionInfo(
        context: Context,
        info: UpdateInfo,
    ) = context
        .getPrefs()
        .edit()
        .putInt("last_known_version_code", info.versionCode)
        .putString("last_known_version_name", info.versionName)
        .putString("last_known_download_url", info.downloadUrl)
        .putString("last_known_changelog", info.changelog)
        .putBoolean("last_known_force_update", info.forceUpdate)
        .apply()

    /** @param json 版本信息配置文件的响应内容，期望内容为 JSON 格式的字符串 */
    fun parseVersionInfo(json: String) =
        try {
            // version, version_code and download_url are required, and a missing or mistyped one
            // throws JSONException. changelog defaults to "" and force_update defaults to false.
            JSONObject(json).run {
                UpdateInfo(
                    getString("version"),
                    getInt("version_code"),
                    getString("download_url"),
                    optString("changelog", ""),
                    optBoolean("force_update", false),
                )
            }
        } catch (e: Exception) {
            // Any parse failure becomes null, which the caller treats as invalid JSON.
            null
        }

    @JvmStatic
    fun Context.getVersionCode() =
        try {
            with(packageManager.getPackageInfo(packageName, 0)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // toInt() keeps only the low 32 bits of longVersionCode, so any
                    // versionCodeMajor stored in the high bits is dropped.
                    longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    versionCode
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package cannot be found, the version code is 0.
            0
        }

    /**
     * This is the same private preferences file that cacheVersionInfo writes.
     */
    @JvmStatic
    fun Context.getPrefs(): SharedPreferences = getSharedPreferences("app_update", Context.MODE_PRIVATE)

    /**
     * 1. 展示自定义更新对话框：
     *    - 无标题、透明背景的布局
     *    - 强制更新模式（隐藏取消按钮，点击外部不可关闭）
     * @param context 必须是 Activity 上下文，否则无法显示对话框。
     * @param info 从网络解析得到的合法更新信息，经过最简单的格式化后展示。
     */
    @JvmStatic
    fun showUpdateDialog(
        context: Context,
        info: UpdateInfo,
    ) {
        val dialog = Dialog(context)
        // requestWindowFeature must come before setContentView, otherwise Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_update, null)
        dialog.setContentView(dialogView)

        // 透明背景
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // With forceUpdate, neither the back key nor a tap outside closes the dialog.
        dialog.setCancelable(!info.forceUpdate)
        dialog.setCanceledOnTouchOutside(!info.forceUpdate)

        // 绑定视图
        val titleView = dialogView.findViewById<TextView>(R.id.dialogTitle)!!
        // Each lookup uses !!, so dialog_update must define every one of these ids, or a
        // NullPointerException is thrown.
        val versionView = dialogView.findViewById<TextView>(R.id.version)!!
        val contentView = dialogView.findViewById<TextView>(R.id.dialogContent)!!
        val scrollView = dialogView.findViewById<ScrollView>(R.id.dialogScroll)!!
        val btnInscription = dialogView.findViewById<View>(R.id.btnInscription)!!
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)!!
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btnConfirm)!!

        titleView.text = "\u53d1\u73b0\u65b0\u7248\u672c"
        versionView.text = "v${info.versionName}"
        // The changelog is trimmed, split on "\n", stripped of blank lines, and each line is
        // passed through BulletFormatter. For example, " a\n\n b " gives "a" and " b", because
        // only the outer whitespace is trimmed. An empty or all-blank changelog yields "", which
        // ifEmpty replaces with the fixed default text.
        contentView.text =
            (
                info.changelog
                    .takeIf { it.isNotEmpty() }
                    ?.trim()
                    ?.split("\n")
                    ?.filter { !it.isBlank() }
                    ?.joinToString(
                        separator = "\n",
                        transform = { BulletFormatter.instance.invoke(it) as String }
                    ) ?: ""
            ).ifEmpty { "\u53d1\u73b0\u65b0\u7248\u672c\uff0c\u662f\u5426\u7acb\u5373\u66f4\u65b0\uff1f" }

        // 供按钮与关闭监听器共享的状态
        val downloadStarted = Ref.BooleanRef()
        // Both flags start false and are shared by the confirm, cancel and dismiss handlers,
        // so state set by one is visible to the others.
        val dismissed = Ref.BooleanRef()

        // post queues the runnable until scrollView is attached and then runs it on the UI thread.
        scrollView.post(PathRunnable(btnInscription, 6, scrollView))
        scrollView.setOnScrollChangeListener(ScrollVisibilityListener(btnInscription))

        // 强制更新模式：隐藏取消按钮并调整确认按钮
        if (info.forceUpdate) {
            // GONE also removes the cancel button's space from the layout.
            btnCancel.visibility = View.GONE
            // 调整确认按钮的宽度和边距，以适应强制更新的布局
            val confirmWidth = (context.resources.displayMetrics.density * 140).toInt()
            val lp = btnConfirm.layoutParams as LinearLayout.LayoutParams
            lp.width = confirmWidth
            lp.marginEnd = 0
            btnConfirm.layoutParams = lp
            // 强制更新时，对话框宽度固定为 320dp
            dialog.window?.setLayout((320 * context.resources.displayMetrics.density).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // 取消按钮
        btnCancel.setOnClickListener(
            ButtonClickListener(
                info,
                context,
                dismissed,
                dialog
            )
        )

        // 确认按钮
        val updateAction =
            UpdateDownloadClickListener(
                downloadStarted,
                context,
                info,
                dismissed,
                dialog
            )

        // The confirm listener and the dismiss listener share downloadStarted, which lets closing
        // the dialog tell whether a download began.
        btnConfirm.setOnClickListener(updateAction)

        // 对话框关闭时的处理
        dialog.setOnDismissListener(
            UpdateDismissListener(
                info,
                downloadStarted,
                dismissed,
                context
            )
        )

        // show() needs the main thread and a live Activity context.
        dialog.show()
    }
}
