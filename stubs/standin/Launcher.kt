/*
 * Stand-in for the IDE that loads the plugin: reads META-INF/plugin.xml from the classpath,
 * registers its file types and notification groups, creates its file editor provider and its
 * Tools menu actions, and opens each file given on the command line (or File > Open) in a tab
 * through the provider's accept and createEditor. View > Dark Theme switches the Swing colours and
 * publishes LafManagerListener.TOPIC; closing a tab disposes its editor.
 */
package standin

import com.intellij.ide.ui.LafManagerListener
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Color
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.JCheckBoxMenuItem
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.plaf.ColorUIResource
import javax.xml.parsers.DocumentBuilderFactory
import org.cef.CefApp
import org.w3c.dom.Element

fun main(args: Array<String>) = SwingUtilities.invokeLater { Launcher().start(args.map(::File)) }

class Launcher {
    private val plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(Launcher::class.java.getResourceAsStream("/META-INF/plugin.xml")).documentElement
    private val project = Project()
    private val fileTypes = LinkedHashMap<String, FileType>()
    private val providers = ArrayList<FileEditorProvider>()
    private val editors = LinkedHashMap<java.awt.Component, FileEditor>()
    private val frame = JFrame(plugin.getElementsByTagName("name").item(0).textContent)
    private val tabs = JTabbedPane()

    private fun elements(tag: String) =
        plugin.getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }

    fun start(files: List<File>) {
        applyTheme(dark = false)
        for (e in elements("fileType")) {
            val type = Class.forName(e.getAttribute("implementationClass")).getField(e.getAttribute("fieldName")).get(null) as FileType
            e.getAttribute("extensions").split(';').forEach { fileTypes[it] = type }
        }
        for (e in elements("fileEditorProvider")) {
            providers.add(Class.forName(e.getAttribute("implementation")).getDeclaredConstructor().newInstance() as FileEditorProvider)
        }
        for (e in elements("notificationGroup")) NotificationGroupManager.getInstance().registerGroup(e.getAttribute("id"))

        val fileMenu = JMenu("File")
        fileMenu.add(JMenuItem("Open...").apply {
            addActionListener { JFileChooser().takeIf { it.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION }?.let { open(it.selectedFile) } }
        })
        fileMenu.add(JMenuItem("Close Tab").apply { addActionListener { tabs.selectedComponent?.let(::close) } })
        val viewMenu = JMenu("View")
        viewMenu.add(JCheckBoxMenuItem("Dark Theme").apply { addActionListener { applyTheme(isSelected) } })
        val toolsMenu = JMenu("Tools")
        for (e in elements("action")) {
            val groups = e.getElementsByTagName("add-to-group")
            // Only actions added to the ToolsMenu group appear here, unlike the IDE, which places
            // each action in every group its add-to-group entries name, so actions for other
            // groups are dropped.
            if ((0 until groups.length).none { (groups.item(it) as Element).getAttribute("group-id") == "ToolsMenu" }) continue
            val action = Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance() as AnAction
            toolsMenu.add(JMenuItem(action.templateText).apply {
                toolTipText = action.description
                // The action's update is never called in this stub, so its menu text stays
                // templateText and the item stays enabled, unlike the IDE, which calls update
                // before showing an action.
                addActionListener { action.actionPerformed(AnActionEvent(project)) }
            })
        }
        frame.jMenuBar = JMenuBar().apply { add(fileMenu); add(viewMenu); add(toolsMenu) }
        frame.contentPane.add(tabs)
        frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = exit()
        })
        frame.setSize(1100, 760)
        frame.isVisible = true
        files.forEach(::open)
    }

    private fun open(io: File) {
        val file = LocalFileSystem.getInstance().findFileByIoFile(io)
            ?: return JOptionPane.showMessageDialog(frame, "File not found: $io")
        // Only the first provider that accepts the file opens it, unlike the IDE, which can show
        // an editor from each accepting provider as tabs for the same file.
        val provider = providers.firstOrNull { it.accept(project, file) }
            ?: return JOptionPane.showMessageDialog(frame, "No viewer accepts ${file.name}")
        val editor = provider.createEditor(project, file)
        editors[editor.getComponent()] = editor
        tabs.addTab(file.name, fileTypes[file.extension?.lowercase()]?.getIcon(), editor.getComponent(), editor.getName())
        tabs.selectedComponent = editor.getComponent()
    }

    private fun close(component: java.awt.Component) {
        tabs.remove(component)
        editors.remove(component)?.let(Disposer::dispose)
    }

    private fun applyTheme(dark: Boolean) {
        val c = if (dark) intArrayOf(0x2B2D30, 0xDFE1E5, 0x868A91, 0x2E436E, 0x1E1F22, 0x548AF7)
        else intArrayOf(0xF7F8FA, 0x000000, 0x6C707E, 0xD4E2FF, 0xFFFFFF, 0x2470B3)
        val (bg, fg, muted, sel, field) = c
        val link = c[5]
        for ((key, rgb) in listOf(
            "Panel.background" to bg, "Label.foreground" to fg, "Label.disabledForeground" to muted,
            "List.selectionBackground" to sel, "List.selectionForeground" to fg, "Separator.foreground" to muted,
            "TextField.background" to field, "TextField.foreground" to fg, "TextArea.background" to field,
            "TextArea.foreground" to fg, "Button.background" to bg, "Button.foreground" to fg,
            "TabbedPane.background" to bg, "TabbedPane.foreground" to fg, "Viewport.background" to field,
            "Component.focusColor" to 0x3574F0, "Component.linkColor" to link,
        )) UIManager.put(key, ColorUIResource(Color(rgb)))
        SwingUtilities.updateComponentTreeUI(frame)
        ApplicationManager.getApplication().messageBus.syncPublisher(LafManagerListener.TOPIC).lookAndFeelChanged(UIManager.getLookAndFeel())
    }

    private fun exit() {
        editors.keys.toList().forEach(::close)
        project.dispose()
        frame.dispose()
        if (CefApp.getState() == CefApp.CefAppState.INITIALIZED) CefApp.getInstance().dispose()
        System.exit(0)
    }
}
