/*
 * Builds the editor tab for one file and owns everything it creates. When JCEF is supported and
 * the file is local, it registers a viewer entry with Routes under a new token, adds the
 * ShellScheme request handler to a browser and loads the page for that token. Otherwise it builds
 * a plain Swing panel. The token and the browser are either both set or both null, and dispose
 * releases whichever exist.
 */
package zovo.jcefshell;

import com.intellij.ide.ui.LafManagerListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tab that shows the document loaded into the JCEF browser inside the IDE.
 *
 * It registers a {@code ViewerEntry} under a fresh token, opens the page for that token
 * and reloads it when the IDE theme changes. When there is no JCEF (remote development,
 * some Linux setups) or the file is not local, it shows the header of the file and the
 * Open in Default App button instead.
 */
public final class ShellEditor extends UserDataHolderBase implements FileEditor {

  private final VirtualFile file;
  private final String name;
  private final JComponent component;
  @Nullable
  private final JBCefBrowser browser;
  @Nullable
  private final String token;

  public ShellEditor(@NotNull Project project,
                     @NotNull VirtualFile file,
                     @NotNull String kind,
                     @NotNull String editorName,
                     @NotNull String footerHtml,
                     @NotNull Function<File, String> fallbackText) {
    this.file = file;
    this.name = editorName;
    File io = new File(file.getPath());

    // Both checks must pass, so a file outside the local file system gets the fallback panel even
    // when JCEF is supported.
    if (JBCefApp.isSupported() && file.isInLocalFileSystem()) {
      ShellScheme.INSTANCE.ensureRegistered();
      // The entry is registered before the URL carrying its token is loaded; dispose unregisters
      // it again.
      token = Routes.INSTANCE.newToken();
      Routes.INSTANCE.register(new ViewerEntry(token, io, file.getName(), kind,
          ShellTheme.INSTANCE::bodyClass, ShellTheme.INSTANCE::css, footerHtml,
          new IdeHost(project, io)));

      // With setCreateImmediately(false), the native browser is created later rather than at build
      // time.
      browser = JBCefBrowser.createBuilder().setCreateImmediately(false).build();
      // The request handler is attached to this browser only, not to the whole client.
      browser.getJBCefClient().addRequestHandler(ShellScheme.INSTANCE.requestHandler(),
          browser.getCefBrowser());
      browser.loadURL("http://zovo-science/t/" + token + "/view.html");
      component = browser.getComponent();

      // When the theme is changed, the page loads again and follows the theme.
      ApplicationManager.getApplication().getMessageBus().connect(this)
          .subscribe(LafManagerListener.TOPIC, source ->
              browser.getCefBrowser().reloadIgnoreCache());
    } else {
      // Leaving both fields null is what the null checks in getToken callers and dispose expect.
      token = null;
      browser = null;
      component = fallbackPanel(io, fallbackText);
    }
  }

  private static JComponent fallbackPanel(File io, Function<File, String> fallbackText) {
    JPanel panel = new JPanel(new BorderLayout(0, 8));
    panel.setBorder(JBUI.Borders.empty(12));
    // The size uses locale grouping, so in an English locale a file "a<b.dat" of 1234567 bytes
    // shows as "a&lt;b.dat (1,234,567 bytes)".
    JBLabel title = new JBLabel("<html><b>" + escape(io.getName()) + "</b> ("
        + String.format("%,d", io.length()) + " bytes)<br>The full viewer needs JCEF, "
        + "which this IDE does not have (remote development or some Linux setups). "
        + "The header is shown below.</html>");
    panel.add(title, BorderLayout.NORTH);

    // The fallbackText function is called only for a regular file; a directory or a missing path
    // gets the fixed message.
    JTextArea text = new JTextArea(io.isFile() ? fallbackText.apply(io)
        : "The file is not on the local disk.");
    text.setEditable(false);
    text.setFont(JBUI.Fonts.create("Monospaced", 12));
    panel.add(new JBScrollPane(text), BorderLayout.CENTER);

    JButton open = new JButton("Open in Default App");
    // Opening the file runs on a pooled thread, so the event thread does not wait on the desktop
    // call.
    open.addActionListener(e -> ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        Desktop.getDesktop().open(io);
      } catch (Exception ex) {
        Logger.getInstance(ShellEditor.class).warn("Could not open " + io, ex);
      }
    }));
    JPanel south = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    south.add(open);
    panel.add(south, BorderLayout.SOUTH);
    return panel;
  }

  private static String escape(String s) {
    // "&" is replaced first so the entities added by the later replacements are not escaped again:
    // "<" becomes "&lt;", not "&amp;lt;".
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /** The route token of this tab, or null when the fallback panel is shown. */
  @Nullable
  public String getToken() {
    return token;
  }

  @Override
  public @NotNull JComponent getComponent() {
    return component;
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    // The whole component takes focus, whether it is the browser or the fallback panel.
    return component;
  }

  @Override
  public @NotNull String getName() {
    return name;
  }

  /**
   * No editor state is kept, so a restored state is ignored.
   */
  @Override
  public void setState(@NotNull FileEditorState state) {
  }

  @Override
  public boolean isModified() {
    // The tab only displays the file and never edits it, so it is never reported as modified.
    return false;
  }

  @Override
  public boolean isValid() {
    // The tab stays valid only as long as its VirtualFile does.
    return file.isValid();
  }

  @Override
  public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
  }

  @Override
  public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
  }

  @Override
  public @NotNull VirtualFile getFile() {
    return file;
  }

  @Override
  public void dispose() {
    // In the fallback case there is no token or browser, so both steps are skipped.
    if (token != null) {
      Routes.INSTANCE.unregister(token);
    }
    if (browser != null) {
      Disposer.dispose(browser);
    }
  }
}
