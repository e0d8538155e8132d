package zovo.jcefshell

import java.io.File

/**
 * A file served by the viewer routes, together with the host-supplied pieces of its page.
 */
class ViewerEntry(
    val token: String,
    val file: File,
    val name: String,
    val kind: String,
    /** Current body class, resolved each time it is called. */
    val bodyClass: () -> String,
    /** Theme stylesheet (see [ShellTheme]), resolved each time it is called. */
    val themeCss: () -> String,
    val footerHtml: String,
    /** Actions supplied by the host for this entry. */
    val host: HostActions,
)
