/*
 * Defines two binary file types, one for NetCDF/HDF5 and one for NumPy, each with a fixed name and
 * description. The private constructor limits instances to these two constants.
 */
package zovo.science;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.FileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScienceFileType implements FileType {
  public static final ScienceFileType SCIENTIFIC = new ScienceFileType("Scientific Data", "NetCDF or HDF5 file");

  public static final ScienceFileType NUMPY = new ScienceFileType("NumPy Array", "NumPy .npy or .npz file");

  private final String name;

  private final String description;

  private ScienceFileType(String name, String description) {
    this.name = name;
    this.description = description;
  }

  @Override
  public @NotNull String getName() {
    return name;
  }

  @Override
  public @NotNull String getDescription() {
    return description;
  }

  @Override
  public @NotNull String getDefaultExtension() {
    // Identity comparison works because only two instances exist, so any type other than NUMPY,
    // namely SCIENTIFIC, defaults to "nc".
    return this == NUMPY ? "npy" : "nc";
  }

  @Override
  public @Nullable Icon getIcon() {
    return AllIcons.FileTypes.Any_type;
  }

  @Override
  public boolean isBinary() {
    // Returning true tells the platform not to treat these files as text.
    return true;
  }
}
