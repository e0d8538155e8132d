/*
 * Adapts the shell's host calls to the IntelliJ platform. Clipboard writes are queued onto the UI
 * thread, and the save target comes from a platform save dialog that the calling thread waits on.
 * URLs go to the platform browser helper, and CSV or npy exports are reported to ReviewPrompt. The
 * project may be null, and source is only used for its parent folder.
 */
package zovo.jcefshell

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.datatransfer.StringSelection
import java.io.File
import zovo.science.ReviewPrompt

/** Routes the shell's host calls to IntelliJ's platform equivalents. */
class IdeHost(private val project: Project?, private val source: File) : HostActions {
  override fun copy(text: String) {
    // invokeLater returns at once, so the clipboard may not yet hold the text when copy returns.
    ApplicationManager.getApplication().invokeLater {
      CopyPasteManager.getInstance().setContents(StringSelection(text))
    }
  }

  override fun chooseSaveTarget(suggestedName: String, extensions: List<String>): File? {
    var target: File? = null
    // invokeAndWait blocks the caller until the dialog closes, so target is set, or left null on
    // cancel, before it is returned.
    ApplicationManager.getApplication().invokeAndWait({
      // Only the first extension is passed to the dialog, and an empty list falls back to csv.
      val ext = extensions.firstOrNull() ?: "csv"
      val descriptor = FileSaverDescriptor("Save From Viewer", "Choose where to save the file", ext)
      // With no parent folder, or one the local file system cannot find, dir is null.
      val dir = source.parentFile?.let { LocalFileSystem.getInstance().findFileByIoFile(it) }
      val wrapper = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, project).save(dir, suggestedName)
      target = wrapper?.file
    }, ModalityState.defaultModalityState())
    return target
  }

  override fun openUrl(url: String) = BrowserUtil.browse(url)

  /** A CSV or NumPy export counts toward the review prompt. */
  override fun onExportSaved(extensions: List<String>) {
    if (extensions.any { it == "csv" || it == "npy" }) ReviewPrompt.recordExport(project)
  }
}
