/*
 * Reads colours and the label font from the current IntelliJ look and feel and writes them as a
 * single `:root` rule of `--vscode-*` custom properties plus color-scheme, so the web assets
 * follow the IDE theme. css() takes the dark flag from JBColor brightness and falls back through
 * several UIManager keys when one is missing. It blends a few colours with mix and formats each
 * one as #rrggbb through hex. Nothing is cached: every call to css(), bodyClass() or isDark()
 * reads the theme as it is at that moment.
 */
package zovo.jcefshell

import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Color
import javax.swing.UIManager

/**
 * Maps the active IntelliJ theme onto the `--vscode-*` CSS variables the web assets read.
 */
object ShellTheme {
    /**
     * Dark/light derived from the current scheme's brightness, not from its name.
     */
    fun isDark(): Boolean = !JBColor.isBright()

    /** Host body class for the current theme. */
    fun bodyClass(): String = if (isDark()) "vscode-dark" else "vscode-light"

    /**
     * Alpha is dropped, so Color(255, 128, 0, 64) becomes #ff8000. A null colour gives null, which
     * css() then leaves out.
     */
    private fun hex(c: Color?): String? = c?.let { String.format("#%02x%02x%02x", it.red, it.green, it.blue) }

    /**
     * UIManager gives null for an absent key, which lets callers chain ?: fallbacks.
     */
    private fun ui(key: String): Color? = UIManager.getColor(key)

    /**
     * Linear blend per channel, truncated toward zero: t = 0 gives a and t = 1 gives b. Red 30
     * toward 230 at t = 0.35 gives 30 + 200 * 0.35 = 100. Alpha is not carried over.
     */
    private fun mix(
        a: Color,
        b: Color,
        t: Double,
    ): Color =
        Color(
            (a.red + (b.red - a.red) * t).toInt(),
            (a.green + (b.green - a.green) * t).toInt(),
            (a.blue + (b.blue - a.blue) * t).toInt(),
        )

    /** A complete `:root{…}` stylesheet for the current IntelliJ theme. */
    fun css(): String {
        val dark = isDark()
        val bg = UIUtil.getPanelBackground()
        // Light themes use EditorPane.background first. Dark themes skip it and take
        // Editor.background, then the panel background if that key is absent too.
        val editorBg = ui("EditorPane.background")?.takeIf { !dark } ?: ui("Editor.background") ?: bg
        val fg = UIUtil.getLabelForeground()
        val muted = UIUtil.getContextHelpForeground()
        val border = JBColor.border()
        val accent = JBUI.CurrentTheme.Focus.focusColor()
        val link = JBUI.CurrentTheme.Link.Foreground.ENABLED
        val sel = UIUtil.getListSelectionBackground(true)
        val selFg = UIUtil.getListSelectionForeground(true)
        // Hover sits 35% of the way from the editor background toward the selection colour.
        val hover = mix(editorBg, sel, 0.35)
        val inputBg = ui("TextField.background") ?: editorBg
        val inputFg = ui("TextField.foreground") ?: fg
        val btn = ui("Button.default.startBackground") ?: accent
        val btnFg = ui("Button.default.foreground") ?: Color.WHITE
        val btn2 = ui("Button.startBackground") ?: mix(editorBg, fg, 0.12)
        val btn2Fg = ui("Button.foreground") ?: fg
        val err = JBColor.RED
        val font = UIUtil.getLabelFont()

        // A linked map keeps insertion order, so the properties come out in the same order on
        // every call.
        val vars =
            linkedMapOf(
                "editor-background" to hex(editorBg),
                "foreground" to hex(fg),
                "descriptionForeground" to hex(muted),
                "panel-border" to hex(border),
                "focusBorder" to hex(accent),
                "textLink-foreground" to hex(link),
                "list-hoverBackground" to hex(hover),
                "list-activeSelectionBackground" to hex(sel),
                "list-activeSelectionForeground" to hex(selFg),
                "input-background" to hex(inputBg),
                "input-foreground" to hex(inputFg),
                "input-border" to hex(border),
                "dropdown-background" to hex(inputBg),
                "dropdown-foreground" to hex(inputFg),
                "dropdown-border" to hex(border),
                "button-background" to hex(btn),
                "button-foreground" to hex(btnFg),
                "button-hoverBackground" to hex(mix(btn, fg, 0.10)),
                "button-secondaryBackground" to hex(btn2),
                "button-secondaryForeground" to hex(btn2Fg),
                "button-secondaryHoverBackground" to hex(mix(btn2, fg, 0.10)),
                "badge-background" to hex(accent),
                "badge-foreground" to "#ffffff",
                "charts-blue" to hex(link),
                "errorForeground" to hex(err),
                "symbolIcon-propertyForeground" to hex(link),
                "notifications-background" to hex(bg),
                "notifications-foreground" to hex(fg),
                "notifications-border" to hex(border),
                "editorHoverWidget-background" to hex(bg),
                "editorHoverWidget-foreground" to hex(fg),
                "editorHoverWidget-border" to hex(border),
                "inputValidation-warningBackground" to (if (dark) "#4a3d1a" else "#fff4d6"),
                "inputValidation-warningBorder" to (if (dark) "#a9822a" else "#d9a400"),
            )

        val sb = StringBuilder(":root{color-scheme:").append(if (dark) "dark" else "light").append(';')
        // Entries whose value is null are skipped rather than written as an empty property; an
        // editor-background of #2b2b2b becomes `--vscode-editor-background:#2b2b2b;`.
        for ((k, v) in vars) if (v != null) sb.append("--vscode-").append(k).append(':').append(v).append(';')
        // Single quotes are removed from the family name because the name is wrapped in single
        // quotes here; the listed fallbacks apply when the page cannot use that font.
        sb.append("--vscode-font-family:'")
            .append(font.family.replace("'", ""))
            .append("',-apple-system,'Segoe UI',sans-serif;")
        // The integer size of the label font is written as a px value unchanged.
        sb.append("--vscode-font-size:").append(font.size).append("px;")
        sb.append("--vscode-editor-font-family:'JetBrains Mono',Menlo,Consolas,monospace;")
        sb.append('}')
        return sb.toString()
    }
}
