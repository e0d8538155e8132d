/*
 * Checks Support's upgrade URL, built from the plugin ID and a surface name. Also checks the
 * footer HTML: it opens with the zovo-support div, puts the upgrade link before the repository
 * link, and has one anchor per entry in LINKS plus the upgrade link.
 */
package zovo.science

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SupportTest {
    @Test
    fun upgradeUrlCarriesThePluginAndSurface() {
        assertEquals(
            "https://upgrade.example/upgrade/?utm_source=jetbrains_plugin&utm_medium=in_product" +
                "&utm_campaign=all_access&utm_content=jb35879_viewer_footer&ref=jb35879_viewer_footer",
            Support.zovoUpgradeUrl(Support.PLUGIN_ID, "viewer_footer"))
    }

    @Test
    fun footerPutsTheUpgradeLinkFirstWithEscapedAmpersands() {
        val html = Support.footerHtml()
        assertTrue(html.startsWith("""<div class="zovo-support">"""))
        val upgrade = html.indexOf("utm_content=jb35879_viewer_footer")
        assertTrue(upgrade in 0 until html.indexOf(Support.REPO))
        // Any & not followed by amp; fails the test, so every ampersand in the links must be
        // written as &amp;.
        assertFalse(Regex("&(?!amp;)").containsMatchIn(html))
        assertEquals(Support.LINKS.size + 1, Regex("<a href=").findAll(html).count())
    }
}
