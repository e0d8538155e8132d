/*
 * Stand-in for the IntelliJ platform's notifications: a registered group's balloon is a small
 * non-modal window with the title, the text and one button per action; an expiring action closes
 * it. Without a display the notification is printed.
 */
package com.intellij.notification

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.util.concurrent.ConcurrentHashMap
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Only INFORMATION exists here; the platform's NotificationType also has WARNING and ERROR.
 */
enum class NotificationType { INFORMATION }

class NotificationAction private constructor(val text: String, private val action: Runnable) {
    internal fun perform(notification: Notification) {
        action.run()
        notification.expire()
    }

    companion object {
        @JvmStatic
        fun createSimpleExpiring(text: String, action: Runnable) = NotificationAction(text, action)
    }
}

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    private val actions = ArrayList<NotificationAction>()
    private var balloon: JDialog? = null

    fun addAction(action: NotificationAction): Notification = apply { actions.add(action) }

    /**
     * The project argument is ignored. The stub prints the notification and, with a display, opens
     * an always-on-top dialog at the screen's lower right, where the platform shows a balloon in
     * the IDE frame.
     */
    fun notify(project: Project?) {
        println("Notification [$groupId] $title: $content ${actions.map { it.text }}")
        if (GraphicsEnvironment.isHeadless()) return
        val buttons = JPanel(FlowLayout(FlowLayout.LEFT))
        for (a in actions) buttons.add(JButton(a.text).apply { addActionListener { a.perform(this@Notification) } })
        balloon = JDialog().apply {
            this.title = this@Notification.title
            isAlwaysOnTop = true
            contentPane.add(JLabel("<html><body style='width:320px'>$content</body></html>").apply {
                border = BorderFactory.createEmptyBorder(10, 10, 4, 10)
            }, BorderLayout.CENTER)
            contentPane.add(buttons, BorderLayout.SOUTH)
            pack()
            val screen = Toolkit.getDefaultToolkit().screenSize
            setLocation(screen.width - width - 24, screen.height - height - 48)
            isVisible = true
        }
    }

    fun expire() {
        balloon?.dispose()
    }
}

class NotificationGroup internal constructor(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType) =
        Notification(displayId, title, content, type)
}

class NotificationGroupManager private constructor() {
    private val groups = ConcurrentHashMap<String, NotificationGroup>()

    /** Called for each notificationGroup that a plugin.xml declares. */
    fun registerGroup(id: String) {
        groups.putIfAbsent(id, NotificationGroup(id))
    }

    fun getNotificationGroup(groupId: String): NotificationGroup =
        groups[groupId] ?: throw IllegalArgumentException("No notification group '$groupId' is registered")

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic
        fun getInstance(): NotificationGroupManager = instance
    }
}
