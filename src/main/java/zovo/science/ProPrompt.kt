/*
 * Counts user actions in persistent IDE properties and, once the count reaches the threshold,
 * queues a single information notification with an upgrade link and a dismiss action. recordAction
 * drives the flow: it bumps the count, asks the pure shouldShowProPrompt, claims the per-session
 * flag, marks the prompt silenced, then posts the notification to the UI thread. The silenced
 * state is shared through two property keys.
 */
package zovo.science

import com.intellij.ide.BrowserUtil
import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicBoolean

/**
 * After 3 actions, a quiet balloon shows an All-Access ($99/yr) upsell with a
 * tagged link. It is shown at most once per session and not again once
 * silenced for the current version.
 */
object ProPrompt {
    const val PLUGIN_ID = "YOUR_PLUGIN_ID"
    const val PLUGIN_NAME = "NetCDF, HDF5 & NumPy Viewer"
    const val ACTION_THRESHOLD = 3
    const val CURRENT_VERSION = "0.2.3"
    const val BODY = "You've inspected 3 scientific datasets right inside your IDE. Keep this MIT viewer free forever, or add all 650 offline JetBrains Pro plugins with the Orbit All-Access Pass for \$99/yr."

    /**
     * Process-wide flag; compareAndSet in recordAction lets only one caller per session claim the
     * right to show the balloon, even when calls race.
     */
    internal val sessionBalloonShown = AtomicBoolean(false)

    /** Pure decision: show only past the action threshold, when not already shown, never twice a session. */
    @JvmStatic
    fun shouldShowProPrompt(
        actionCount: Int,
        alreadyShown: Boolean,
        balloonShownThisSession: Boolean,
    ): Boolean = actionCount >= ACTION_THRESHOLD && !alreadyShown && !balloonShownThisSession

    /** Bump the action count and show the balloon once when due. No-op in unit tests and headless mode. */
    @JvmStatic
    fun recordAction(project: Project? = null): Boolean {
        // Returns false without counting when there is no application, or in unit-test or headless
        // mode, so the stored count is untouched there.
        val app = ApplicationManager.getApplication() ?: return false
        if (app.isUnitTestMode || app.isHeadlessEnvironment) return false
        return try {
            val props = PropertiesComponent.getInstance()
            val alreadyShown = isSilenced(props)
            // The count rises on every call, even after the prompt is silenced; e.g. the third
            // call stores 3 and is the first that can fire.
            val count = props.getInt(COUNT_KEY, 0) + 1
            props.setValue(COUNT_KEY, count, 0)
            val fire = shouldShowProPrompt(count, alreadyShown, sessionBalloonShown.get())
            // The flag is claimed only after the pure decision passes, so two callers that both
            // read false cannot both show the balloon.
            if (!fire || !sessionBalloonShown.compareAndSet(false, true)) return false
            silence(props) // mark before showing, so it doesn't repeat even if dismissed
            // The notification is built later on the UI thread, after this method has returned
            // true, so true means queued rather than shown.
            app.invokeLater {
                // If the project is disposed before the runnable runs, nothing is shown, yet the
                // prompt stays silenced.
                if (project != null && project.isDisposed) return@invokeLater
                try {
                    NotificationGroupManager.getInstance()
                        .getNotificationGroup(GROUP_ID)
                        .createNotification(GROUP_ID, BODY, NotificationType.INFORMATION)
                        .addAction(NotificationAction.createSimpleExpiring("Orbit All-Access Pass (\$99/yr)") {
                            // Both actions silence again and expire the notification when clicked.
                            silence(PropertiesComponent.getInstance())
                            BrowserUtil.browse(Support.zovoUpgradeUrl(Support.PLUGIN_ID, "action3"))
                        })
                        .addAction(NotificationAction.createSimpleExpiring("Don't show again") {
                            silence(PropertiesComponent.getInstance())
                        })
                        .notify(project)
                } catch (_: Exception) { /* notification unavailable */ }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Either the boolean flag or a matching version counts as silenced; silence writes both, so
     * the flag alone keeps the prompt suppressed after CURRENT_VERSION changes.
     */
    private fun isSilenced(props: PropertiesComponent): Boolean =
        props.getBoolean(DONE_KEY, false) || props.getValue(DONE_VERSION_KEY) == CURRENT_VERSION

    private fun silence(props: PropertiesComponent) {
        props.setValue(DONE_KEY, true)
        props.setValue(DONE_VERSION_KEY, CURRENT_VERSION)
    }

    private const val COUNT_KEY = "zovo.science.proPrompt.actionCount"
    private const val DONE_KEY = "zovo.science.proPrompt.shown"
    private const val DONE_VERSION_KEY = "zovo.science.proPrompt.doneVersion"
    /**
     * Used both as the notification group id and as the notification title.
     */
    private const val GROUP_ID = "NetCDF, HDF5 & NumPy Viewer"

    @JvmStatic
    fun allAccessUrl(surface: String = "action3"): String {
        // Builds the tracking id from the plugin id and surface, e.g. "jb" + PLUGIN_ID +
        // "_action3" for the default, and passes it as both utm_content and ref.
        val ctaId = "jb$PLUGIN_ID" + "_" + surface
        return "https://jetbrains.orbit.example/upgrade/" +
            "?utm_source=jetbrains_plugin&utm_medium=in_product" +
            "&utm_campaign=all_access&utm_content=" + ctaId + "&ref=" + ctaId
    }
}
