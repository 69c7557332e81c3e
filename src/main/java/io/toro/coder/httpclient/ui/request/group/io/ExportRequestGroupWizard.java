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
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class ExportRequestGroupWizard extends AbstractCoderWizard {
  private static final String ZIP_EXT = "zip";
  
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
    // page is only created in init, so init must run before addPages or a null page gets added.
    this.addPage(page);
  }
  
  @Override
  public void init(final IWorkbench workbench, final IStructuredSelection selection) {
    super.init(workbench, selection);
    this.httpRequestStore = ((HttpRequestStore) this.<Object>getService(HttpRequestStore.class));
    final ExportRequestGroupWizardPage exportPage = new ExportRequestGroupWizardPage(this.httpRequestStore);
    this.page = exportPage;
    // Non-RequestGroup items in the selection are dropped, so an unrelated selection just gives an
    // empty default.
    List<Object> _list = selection.toList();
    final Functions.Function1<Object, Boolean> _function = new Functions.Function1<Object, Boolean>() {
      @Override
      public Boolean apply(final Object element) {
        return Boolean.valueOf((element instanceof RequestGroup));
      }
    };
    Iterable<Object> _filter = IterableExtensions.<Object>filter(_list, _function);
    final Functions.Function1<Object, RequestGroup> _function_1 = new Functions.Function1<Object, RequestGroup>() {
      @Override
      public RequestGroup apply(final Object element) {
        return ((RequestGroup) element);
      }
    };
    Iterable<RequestGroup> _map = IterableExtensions.<Object, RequestGroup>map(_filter, _function_1);
    final List<RequestGroup> requestGroups = IterableExtensions.<RequestGroup>toList(_map);
    this.page.setDefaultSelectedRequestGroup(requestGroups);
  }
  
  @Override
  public boolean performFinish() {
    // A copy is taken so that later page changes cannot alter the set being written.
    final Set<RequestGroup> requestGroups = ImmutableSet.<RequestGroup>copyOf(this.page.getSelectRequestGroups());
    final Boolean zip = this.page.isZip();
    // The destination extension is fixed up before use: "out.requests" with zip set becomes
    // "out.zip", and "out.zip" without zip becomes "out.requests".
    final Path destinationPath = this.resolveDestination(this.page.getDestination(), (zip).booleanValue());
    StringConcatenation _builder = new StringConcatenation();
    _builder.append(FilenameUtils.removeExtension(destinationPath.getFileName().toString()));
    _builder.append(".");
    _builder.append("requests");
    // The zip entry name is the destination base name with ".requests", e.g. "out.zip" gives
    // "out.requests" inside the archive.
    final String fileName = _builder.toString();
    try {
      final Procedures.Procedure1<OutputStream> _function = new Procedures.Procedure1<OutputStream>() {
        @Override
        public void apply(final OutputStream fileStream) {
          try {
            OutputStream target = null;
            // With zip set, the groups are written into a single entry of a zip stream that wraps
            // the file stream.
            if ((zip).booleanValue()) {
              target = ExportRequestGroupWizard.this.toZip(fileStream, fileName);
            } else {
              target = fileStream;
            }
            ExportRequestGroupWizard.this.httpRequestStore.exportGroups(requestGroups, 
              target);
          } catch (Throwable _e) {
            throw Exceptions.sneakyThrow(_e);
          }
        }
      };
      // tryWith closes the file stream; the wrapping ZipOutputStream is never closed itself, so
      // finishing the archive depends on what exportGroups does with its stream.
      Try.tryWith(Files.newOutputStream(destinationPath), _function);
      return true;
    } catch (final Throwable _t) {
      // A failure is logged and shown, and returning false keeps the wizard open; Errors are
      // rethrown.
      if (_t instanceof Exception) {
        final Exception e = (Exception)_t;
        StatusManager.getManager().handle(
          ExceptionUtil.toStatus("Failed to export HTTP requests", e), StatusManager.LOG | StatusManager.SHOW);
        return false;
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    }
  }
  
  private ZipOutputStream toZip(final OutputStream outputStream, final String name) {
    try {
      // The entry is opened before the stream is returned, so anything written next lands inside
      // it.
      final ZipOutputStream zipStream = new ZipOutputStream(outputStream);
      final ZipEntry zipEntry = new ZipEntry(name);
      zipStream.putNextEntry(zipEntry);
      return zipStream;
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  private Path resolveDestination(final String destination, final boolean zip) {
    Path _xifexpression = null;
    // Zip mode keeps the path only if it already ends in ".zip" and not ".requests"; anything else
    // gets ".zip", e.g. "out" becomes "out.zip".
    if (zip) {
      Path _xifexpression_1 = null;
      boolean _or = false;
      boolean _endsWith = destination.endsWith(
        ".requests");
      if (_endsWith) {
        _or = true;
      } else {
        boolean _endsWith_1 = destination.endsWith("." + ExportRequestGroupWizard.ZIP_EXT);
        boolean _not = (!_endsWith_1);
        _or = _not;
      }
      if (_or) {
        String _withZipExt = this.withZipExt(destination);
        _xifexpression_1 = Paths.get(_withZipExt);
      } else {
        _xifexpression_1 = Paths.get(destination);
      }
      _xifexpression = _xifexpression_1;
    } else {
      // Plain mode mirrors this: a ".zip" ending is swapped, and a path with neither extension
      // gets ".requests" appended.
      Path _xifexpression_2 = null;
      boolean _or_1 = false;
      boolean _endsWith_2 = destination.endsWith(
        "." + ExportRequestGroupWizard.ZIP_EXT);
      if (_endsWith_2) {
        _or_1 = true;
      } else {
        boolean _endsWith_3 = destination.endsWith(".requests");
        boolean _not_1 = (!_endsWith_3);
        _or_1 = _not_1;
      }
      if (_or_1) {
        String _withGroupExt = this.withGroupExt(destination);
        _xifexpression_2 = Paths.get(_withGroupExt);
      } else {
        _xifexpression_2 = Paths.get(destination);
      }
      _xifexpression = _xifexpression_2;
    }
    return _xifexpression;
  }
  
  private String withGroupExt(final String destination) {
    // Only a trailing ".zip" is stripped, so "a.zip.txt" becomes "a.zip.txt.requests".
    String baseName = StringUtils.removeEnd(destination, 
      "." + ExportRequestGroupWizard.ZIP_EXT);
    return baseName + "." + "requests";
  }
  
  private String withZipExt(final String destination) {
    // Only a trailing ".requests" is stripped before ".zip" is appended.
    String baseName = StringUtils.removeEnd(destination, 
      ".requests");
    return baseName + "." + ExportRequestGroupWizard.ZIP_EXT;
  }
}
