/*
 * Wizard that writes the selected request groups to a file through HttpRequestStore.exportGroups,
 * either as a plain ".requests" file or inside a zip holding a single entry. init must run before
 * addPages, because init looks up the store, builds the page and preselects the RequestGroup
 * elements of the current selection. performFinish reads the chosen groups, the zip flag and the
 * destination from the page. It then fixes the file extension, opens the output stream and lets
 * the store write into it, wrapped in a zip stream when needed.
 */
package io.toro.coder.httpclient.ui.request.group.io;

import com.google.common.collect.ImmutableSet;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.store.HttpRequestStore;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.wizard.AbstractCoderWizard;
import io.toro.coder.xtend.common.extensions.Try;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class ExportRequestGroupWizard extends AbstractCoderWizard {
  private static final String ZIP_EXT = "zip";
  
  /**
   * Assigned only in init, which therefore has to run before addPages.
   */
  private ExportRequestGroupWizardPage page;
  
  @Extension
  private HttpRequestStore httpRequestStore;
  
  /**
   * Constructor.
   */
  public ExportRequestGroupWizard() {
    super("Export HTTP Requests", 
      CoderUIPlugin.getImageDescriptor("httpclient_export_wizard"));
  }
  
  @Override
  public void addPages() {
    this.addPage(page);
  }
  
  @Override
  public void init(final IWorkbench workbench, final IStructuredSelection selection) {
    super.init(workbench, selection);
    // The store is fetched from the wizard's services and is also handed to the page.
    this.httpRequestStore = ((HttpRequestStore) this.<Object>getService(HttpRequestStore.class));
    final ExportRequestGroupWizardPage exportPage = new ExportRequestGroupWizardPage(this.httpRequestStore);
    this.page = exportPage;
    // Anything in the selection other than a RequestGroup is dropped; for example, a group plus a
    // single request preselects just the group.
    Iterable<Object> groupElements = IterableExtensions.<Object>filter(selection.toList(), (Object element) -> {
      return Boolean.valueOf((element instanceof RequestGroup));
    });
    Iterable<RequestGroup> groups = IterableExtensions.<Object, RequestGroup>map(groupElements, (Object element) -> {
      return ((RequestGroup) element);
    });
    final List<RequestGroup> requestGroups = IterableExtensions.<RequestGroup>toList(groups);
    this.page.setDefaultSelectedRequestGroup(requestGroups);
  }
  
  @Override
  public boolean performFinish() {
    // Copying into an ImmutableSet removes duplicate groups and keeps their first-seen order.
    final Set<RequestGroup> requestGroups = ImmutableSet.<RequestGroup>copyOf(this.page.getSelectRequestGroups());
    final Boolean zip = this.page.isZip();
    final Path destinationPath = this.resolveDestination(this.page.getDestination(), (zip).booleanValue());
    StringConcatenation entryName = new StringConcatenation();
    // The zip entry name is the destination's file name without its extension plus ".requests";
    // for example, "/tmp/api.zip" gives the entry "api.requests".
    entryName.append(FilenameUtils.removeExtension(destinationPath.getFileName().toString()));
    entryName.append(".");
    entryName.append("requests");
    final String fileName = entryName.toString();
    try {
      final Procedures.Procedure1<OutputStream> writeGroups = new Procedures.Procedure1<OutputStream>() {
        @Override
        public void apply(final OutputStream fileStream) {
          try {
            OutputStream target = null;
            if ((zip).booleanValue()) {
              // In zip mode the store writes into the single entry opened by toZip rather than
              // writing directly to the file.
              target = ExportRequestGroupWizard.this.toZip(fileStream, fileName);
            } else {
              target = fileStream;
            }
            ExportRequestGroupWizard.this.httpRequestStore.exportGroups(requestGroups, 
              target);
          } catch (Throwable e) {
            throw Exceptions.sneakyThrow(e);
          }
        }
      };
      Try.tryWith(Files.newOutputStream(destinationPath), writeGroups);
      return true;
    } catch (final Throwable thrown) {
      if (thrown instanceof Exception) {
        final Exception e = (Exception) thrown;
        StatusManager.getManager().handle(
          ExceptionUtil.toStatus("Failed to export HTTP requests", e), StatusManager.LOG | StatusManager.SHOW);
        return false;
      } else {
        throw Exceptions.sneakyThrow(thrown);
      }
    }
  }
  
  /**
   * Wraps the file stream and opens the one entry named name, so bytes written afterwards become
   * that entry's contents.
   */
  private ZipOutputStream toZip(final OutputStream outputStream, final String name) {
    try {
      final ZipOutputStream zipStream = new ZipOutputStream(outputStream);
      final ZipEntry zipEntry = new ZipEntry(name);
      zipStream.putNextEntry(zipEntry);
      return zipStream;
    } catch (Throwable e) {
      throw Exceptions.sneakyThrow(e);
    }
  }
  
  /**
   * Forces the extension to match the format. With zip, "out.requests" and "out" both become
   * "out.zip", while "out.zip" stays as it is. Without zip, "out.zip" becomes "out.requests", and
   * "out.txt" becomes "out.txt.requests".
   */
  private Path resolveDestination(final String destination, final boolean zip) {
    if (zip) {
      if (destination.endsWith(
        ".requests") || !destination.endsWith("." + ExportRequestGroupWizard.ZIP_EXT)) {
        return Paths.get(this.withZipExt(destination));
      } else {
        return Paths.get(destination);
      }
    } else {
      if (destination.endsWith(
        "." + ExportRequestGroupWizard.ZIP_EXT) || !destination.endsWith(".requests")) {
        return Paths.get(this.withGroupExt(destination));
      } else {
        return Paths.get(destination);
      }
    }
  }
  
  /**
   * Only a trailing ".zip" is replaced; any other extension is kept and ".requests" is appended
   * after it.
   */
  private String withGroupExt(final String destination) {
    String baseName = StringUtils.removeEnd(destination, 
      "." + ExportRequestGroupWizard.ZIP_EXT);
    return baseName + "." + "requests";
  }
  
  /**
   * Only a trailing ".requests" is replaced; any other name just has ".zip" appended.
   */
  private String withZipExt(final String destination) {
    String baseName = StringUtils.removeEnd(destination, 
      ".requests");
    return baseName + "." + ExportRequestGroupWizard.ZIP_EXT;
  }
}
