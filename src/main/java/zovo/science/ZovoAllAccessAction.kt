/*
 * Adds a menu action that opens the upgrade URL, built for the tools_menu surface, in the system
 * browser.
 */
package zovo.science

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * "Zovo All-Access ($99/yr)" — menu entry that opens the attributed All-Access
 * upgrade URL in the system browser.
 */
class ZovoAllAccessAction : DumbAwareAction(
    "Zovo All-Access (\$99/yr)",
    "View all 650 Zovo JetBrains Pro plugins (\$99/yr personal, \$499/yr 10-seat team, 30-day refund)",
    null,
) {
    override fun actionPerformed(e: AnActionEvent) {
        BrowserUtil.browse(UPGRADE_URL)
    }

    /**
     * BGT lets the platform run this action's update off the EDT.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    companion object {
        /**
         * Computed once when the class is first loaded, not on each click.
         */
        val UPGRADE_URL =
            Support.zovoUpgradeUrl(Support.PLUGIN_ID, "tools_menu")
    }
}
