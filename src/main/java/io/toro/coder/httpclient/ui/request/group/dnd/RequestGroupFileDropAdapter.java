/*
 * Lets users drop files onto the request group viewer and imports each file as request groups
 * through the HttpRequestStore. A drop is accepted when the transfer type is a file transfer. The
 * dropped paths are read one by one and every group is collected into a single list. That list is
 * then appended to the viewer's root group list and selected. Files that fail to import are
 * reported to the user, and the loop moves on to the next file.
 */
package io.toro.coder.httpclient.ui.request.group.dnd;

import com.google.common.collect.Iterables;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.store.HttpRequestStore;
import io.toro.coder.httpclient.ui.request.group.RequestGroupRoot;
import io.toro.coder.httpclient.ui.request.group.RequestGroupViewer;
import io.toro.coder.ui.dnd.CoderDNDUtil;
import io.toro.coder.xtend.common.extensions.Try;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;

@SuppressWarnings("all")
public class RequestGroupFileDropAdapter extends ViewerDropAdapter {
  private final RequestGroupViewer requestGroupViewer;
  
  private final HttpRequestStore requestStore;
  
  public RequestGroupFileDropAdapter(final RequestGroupViewer requestGroupViewer, final HttpRequestStore requestStore) {
    // The viewer argument is checked for null before getViewer is called, so a null argument fails
    // with a named message.
    super(Objects.<RequestGroupViewer>requireNonNull(requestGroupViewer, "null requestGroupViewer").getViewer());
    this.requestGroupViewer = requestGroupViewer;
    this.requestStore = requestStore;
  }
  
  @Override
  public boolean performDrop(final Object data) {
    // SWT file transfers deliver an array of path strings; any other payload type makes the drop
    // report failure.
    if (data instanceof String[]) {
      final ArrayList<RequestGroup> importedGroups = CollectionLiterals.<RequestGroup>newArrayList();
      for (final String path : ((String[])data)) {
        final Path filePath = Paths.get(path);
        // Paths that no longer exist are skipped without any message.
        if (Files.exists(filePath)) {
          try {
            // Wraps importGroups so that checked exceptions pass out through Function1 via
            // sneakyThrow and reach the catch below.
            final Functions.Function1<InputStream, List<RequestGroup>> importGroups = new Functions.Function1<InputStream, List<RequestGroup>>() {
              @Override
              public List<RequestGroup> apply(final InputStream input) {
                try {
                  return RequestGroupFileDropAdapter.this.requestStore.importGroups(input);
                } catch (Throwable e) {
                  throw Exceptions.sneakyThrow(e);
                }
              }
            };
            List<RequestGroup> groups = Try.<InputStream, List<RequestGroup>>tryWith(Files.newInputStream(filePath), importGroups);
            Iterables.<RequestGroup>addAll(importedGroups, groups);
          } catch (final Throwable thrown) {
            if (thrown instanceof Exception) {
              final Exception e = (Exception) thrown;
              StringConcatenation message = new StringConcatenation();
              message.append("Failed to import file \'");
              message.append(path);
              message.append("\' as request group");
              StatusManager.getManager().handle(ExceptionUtil.toStatus(message.toString(), e), StatusManager.LOG | StatusManager.SHOW);
            } else {
              throw Exceptions.sneakyThrow(thrown);
            }
          }
        }
      }
      // The cast assumes the viewer input is always a RequestGroupRoot.
      Object input = this.requestGroupViewer.getViewer().getInput();
      IObservableList<RequestGroup> requestGroups = ((RequestGroupRoot) input).getRequestGroups();
      Iterables.<RequestGroup>addAll(requestGroups, importedGroups);
      // When nothing was imported, this sets an empty selection.
      this.requestGroupViewer.getViewer().setSelection(new StructuredSelection(importedGroups));
      // Reports success only if at least one group came in, even when some files failed or were
      // missing.
      return !importedGroups.isEmpty();
    }
    return false;
  }
  
  @Override
  public boolean validateDrop(final Object target, final int operation, final TransferData transferType) {
    // Only the transfer type is checked; the drop target and the operation are ignored.
    return CoderDNDUtil.isFileTransfer(transferType);
  }
}
