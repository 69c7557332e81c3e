/*
 * Command handler that opens the export request group wizard in a dialog. The wizard is started
 * with the active workbench and the current structured selection, and its dialog is parented to
 * the active shell.
 */
package io.toro.coder.httpclient.ui.request.group.io;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class ExportRequestGroupHandler extends AbstractHandler {
  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    // The checked variant throws ExecutionException when there is no active workbench window, so
    // the wizard is never built in that case.
    final IWorkbench activeWorkbench = HandlerUtil.getActiveWorkbenchWindowChecked(event).getWorkbench();
    final Procedures.Procedure1<IWorkbench> openWizard = new Procedures.Procedure1<IWorkbench>() {
      @Override
      public void apply(final IWorkbench workbench) {
        final ExportRequestGroupWizard wizard = new ExportRequestGroupWizard();
        wizard.init(workbench, HandlerUtil.getCurrentStructuredSelection(event));
        final Shell shell = HandlerUtil.getActiveShell(event);
        final WizardDialog dialog = new WizardDialog(shell, wizard);
        dialog.open();
      }
    };
    // Xtend's double-arrow operator runs openWizard on the workbench and returns the workbench, so
    // execute returns it rather than null.
    return ObjectExtensions.<IWorkbench>operator_doubleArrow(activeWorkbench, openWizard);
  }
}
