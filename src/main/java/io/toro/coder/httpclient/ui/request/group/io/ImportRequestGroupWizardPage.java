/*
 * Lets the user choose how to import HTTP requests, either from a file path or from pasted text,
 * and holds the choice and each input in three observable values that the public getters read.
 * createPage builds radio buttons that write the source value, and a stacked pair of panels whose
 * file browser and JSON viewer copy their text into their own observable on every edit. An
 * ISideEffect created at the end runs once at once and again whenever an observable it read
 * changes. It raises the panel for the current source and then calls validate. Because validate
 * reads the active source's field inside that side effect, typing into that field also revalidates
 * the page.
 */
package io.toro.coder.httpclient.ui.request.group.io;

import com.google.common.base.Objects;

import io.toro.coder.ui.control.FileBrowseComposite;
import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.coder.ui.control.layout.StackLayout;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;
import io.toro.coder.xtend.common.ui.control.Controls;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure2;

@SuppressWarnings("all")
public class ImportRequestGroupWizardPage extends AbstractCoderWizardPage {
  /**
   * Picks which input the import uses; the same constants key the two panels in the stack layout.
   */
  public static enum Source {
    FILE,
    
    TEXT;
  }
  
  /**
   * Starts as FILE, so the File radio is checked and the file panel is on top when the page first
   * opens.
   */
  private final IObservableValue<ImportRequestGroupWizardPage.Source> source = new WritableValue(ImportRequestGroupWizardPage.Source.FILE, ImportRequestGroupWizardPage.Source.class);
  
  /**
   * Starts as an empty string rather than null, so validate reports it as blank before the user
   * types anything.
   */
  private final IObservableValue<String> sourceFilePath = new WritableValue("", String.class);
  
  private final IObservableValue<String> sourceText = new WritableValue("", String.class);
  
  public ImportRequestGroupWizardPage() {
    super("Import", "Import HTTP Requests", "Enter a source request file or text to be imported");
    this.setHelpContextId("io.toro.coder.httpclient.ui.import_request_wizard");
  }
  
  @Override
  protected Composite createPage(final Composite parent) {
    return Controls.newComposite(parent, (Composite page) -> {
      // Two columns: the "Source:" label and then the radio button group.
      Controls.fillGridLayout(page, 2);
      Controls.grabBoth(Controls.fillGridData(page));
      Controls.newLabel(page, "Source:");
      Controls.newComposite(page, (Composite sourceButtons) -> {
        Controls.fillGridLayout(sourceButtons, 2);
        Controls.hGrab(Controls.fillHGridData(sourceButtons));
        Controls.newRadioButton(sourceButtons, "File", (Button button) -> {
          Controls.onSelection(button, (SelectionEvent event) -> {
            this.source.setValue(ImportRequestGroupWizardPage.Source.FILE);
          });
          // Setting the selection in code fires no SWT selection event, so this only syncs the
          // radio with the current source value.
          button.setSelection(Objects.equal(this.source.getValue(), ImportRequestGroupWizardPage.Source.FILE));
        });
        Controls.newRadioButton(sourceButtons, "Text", (Button button) -> {
          Controls.onSelection(button, (SelectionEvent event) -> {
            this.source.setValue(ImportRequestGroupWizardPage.Source.TEXT);
          });
          button.setSelection(Objects.equal(this.source.getValue(), ImportRequestGroupWizardPage.Source.TEXT));
        });
      });
      Controls.newComposite(page, (Composite stack) -> {
        // Each panel is registered under its Source constant with put, and setTopControl later
        // raises it by that key.
        final StackLayout<ImportRequestGroupWizardPage.Source> stackLayout = new StackLayout<ImportRequestGroupWizardPage.Source>(stack);
        stack.setLayout(stackLayout);
        // Spans both columns of the page grid, so the panels sit below the label and radio row.
        Controls.hSpan(Controls.grabBoth(Controls.fillGridData(stack)), 2);
        Controls.newComposite(stack, (Composite filePanel) -> {
          Controls.fillGridLayout(filePanel, 2);
          stackLayout.put(ImportRequestGroupWizardPage.Source.FILE, filePanel);
          Controls.newLabel(filePanel, "File:");
          final FileBrowseComposite fileBrowse = new FileBrowseComposite(filePanel, SWT.NONE, filePanel.getShell());
          ObjectExtensions.<FileBrowseComposite>operator_doubleArrow(fileBrowse, (FileBrowseComposite browse) -> {
            Controls.hGrab(Controls.fillGridData(browse));
            // The extension text appears in both the prompt and the filter label, so changing
            // it here needs matching changes in the filter patterns below.
            browse.setMessage("Browse or drop a file (*.requests, *.zip)");
            // Entries alternate between a filter pattern and its display name: two filters here,
            // .requests files and .zip files.
            browse.setExtensionsAndNames(new String[] { 
              "*.requests", "HTTP Requests (*.requests)", 
              "*.zip", "Zip file (*.zip)" });
            // The raw text, untrimmed, is stored on every keystroke; the side effect then
            // revalidates while FILE is the source.
            Controls.onModify(browse.getTextControl(), (ModifyEvent event, Text text) -> {
              this.sourceFilePath.setValue(text.getText());
            });
          });
        });
        Controls.newComposite(stack, (Composite textPanel) -> {
          Controls.fillGridLayout(textPanel, 2);
          stackLayout.put(ImportRequestGroupWizardPage.Source.TEXT, textPanel);
          // Top-left alignment keeps the label at the top beside the multi-line viewer instead of
          // centred against it.
          Controls.topLeft(Controls.fillGridData(Controls.newLabel(textPanel, "Text:")));
          final SourceViewer textViewer = SourceViewerFactory.makeJSONSourceViewer(textPanel, true, 
            (SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL));
          ObjectExtensions.<SourceViewer>operator_doubleArrow(textViewer, (SourceViewer viewer) -> {
            Controls.grabBoth(Controls.fillGridData(viewer.getControl()));
            SourceViewerFactory.addBasicSourceViewerActions(viewer);
            SourceViewerFactory.supportUndo(viewer);
            // Mirrors the file field: each edit replaces sourceText, which triggers revalidation
            // while TEXT is the source.
            Controls.onModify(viewer.getTextWidget(), (ModifyEvent event, StyledText text) -> {
              this.sourceText.setValue(text.getText());
            });
          });
        });
        // For example, clicking Text sets source to TEXT; this block reruns, raises the text
        // panel, and with empty text validate reports "Text cannot be blank".
        ISideEffect.create(() -> {
          if (this.source.getValue() == ImportRequestGroupWizardPage.Source.FILE) {
            stackLayout.setTopControl(ImportRequestGroupWizardPage.Source.FILE);
          }
          if (this.source.getValue() == ImportRequestGroupWizardPage.Source.TEXT) {
            stackLayout.setTopControl(ImportRequestGroupWizardPage.Source.TEXT);
          }
          this.validate();
        });
      });
    });
  }
  
  /**
   * Returns whichever source the radio buttons last set, FILE by default.
   */
  public ImportRequestGroupWizardPage.Source getSource() {
    return this.source.getValue();
  }
  
  /**
   * Returns the path exactly as typed or browsed; it is kept even after the user switches to TEXT.
   */
  public String getSourceFilePath() {
    return this.sourceFilePath.getValue();
  }
  
  public String getSourceText() {
    return this.sourceText.getValue();
  }
  
  /**
   * Checks only the field of the current source, so a blank text field does not block a valid file
   * choice.
   */
  private void validate() {
    String message = null;
    if (this.source.getValue() == ImportRequestGroupWizardPage.Source.FILE) {
      // isBlank treats null, empty and whitespace-only input the same, so a path of "   " gives
      // the blank message, not the invalid-path one.
      if (StringUtils.isBlank(this.sourceFilePath.getValue())) {
        message = "File path cannot be blank";
      } else {
        // A path string the platform refuses counts as missing, and any existing path passes,
        // including a directory.
        boolean exists;
        try {
          exists = Files.exists(Paths.get(this.sourceFilePath.getValue()));
        } catch (InvalidPathException e) {
          exists = false;
        }
        if (!exists) {
          message = "Not a valid file path";
        }
      }
    } else if (this.source.getValue() == ImportRequestGroupWizardPage.Source.TEXT) {
      if (StringUtils.isBlank(this.sourceText.getValue())) {
        message = "Text cannot be blank";
      }
    }
    // The message stays null when the active source passed every check.
    this.updateErrorMessage(message);
  }
}
