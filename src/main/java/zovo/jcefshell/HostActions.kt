package zovo.jcefshell

import java.io.File

/**
 * The shell's view of the host: every capability it needs from its surroundings goes
 * through here, so each host can implement it the way that fits it best.
 */
interface HostActions {
  /** Copy [text] to a clipboard the host application can read. */
  fun copy(text: String)

  /**
   * Ask the user where to save a file: [suggestedName] is pre-filled as the starting name,
   * [extensions] lists the file type's extension(s) (e.g. `listOf("csv")`, not
   * `.csv`-prefixed). Returns `null` if the user cancelled.
   */
  fun chooseSaveTarget(suggestedName: String, extensions: List<String>): File?

  /** Open [url] in the user's default web browser. */
  fun openUrl(url: String)

  /** Called after an in-viewer export is saved; does nothing by default. */
  fun onExportSaved(extensions: List<String>) {}
}
