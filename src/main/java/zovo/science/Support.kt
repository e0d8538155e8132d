/*
 * Holds the plugin id, the support link list and the builders for the attributed upgrade URL and
 * the HTML footer shown in the viewer.
 */
package zovo.science

/** Data for the in-product Support links shown in the viewer. */
object Support {
    const val PLUGIN_ID = "35879"
    /** Public source repo. */
    const val REPO = "https://github.com/example-dev/science-data-viewer-jetbrains"

    /** Builds the attributed upgrade URL with the plugin id and surface substituted. */
    fun zovoUpgradeUrl(pluginId: String, surface: String): String {
        // Example: pluginId 35879 and surface viewer_footer give jb35879_viewer_footer, which is
        // used as both utm_content and ref; neither part is URL-encoded.
        val ctaId = "jb${pluginId}_$surface"
        return "https://upgrade.example/upgrade/" +
            "?utm_source=jetbrains_plugin&utm_medium=in_product" +
            "&utm_campaign=all_access" +
            "&utm_content=$ctaId&ref=$ctaId"
    }

    /**
     * The footer renders the links in this list order.
     */
    val LINKS: List<Pair<String, String>> = listOf(
        "GitHub" to REPO,
        "Sponsor on GitHub" to "https://github.com/sponsors/example-dev",
        "AI Usage Meter for JetBrains" to "https://plugins.jetbrains.com/plugin/35877",
        "Context Drift for JetBrains" to "https://plugins.jetbrains.com/plugin/35875",
        "NetCDF Viewer for VS Code" to "https://marketplace.visualstudio.com/items?itemName=zovo.hdf5-netcdf-explorer",
        "NumPy Viewer for VS Code" to "https://marketplace.visualstudio.com/items?itemName=zovo.tensor-viewer",
    )

    /**
     * One-line HTML footer: the upgrade link first, then the support links, each a
     * plain `<a>` with `&` escaped.
     */
    fun footerHtml(): String {
        // Ampersands become &amp; so the query string stays valid inside an HTML attribute; labels
        // and link URLs are escaped the same way below.
        val upgradeUrl = zovoUpgradeUrl(PLUGIN_ID, "viewer_footer").replace("&", "&amp;")
        val links = LINKS.joinToString(
            separator = """<span class="sep">·</span>""",
        ) { (label, url) ->
            """<a href="${url.replace("&", "&amp;")}">${label.replace("&", "&amp;")}</a>"""
        }
        // The separator before the links is always emitted, so an empty LINKS leaves a trailing
        // separator.
        return """<div class="zovo-support">""" +
            """Free MIT viewer. Zovo All-Access ($99/yr) covers all 650 JetBrains Pro plugins, including air-gapped ZIPs. """ +
            """<a href="$upgradeUrl">View All-Access ($99/yr)</a>""" +
            """<span class="sep">·</span>$links""" +
            """</div>"""
    }
}
