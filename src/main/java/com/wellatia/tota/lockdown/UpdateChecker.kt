/*
 * Checks a remote JSON endpoint for a newer build and, if there is one, takes the user from a
 * dialog through install permission, download and installer launch. check does the network request
 * on a background thread, then moves to the UI thread to show the dialog. Its update button leads
 * to startInstallFlow, which either sends the user to settings or calls downloadApk. downloadApk
 * queues the file with DownloadManager and registers a one-shot receiver keyed to that download
 * id, which opens the installer when the download completes. The held Activity serves every
 * dialog, toast, receiver and system service lookup.
 */
package com.wellatia.tota.lockdown

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cek versi terbaru dari server update.
 * Bandingkan dengan versionCode app ini (2).
 * Kalau ada update, tampilkan dialog; APK didownload setelah user setuju.
 */
class UpdateChecker(private val activity: Activity) {

    /**
     * Runs without blocking the caller; any exception, including malformed JSON or a missing
     * versionCode or downloadUrl, is only logged, so the user sees nothing.
     */
    fun check() {
        Thread {
            try {
                // The endpoint comes from the "update.url" system property when it is set,
                // otherwise from the built-in default.
                val url = URL(System.getProperty("update.url", "https://updates.example/api/lockdown-version"))
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 5000
                    readTimeout = 5000
                }
                // Any non-200 status ends the thread quietly; disconnect releases the connection
                // first.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) { conn.disconnect(); return@Thread }
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                // getInt and getString throw when the key is missing, which lands in the catch;
                // the opt calls fall back to their defaults instead.
                val serverVersionCode = json.getInt("versionCode")
                val serverVersionName = json.optString("versionName", "?")
                val downloadUrl = json.getString("downloadUrl")
                val changelog = json.optString("changelog", "")
                val forceUpdate = json.optBoolean("forceUpdate", false)

                // The running app's version code is fixed at 2 here, so a server value of 3 shows
                // the dialog while 2 or 1 does nothing.
                if (serverVersionCode > 2) {
                    // Dialogs must be built on the UI thread, not on this worker thread.
                    activity.runOnUiThread {
                        showUpdateDialog(serverVersionName, changelog, downloadUrl, forceUpdate)
                    }
                }
            } catch (e: Exception) {
                // Silent — kalau cek update gagal, cukup dicatat di log
                Log.w("UpdateChecker", "Failed: ${e.message}")
            }
        }.start()
    }

    /**
     * A forced update makes the dialog non-cancelable and replaces "later" with a button that
     * finishes the activity.
     */
    private fun showUpdateDialog(
        versionName: String,
        changelog: String,
        downloadUrl: String,
        forceUpdate: Boolean
    ) {
        val title = if (forceUpdate) "🚨 Update WAJIB: v$versionName"
                    else "🎉 Update Tersedia: v$versionName"
        val msg = buildString {
            append("Versi baru tersedia.\n\n")
            append("Apa yang baru di v$versionName:\n")
            // A blank or whitespace-only changelog is replaced by a placeholder line.
            append(changelog.ifBlank { "(tidak ada changelog)" })
            // The installed version label is a fixed string, separate from the numeric code
            // compared in check.
            append("\n\nVersi Anda: v1.1")
            if (forceUpdate) append("\n\n⚠ Update wajib — tidak bisa lanjut tanpa update.")
        }

        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("⬇ Update Sekarang") { _, _ ->
                startInstallFlow(downloadUrl)
            }
            .setCancelable(!forceUpdate)
        if (!forceUpdate) {
            builder.setNegativeButton("Nanti", null)
        } else {
            builder.setNegativeButton("Keluar App") { _, _ ->
                activity.finish()
            }
        }
        // The dialog's buttons exist only after show(), so the positive listener can only be
        // replaced after this call.
        val dialog = builder.show()
        // Update wajib: dialog tetap tampil
        if (forceUpdate) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { startInstallFlow(downloadUrl) }
    }

    /**
     * On Android 8+ without install permission, it explains and opens settings but never resumes
     * the download, so the user must tap update again after granting it.
     */
    private fun startInstallFlow(downloadUrl: String) {
        // Cek apakah app butuh izin manage unknown sources (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canInstall = activity.packageManager.canRequestPackageInstalls()
            if (!canInstall) {
                AlertDialog.Builder(activity)
                    .setTitle("Izin Install Dibutuhkan")
                    .setMessage(
                        "Untuk update otomatis, Anda perlu mengizinkan install dari TOTA Lockdown.\n\n" +
                        "Anda akan diarahkan ke Settings. Cari 'TOTA Lockdown' → enable 'Install unknown apps'."
                    )
                    .setPositiveButton("Buka Settings") { _, _ ->
                        try {
                            // The package-scoped URI opens the toggle for this app directly.
                            val intent = Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}")
                            )
                            // If this screen cannot be opened, the general security settings
                            // screen is opened instead.
                            activity.startActivity(intent)
                        } catch (e: Exception) {
                            // Fallback ke settings umum
                            activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                        }
                    }
                    .setNegativeButton("Batal", null)
                    .show()
                // Stops here so no download starts without install permission.
                return
            }
        }
        // Sudah punya izin, langsung download
        downloadApk(downloadUrl)
    }

    private fun downloadApk(downloadUrl: String) {
        try {
            val request = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
                setTitle("TOTA Lockdown Update")
                setDescription("Mengunduh versi terbaru...")
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                // The file goes to the app-specific external Downloads folder under a fixed name.
                setDestinationInExternalFilesDir(
                    activity,
                    Environment.DIRECTORY_DOWNLOADS,
                    "tota-lockdown-update.apk"
                )
                setMimeType("application/vnd.android.package-archive")
            }

            // Hapus APK lama kalau ada
            val oldFile = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tota-lockdown-update.apk")
            // Removes a file left at the same path by an earlier run before the new download is
            // queued.
            if (oldFile.exists()) oldFile.delete()

            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The returned id is the only link between this request and the completion broadcast.
            val downloadId = dm.enqueue(request)
            Toast.makeText(activity, "Mengunduh update...", Toast.LENGTH_SHORT).show()

            // Register receiver utk auto-trigger install kalau sudah selesai
            registerCompleteReceiver(downloadId)
        } catch (e: Exception) {
            // Unlike the failures in check, these errors are shown to the user as well as logged.
            Log.e("UpdateChecker", "Download failed: ${e.message}")
            Toast.makeText(activity, "Gagal start download: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * DOWNLOAD_COMPLETE fires for every download, so the receiver ignores other ids and
     * unregisters itself on the first match.
     */
    private fun registerCompleteReceiver(downloadId: Long) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // A missing extra yields -1 and is then dropped by the id comparison.
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id != downloadId) return
                // Errors from unregistering, such as a receiver that is already unregistered, are
                // ignored so the install still launches.
                try { c.unregisterReceiver(this) } catch (_: Exception) {}
                launchInstaller(c, downloadId)
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Android 13+ requires an explicit export flag; exported lets the system's download
        // broadcast reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            activity.registerReceiver(receiver, filter)
        }
    }

    private fun launchInstaller(c: Context, downloadId: Long) {
        try {
            val dm = c.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Returns null when the download did not succeed, which is reported to the user with a
            // toast.
            val uri = dm.getUriForDownloadedFile(downloadId)
            if (uri == null) {
                Toast.makeText(c, "File update tidak ditemukan", Toast.LENGTH_LONG).show()
                return
            }
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI; NEW_TASK is needed
                // because c may be the receiver's non-activity context.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            c.startActivity(installIntent)
        } catch (e: Exception) {
            Log.e("UpdateChecker", "Install launch failed: ${e.message}")
            Toast.makeText(c, "Gagal buka installer: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
