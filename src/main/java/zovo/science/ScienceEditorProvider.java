/*
 * Maps a file's extension to a viewer kind and opens matching files in a shell editor that
 * replaces the platform's default editor. kindOf is the single test used by both accept and
 * createEditor, so the two always agree. Before building the editor, createEditor passes the
 * project and file to ReviewPrompt.recordValidFile.
 */
package zovo.science;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import zovo.jcefshell.ShellEditor;

public final class ScienceEditorProvider implements FileEditorProvider, DumbAware {
  public static final Set<String> NETCDF_HDF5 = Set.of("nc", "nc4", "cdf", "netcdf", "h5", "hdf5", "he5", "hdf");

  public static final Set<String> NUMPY = Set.of("npy", "npz");

  @Nullable
  public static String kindOf(@Nullable String extension) {
    if (extension == null) {
      return null;
    }
    // Lowercasing with Locale.ROOT lets "H5" or "NPZ" match regardless of the default locale.
    String ext = extension.toLowerCase(Locale.ROOT);
    if (NETCDF_HDF5.contains(ext)) {
      return "netcdf";
    }
    if (NUMPY.contains(ext)) {
      return "tensor";
    }
    return null;
  }

  @Override
  public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
    // Directories are rejected even if their name ends in a listed extension; files with no
    // extension get null from kindOf and are rejected.
    return !file.isDirectory() && kindOf(file.getExtension()) != null;
  }

  @Override
  public @NotNull FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
    String kind = kindOf(file.getExtension());
    ReviewPrompt.recordValidFile(project, file);
    // A null kind falls back to "netcdf" so the editor still gets a kind if it is created for a
    // file that accept would refuse.
    return new ShellEditor(
        project,
        file,
        kind == null ? "netcdf" : kind,
        "Viewer",
        Support.INSTANCE.footerHtml(),
        HeaderParser.INSTANCE::describe);
  }

  @Override
  public @NotNull String getEditorTypeId() {
    return "zovo-science-data-viewer";
  }

  @Override
  public @NotNull FileEditorPolicy getPolicy() {
    // HIDE_DEFAULT_EDITOR shows only this viewer instead of adding a tab beside the default
    // editor.
    return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
  }
}
