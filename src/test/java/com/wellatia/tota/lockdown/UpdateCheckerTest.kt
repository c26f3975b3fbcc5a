/*
 * Robolectric tests that run MainActivity against a local UpdateServer. The server's version URL
 * is passed through the update.url system property before the activity is built. Each test drives
 * the flow through the newest AlertDialog, simulated download-complete broadcasts, and shadows of
 * the package manager, DownloadManager and toasts. Replies arrive over real HTTP, not on the main
 * looper, so idleUntil sleeps and drains the looper until a condition holds.
 */
package com.wellatia.tota.lockdown

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {

    private val apkMime = "application/vnd.android.package-archive"
    /**
     * Only launch sets this, and tearDown closes it. A test that never calls launch therefore
     * fails in tearDown on the uninitialized property.
     */
    private lateinit var server: UpdateServer

    @After
    fun tearDown() = server.close()

    /**
     * The defaults offer an update, because versionCode 3 is newer than the installed 2. The
     * property must be set before buildActivity, since onCreate starts the check.
     */
    private fun launch(versionCode: Int = 3, changelog: String = "Perbaikan bug", forceUpdate: Boolean = false): MainActivity {
        server = UpdateServer(versionCode, "1.2", changelog, forceUpdate, byteArrayOf(1, 2, 3))
        System.setProperty("update.url", server.versionUrl)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Returns when done is true or the timeout passes, without failing on timeout. With the
     * default done it always waits the full time, which gives a possible dialog time to appear.
     */
    private fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    private fun updateDialog(): AlertDialog {
        idleUntil { latestDialog() != null }
        return latestDialog()!!
    }

    private fun click(dialog: AlertDialog?, which: Int) {
        dialog!!.getButton(which).performClick()
        // Idling runs whatever the button handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** "Update Sekarang" dengan izin install; id download pertama di Robolectric adalah 0. */
    private fun startDownload(activity: MainActivity): DownloadManager {
        // With install permission granted, the positive button starts the download instead of
        // showing the permission dialog.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        click(updateDialog(), BUTTON_POSITIVE)
        return activity.getSystemService(DownloadManager::class.java)!!
    }

    private fun downloadComplete(activity: MainActivity, id: Long) {
        // Simulates the system's completion broadcast for the given id, then idles so the
        // registered receiver handles it.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun updateDialogShowsNewVersion() {
        val activity = launch()
        assertEquals(2, activity.packageManager.getPackageInfo("com.wellatia.tota.lockdown", 0).versionCode)
        val dialog = updateDialog()
        assertEquals("🎉 Update Tersedia: v1.2", shadowOf(dialog).title)
        // The message is the changelog, a blank line, then the installed versionName.
        assertTrue(shadowOf(dialog).message.contains("Perbaikan bug\n\nVersi Anda: v1.1"))
        click(dialog, BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing || activity.isFinishing)
    }

    @Test
    fun forcedUpdateCannotBeSkipped() {
        val activity = launch(changelog = "", forceUpdate = true)
        val dialog = updateDialog()
        assertEquals("🚨 Update WAJIB: v1.2", shadowOf(dialog).title)
        // An empty changelog is replaced by a placeholder, and a forced update appends a warning
        // line.
        assertTrue(shadowOf(dialog).message.contains("(tidak ada changelog)\n\nVersi Anda: v1.1\n\n⚠ Update wajib"))
        assertFalse(shadowOf(dialog).isCancelable)
        click(dialog, BUTTON_POSITIVE)
        // In the forced dialog the positive button leaves the dialog open; the negative button
        // finishes the activity.
        assertTrue(dialog.isShowing)
        click(dialog, BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun installPermissionOpensSettings() {
        val activity = launch()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        val update = updateDialog()
        click(update, BUTTON_POSITIVE)
        assertEquals("Izin Install Dibutuhkan", shadowOf(latestDialog()).title)
        // The permission dialog's positive button opens this app's unknown-sources settings with a
        // package: URI.
        click(latestDialog(), BUTTON_POSITIVE)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.wellatia.tota.lockdown", intent.dataString)

        // "Batal" hanya menutup; tanpa layar izin, jatuh ke settings keamanan
        click(update, BUTTON_POSITIVE)
        click(latestDialog(), BUTTON_NEGATIVE)
        assertFalse(latestDialog()!!.isShowing)
        // checkActivities(true) makes startActivity throw for intents that nothing resolves. The
        // unknown-sources screen therefore fails, and only the security-settings intent registered
        // next can start.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SECURITY_SETTINGS), ResolveInfo())
        click(latestDialog(), BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun downloadIsEnqueued() {
        val activity = launch()
        // A stale APK at the destination path must be deleted before the new request is enqueued.
        val old = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tota-lockdown-update.apk")
        old.writeText("lama")
        val request = shadowOf(shadowOf(startDownload(activity)).getRequest(0))
        assertFalse(old.exists())
        assertEquals(server.downloadUrl, request.uri.toString())
        assertEquals(old.path, request.destination.path)
        assertEquals(apkMime, request.mimeType)
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertEquals("Mengunduh update...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadCompleteOpensInstaller() {
        val activity = launch()
        // Request 0 is marked successful before the broadcast, so the receiver treats the download
        // as finished.
        shadowOf(shadowOf(startDownload(activity)).getRequest(0)).status = DownloadManager.STATUS_SUCCESSFUL
        downloadComplete(activity, 0)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The installer gets the DownloadManager content URI for id 0, not the file path, with
        // read permission granted.
        assertEquals("content://downloads/all_downloads/0", intent.dataString)
        assertEquals(apkMime, intent.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        // A repeated completion broadcast for the same id starts no second installer.
        downloadComplete(activity, 0)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun noDialogWithoutNewerVersionOrValidAnswer() {
        // versionCode 2 equals the installed one, so no dialog appears; the next case asks for a
        // path the server answers with 404.
        launch(versionCode = 2)
        idleUntil(1000)
        System.setProperty("update.url", server.baseUrl + "/tidak-ada")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil(1000)
        assertNull(latestDialog())
        // With the server closed the request fails. single() also shows that the equal-version and
        // 404 cases logged nothing under this tag.
        server.close()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { ShadowLog.getLogsForTag("UpdateChecker").isNotEmpty() }
        assertTrue(ShadowLog.getLogsForTag("UpdateChecker").single().msg.startsWith("Failed: "))
        assertNull(latestDialog())
    }

    @Test
    fun downloadErrorsShowToasts() {
        val activity = launch()
        val dm = startDownload(activity)
        // Id 1 is not the enqueued download, so it is ignored and the latest toast stays
        // unchanged.
        downloadComplete(activity, 1)
        assertEquals("Mengunduh update...", ShadowToast.getTextOfLatestToast())
        // Id 0 without a successful status gives the not-found toast.
        downloadComplete(activity, 0)
        assertEquals("File update tidak ditemukan", ShadowToast.getTextOfLatestToast())

        // Replacing the Downloads directory with a plain file makes the next download attempt fail
        // with a toast, and no second request is enqueued.
        activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.run { deleteRecursively(); writeText("") }
        click(latestDialog(), BUTTON_POSITIVE)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gagal start download: "))
        assertEquals(1, shadowOf(dm).requestCount)
    }
}
