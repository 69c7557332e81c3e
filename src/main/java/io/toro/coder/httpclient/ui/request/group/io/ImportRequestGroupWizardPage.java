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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure2;

@SuppressWarnings("all")
public class ImportRequestGroupWizardPage extends AbstractCoderWizardPage {
  /**
   * Which input the import reads from; it also keys the two stacked panels in the page, so each
   * constant needs a matching panel.
   */
  public static enum Source {
    FILE,
    
    TEXT;
  }
  
  /**
   * Starts as FILE, so the File radio button and File panel are the ones shown when the page first
   * opens.
   */
  private final IObservableValue<ImportRequestGroupWizardPage.Source> source = new WritableValue(ImportRequestGroupWizardPage.Source.FILE, ImportRequestGroupWizardPage.Source.class);
  
  /**
   * Starts empty rather than null so validation can call isBlank and the getter never returns null
   * before the user types.
   */
  private final IObservableValue<String> sourceFilePath = new WritableValue("", String.class);
  
  private final IObservableValue<String> sourceText = new WritableValue("", String.class);
  
  public ImportRequestGroupWizardPage() {
    super("Import", "Import HTTP Requests", "Enter a source request file or text to be imported");
    this.setHelpContextId("io.toro.coder.httpclient.ui.import_request_wizard");
  }
  
  @Override
  protected Composite createPage(final Composite parent) {
    final Procedure1<Composite> _function = (Composite it) -> {
      Controls.fillGridLayout(it, 2);
      Controls.grabBoth(Controls.fillGridData(it));
      Controls.newLabel(it, "Source:");
      final Procedure1<Composite> _function_1 = (Composite it_1) -> {
        Controls.fillGridLayout(it_1, 2);
        Controls.hGrab(Controls.fillHGridData(it_1));
        final Procedure1<Button> _function_2 = (Button it_2) -> {
          final Procedure1<SelectionEvent> _function_3 = (SelectionEvent it_3) -> {
            this.source.setValue(ImportRequestGroupWizardPage.Source.FILE);
          };
          Controls.onSelection(it_2, _function_3);
          // Sets the initial check state from the model. Clicking only writes to the model;
          // nothing writes back to the buttons later.
          it_2.setSelection(Objects.equal(this.source.getValue(), ImportRequestGroupWizardPage.Source.FILE));
        };
        Controls.newRadioButton(it_1, "File", _function_2);
        final Procedure1<Button> _function_3 = (Button it_2) -> {
          final Procedure1<SelectionEvent> _function_4 = (SelectionEvent it_3) -> {
            this.source.setValue(ImportRequestGroupWizardPage.Source.TEXT);
          };
          Controls.onSelection(it_2, _function_4);
          it_2.setSelection(Objects.equal(this.source.getValue(), ImportRequestGroupWizardPage.Source.TEXT));
        };
        Controls.newRadioButton(it_1, "Text", _function_3);
      };
      Controls.newComposite(it, _function_1);
      final Procedure1<Composite> _function_2 = (Composite it_1) -> {
        // Panels are registered under a Source key, and setTopControl later uses that key to pick
        // which one is visible.
        final StackLayout<ImportRequestGroupWizardPage.Source> stackLayout = new StackLayout<ImportRequestGroupWizardPage.Source>(it_1);
        it_1.setLayout(stackLayout);
        Controls.hSpan(Controls.grabBoth(Controls.fillGridData(it_1)), 2);
        final Procedure1<Composite> _function_3 = (Composite it_2) -> {
          Controls.fillGridLayout(it_2, 2);
          stackLayout.put(ImportRequestGroupWizardPage.Source.FILE, it_2);
          Controls.newLabel(it_2, "File:");
          final FileBrowseComposite fileBrowse = new FileBrowseComposite(it_2, SWT.NONE, it_2.getShell());
          final Procedure1<FileBrowseComposite> _function_4 = (FileBrowseComposite it_3) -> {
            Controls.hGrab(Controls.fillGridData(it_3));
            StringConcatenation _builder = new StringConcatenation();
            _builder.append("Browse or drop a file (*.");
            // The extension text is spliced into both the prompt and the filter label, so changing
            // it here needs matching changes in the filter patterns below.
            _builder.append("requests");
            _builder.append(", *.zip)");
            it_3.setMessage(_builder.toString());
            StringConcatenation _builder_1 = new StringConcatenation();
            _builder_1.append("HTTP Requests (*.");
            _builder_1.append("requests");
            _builder_1.append(")");
            // The array alternates filter pattern and display name, so its length must stay even.
            it_3.setExtensionsAndNames(new String[] { 
              "*.requests", _builder_1.toString(), 
              "*.zip", "Zip file (*.zip)" });
            final Procedure2<ModifyEvent, Text> _function_5 = (ModifyEvent ev, Text text) -> {
              // Copies the raw field text on every edit; whether the path is real is checked only
              // in validate.
              this.sourceFilePath.setValue(text.getText());
            };
            Controls.onModify(it_3.getTextControl(), _function_5);
          };
          ObjectExtensions.<FileBrowseComposite>operator_doubleArrow(fileBrowse, _function_4);
        };
        Controls.newComposite(it_1, _function_3);
        final Procedure1<Composite> _function_4 = (Composite it_2) -> {
          Controls.fillGridLayout(it_2, 2);
          stackLayout.put(ImportRequestGroupWizardPage.Source.TEXT, it_2);
          Label _newLabel = Controls.newLabel(it_2, "Text:");
          Controls.topLeft(Controls.fillGridData(_newLabel));
          final SourceViewer textViewer = SourceViewerFactory.makeJSONSourceViewer(it_2, true, 
            (SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL));
          final Procedure1<SourceViewer> _function_5 = (SourceViewer it_3) -> {
            Controls.grabBoth(Controls.fillGridData(it_3.getControl()));
            SourceViewerFactory.addBasicSourceViewerActions(it_3);
            SourceViewerFactory.supportUndo(it_3);
            final Procedure2<ModifyEvent, StyledText> _function_6 = (ModifyEvent ev, StyledText text) -> {
              // Text mode keeps the whole editor contents; nothing here checks that it is JSON,
              // only that it is not blank.
              this.sourceText.setValue(text.getText());
            };
            Controls.onModify(it_3.getTextWidget(), _function_6);
          };
          ObjectExtensions.<SourceViewer>operator_doubleArrow(textViewer, _function_5);
        };
        Controls.newComposite(it_1, _function_4);
        // ISideEffect reruns this whenever an observable it read changes. Because validate reads
        // the path and text values, editing either one, as well as switching source, brings the
        // panel and error message up to date.
        final Runnable _function_5 = () -> {
          ImportRequestGroupWizardPage.Source _value = this.source.getValue();
          boolean _tripleEquals = (_value == ImportRequestGroupWizardPage.Source.FILE);
          if (_tripleEquals) {
            stackLayout.setTopControl(ImportRequestGroupWizardPage.Source.FILE);
          }
          ImportRequestGroupWizardPage.Source _value_1 = this.source.getValue();
          boolean _tripleEquals_1 = (_value_1 == ImportRequestGroupWizardPage.Source.TEXT);
          if (_tripleEquals_1) {
            stackLayout.setTopControl(ImportRequestGroupWizardPage.Source.TEXT);
          }
          // Runs once when the page is created, so an empty default path shows its error from the
          // start.
          this.validate();
        };
        ISideEffect.create(_function_5);
      };
      Controls.newComposite(it, _function_2);
    };
    return Controls.newComposite(parent, _function);
  }
  
  public ImportRequestGroupWizardPage.Source getSource() {
    return this.source.getValue();
  }
  
  public String getSourceFilePath() {
    return this.sourceFilePath.getValue();
  }
  
  public String getSourceText() {
    return this.sourceText.getValue();
  }
  
  /**
   * Sets at most one error message, or null when the input is usable. For FILE, a blank path is
   * reported before checking that the path exists. For TEXT, only a blank value is rejected.
   */
  private void validate() {
    String _switchResult = null;
    ImportRequestGroupWizardPage.Source _value = this.source.getValue();
    boolean _tripleEquals = (_value == ImportRequestGroupWizardPage.Source.FILE);
    if (_tripleEquals) {
      String _switchResult_1 = null;
      boolean _isBlank = StringUtils.isBlank(this.sourceFilePath.getValue());
      if (_isBlank) {
        _switchResult_1 = "File path cannot be blank";
      } else {
        String _switchResult_2 = null;
        // A path string the platform refuses counts as missing, and any existing path passes,
        // including a directory.
        boolean _exists;
        try {
          _exists = Files.exists(Paths.get(this.sourceFilePath.getValue()));
        } catch (InvalidPathException e) {
          _exists = false;
        }
        boolean _not = (!_exists);
        if (_not) {
          _switchResult_2 = "Not a valid file path";
        }
        _switchResult_1 = _switchResult_2;
      }
      _switchResult = _switchResult_1;
    } else {
      String _switchResult_3 = null;
      ImportRequestGroupWizardPage.Source _value_1 = this.source.getValue();
      boolean _tripleEquals_1 = (_value_1 == ImportRequestGroupWizardPage.Source.TEXT);
      if (_tripleEquals_1) {
        String _switchResult_4 = null;
        boolean _isBlank_1 = StringUtils.isBlank(this.sourceText.getValue());
        if (_isBlank_1) {
          _switchResult_4 = "Text cannot be blank";
        }
        _switchResult_3 = _switchResult_4;
      }
      _switchResult = _switchResult_3;
    }
    String message = _switchResult;
    this.updateErrorMessage(message);
  }
}
