/*
 * Decides when to ask the user for a Marketplace review and shows that request as a notification
 * balloon. File opens reach recordUse through recordValidFile after a readability check on a
 * pooled thread, and exports call recordExport directly. Both paths skip unit-test and headless
 * runs and return early once isSilenced sees the persisted markers. Otherwise they end in
 * showBalloon, which claims two session flags, persists the silenced state and queues the
 * notification on the UI thread. The count and silenced state live in PropertiesComponent and
 * outlast restarts, while the in-memory flags reset each IDE session.
 */
package zovo.science

import com.intellij.ide.BrowserUtil
import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.AppExecutorUtil
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Asks once for a Marketplace review. Two triggers:
 *  - [recordExport] — shows the balloon right away unless already silenced.
 *  - [recordUse] — counts uses and shows the balloon once the 5-use threshold is reached.
 *
 * The balloon is non-modal with Rate / Don't-ask-again and is shown at most once per
 * IDE session. Any failure is swallowed so this can never break the action that
 * triggered it.
 *
 * The count is persisted in [PropertiesComponent], and the [recordValidFile] readability
 * probe runs on a pooled background thread.
 */
object ReviewPrompt {

    /** Public review page opened by the "Rate" action. */
    const val REVIEWS_URL = "https://plugins.jetbrains.com/plugin/35879/reviews"

    private const val PLUGIN_NAME = "NetCDF, HDF5 & NumPy Viewer"
    /**
     * The notification group is looked up under the plugin's display name, so a group registered
     * under any other id makes showBalloon fall into its catch and show nothing.
     */
    private const val GROUP_ID = PLUGIN_NAME

    /**
     * Stored use count: while a session flag blocks showBalloon, the count keeps rising past
     * THRESHOLD, and every call at or above it retries the balloon.
     */
    private const val COUNT_KEY = "zovo.science.review.useCount"
    private const val DONE_KEY = "zovo.science.review.rated_or_dismissed"

    /** Plugin version stored when the user rated or dismissed the prompt. */
    private const val DONE_VERSION_KEY = "zovo.science.review.doneVersion"

    /** Version written to [DONE_VERSION_KEY] when the prompt is silenced. */
    private const val CURRENT_VERSION = "0.2.3"

    private const val THRESHOLD = 5

    /** At most one balloon per IDE session even if several threshold crossings queue. */
    private val shownInSession = AtomicBoolean(false)

    /**
     * Record a successful open of [file] toward the prompt. Cheap and safe to call
     * from any click path: background readability probe runs off the EDT, and
     * nothing happens in headless / test mode.
     */
    @JvmStatic
    fun recordValidFile(project: Project?, file: VirtualFile?) {
        val app: Application = ApplicationManager.getApplication() ?: return
        if (app.isUnitTestMode || app.isHeadlessEnvironment) return
        if (file == null || !file.isInLocalFileSystem) return
        val ioFile = File(file.path)

        AppExecutorUtil.getAppExecutorService().execute {
            // Files that HeaderParser.isReadable rejects add nothing to the count, and recordUse
            // then runs on this pooled thread, not the EDT.
            if (!HeaderParser.isReadable(ioFile)) return@execute
            recordUse(project)
        }
    }

    /** Record an export and show the prompt unless it was already silenced. Never throws. */
    @JvmStatic
    fun recordExport(project: Project? = null) {
        val app: Application = ApplicationManager.getApplication() ?: return
        if (app.isUnitTestMode || app.isHeadlessEnvironment) return
        try {
            val props = PropertiesComponent.getInstance()
            // Unlike recordUse, an export ignores the counter, so the first export that is not
            // silenced goes straight to showBalloon.
            if (isSilenced(props)) return
            showBalloon(app, props, project)
        } catch (e: Exception) {
            // Never break an export because the review prompt could not record.
        }
    }

    /** Records one inspection; when the threshold is crossed, shows the balloon once. */
    @JvmStatic
    fun recordUse(project: Project? = null) {
        val app: Application = ApplicationManager.getApplication() ?: return
        if (app.isUnitTestMode || app.isHeadlessEnvironment) return
        // When ProPrompt.recordAction returns true, the use is neither counted nor able to trigger
        // this prompt.
        if (ProPrompt.recordAction(project)) return
        try {
            val props: PropertiesComponent = PropertiesComponent.getInstance()
            if (isSilenced(props)) return

            // Example: a stored 4 becomes 5, is saved, fails the next < 5 test and reaches
            // showBalloon, while a stored 2 becomes 3 and returns.
            val next: Int = props.getInt(COUNT_KEY, 0) + 1
            props.setValue(COUNT_KEY, next, 0)
            if (next < THRESHOLD) return

            showBalloon(app, props, project)
        } catch (e: Exception) {
            // The prompt is strictly best-effort.
        }
    }

    /**
     * True if either persisted marker is set; silence writes both, but a stored version equal to
     * CURRENT_VERSION is enough on its own.
     */
    private fun isSilenced(props: PropertiesComponent): Boolean =
        props.getBoolean(DONE_KEY, false) ||
            props.getValue(DONE_VERSION_KEY) == CURRENT_VERSION

    private fun silence(props: PropertiesComponent) {
        props.setValue(DONE_KEY, true)
        props.setValue(DONE_VERSION_KEY, CURRENT_VERSION)
    }

    private fun showBalloon(
        app: Application,
        props: PropertiesComponent,
        project: Project?,
    ) {
        // Claims ProPrompt's shared session flag first; if it is already true, this returns
        // without silencing, so a later session may ask again.
        if (!ProPrompt.sessionBalloonShown.compareAndSet(false, true)) return
        // Only one balloon per IDE session.
        if (!shownInSession.compareAndSet(false, true)) return
        // Mark silenced before showing so repeated triggers in quick succession cannot
        // stack balloons.
        silence(props)

        // Only the notification is posted to the UI thread; the checks and silence above run on
        // the caller's thread, which may be the pooled one from recordValidFile.
        app.invokeLater {
            // The project may be disposed by the time this runs, and the prompt then stays
            // silenced without ever appearing.
            if (project != null && project.isDisposed) return@invokeLater
            try {
                NotificationGroupManager.getInstance()
                    .getNotificationGroup(GROUP_ID)
                    .createNotification(
                        PLUGIN_NAME,
                        "You have inspected 5 scientific datasets without leaving the IDE. " +
                            "A quick rating on JetBrains Marketplace helps other PyCharm and " +
                            "DataSpell users find this free MIT viewer.",
                        NotificationType.INFORMATION,
                    )
                    .addAction(
                        NotificationAction.createSimpleExpiring("Rate on Marketplace") {
                            silence(PropertiesComponent.getInstance())
                            BrowserUtil.browse(REVIEWS_URL)
                        },
                    )
                    .addAction(
                        NotificationAction.createSimpleExpiring("Don't ask again") {
                            silence(PropertiesComponent.getInstance())
                        },
                    )
                    .notify(project)
            } catch (e: Exception) {
                // A missing notification group is non-fatal; the prompt just never shows.
            }
        }
    }
}
