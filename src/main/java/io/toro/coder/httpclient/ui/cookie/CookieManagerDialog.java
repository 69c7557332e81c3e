package io.toro.coder.httpclient.ui.cookie;

import com.google.common.collect.Iterables;

import io.toro.coder.core.operation.DefaultUndoManager;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.help.HelpUtil;
import io.toro.coder.httpclient.cookie.Cookie;
import io.toro.coder.httpclient.ui.HttpClientUIPlugin;
import io.toro.coder.ui.control.layout.StackLayout;
import io.toro.coder.ui.dialog.PersistedDialog;
import io.toro.coder.xtend.common.ui.control.Controls;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * Edits cookies grouped by domain. All edits go through the Domain objects in domains and share
 * one undo manager; getCookies turns them back into a flat list.
 */
@SuppressWarnings("all")
public class CookieManagerDialog extends PersistedDialog {
  private final UndoManager undoManager;
  
  @Accessors(AccessorType.PUBLIC_GETTER)
  private final IObservableList<Domain> domains;
  
  public CookieManagerDialog(final Shell parentShell, final Collection<Cookie> cookies) {
    super(parentShell);
    DefaultUndoManager _defaultUndoManager = new DefaultUndoManager();
    this.undoManager = _defaultUndoManager;
    // A null collection fails here, before any Domain is built.
    Objects.requireNonNull(cookies, "null cookies");
    WritableList<Domain> _writableList = new WritableList<Domain>();
    this.domains = _writableList;
    final Function1<Cookie, String> _function = (Cookie it) -> {
      return it.getDomain();
    };
    // One Domain per distinct getDomain() string, so cookies with equal domain strings end up in
    // the same Domain.
    Map<String, List<Cookie>> _groupBy = IterableExtensions.<String, Cookie>groupBy(cookies, _function);
    final BiConsumer<String, List<Cookie>> _function_1 = (String domain, List<Cookie> list) -> {
      final Domain newDomain = new Domain(domain);
      final Procedure1<Domain> _function_2 = (Domain it) -> {
        IObservableList<Cookie> _cookies = it.getCookies();
        // Adds the Cookie references themselves, so edits in the viewers act on the objects passed
        // to the constructor.
        Iterables.<Cookie>addAll(_cookies, list);
      };
      final Domain configuredDomain = ObjectExtensions.<Domain>operator_doubleArrow(newDomain, _function_2);
      this.domains.add(configuredDomain);
    };
    _groupBy.forEach(_function_1);
    this.setHelpAvailable(true);
  }
  
  protected void configureShell(final Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("Cookie Manager");
    // This help context id must match the one registered for the help system, or F1 shows nothing
    // for this dialog.
    HelpUtil.setHelp(newShell, "io.toro.coder.httpclient.ui.cookie_manager_dialog");
  }
  
  protected Control createDialogArea(final Composite parent) {
    Composite _xblockexpression = null;
    {
      Control _createDialogArea = super.createDialogArea(parent);
      // The cast holds because Dialog.createDialogArea returns a Composite.
      final Composite area = ((Composite) _createDialogArea);
      final Procedure1<Composite> _function = (Composite it) -> {
        Controls.noSpacing(Controls.fillGridLayout(it));
        Controls.grabBoth(Controls.fillGridData(it));
        final Procedure1<SashForm> _function_1 = (SashForm it_1) -> {
          Controls.grabBoth(Controls.fillGridData(it_1));
          final Procedure1<DomainViewer> _function_2 = (DomainViewer it_2) -> {
            it_2.setDomains(this.domains);
          };
          final DomainViewer domainViewer = DomainViewer.newDomainViewer(it_1, this.undoManager, _function_2);
          final Procedure1<Composite> _function_3 = (Composite it_2) -> {
            // Two pages keyed by Boolean. false holds the hint label and true holds the cookie
            // editor; the side effect below picks which page is shown.
            final StackLayout<Boolean> stackLayout = new StackLayout<Boolean>(it_2);
            it_2.setLayout(stackLayout);
            final Procedure1<Composite> _function_4 = (Composite it_3) -> {
              Controls.fillGridLayout(it_3);
              stackLayout.put(Boolean.valueOf(false), it_3);
              Controls.grabBoth(Controls.center(Controls.defaultGridData(
                Controls.newLabel(it_3, "Add or select a domain to view its cookies"))));
            };
            Controls.newComposite(it_2, _function_4);
            final Procedure1<Composite> _function_5 = (Composite it_3) -> {
              Controls.noSpacing(Controls.fillGridLayout(it_3, 2));
              stackLayout.put(Boolean.valueOf(true), it_3);
              final CookieViewer newCookieViewer = new CookieViewer(it_3, 
                Collections.<CookieViewer.Style>unmodifiableSet(
                  CollectionLiterals.<CookieViewer.Style>newHashSet(
                    CookieViewer.Style.ENABLED_CHECKBOX, CookieViewer.Style.HIDE_DOMAIN, 
                    CookieViewer.Style.BORDER)));
              final Procedure1<CookieViewer> _function_6 = (CookieViewer editor) -> {
                Controls.grabBoth(Controls.fillGridData(editor.getControl()));
                editor.setUndoManager(this.undoManager);
              };
              final CookieViewer cookieViewer = ObjectExtensions.<CookieViewer>operator_doubleArrow(newCookieViewer, _function_6);
              final CookieViewerToolbar newToolbar = new CookieViewerToolbar(it_3);
              final Procedure1<CookieViewerToolbar> _function_7 = (CookieViewerToolbar it_4) -> {
                Controls.topLeft(Controls.fillVGridData(it_4.getControl()));
                it_4.setViewer(cookieViewer);
              };
              ObjectExtensions.<CookieViewerToolbar>operator_doubleArrow(newToolbar, _function_7);
              // Reruns whenever the selected-domain observable changes. With no selection the
              // viewer gets null cookies and the hint page is shown.
              final Runnable _function_8 = () -> {
                final Domain domain = domainViewer.getSelectedDomain().getValue();
                IObservableList<Cookie> _cookies_1 = null;
                if (domain!=null) {
                  _cookies_1=domain.getCookies();
                }
                cookieViewer.setCookies(_cookies_1);
                final Domain currentDomain = domainViewer.getSelectedDomain().getValue();
                final boolean show = (currentDomain != null);
                stackLayout.setTopControl(Boolean.valueOf(show));
              };
              // Disposed with the page, so it does not run again on widgets already disposed.
              final ISideEffect cookiesEffect = ISideEffect.create(_function_8);
              it_3.addDisposeListener(e -> cookiesEffect.dispose());
              // Selects and reveals the domain viewer's matching cookies in the table. An empty
              // match list leaves the current selection untouched.
              final Runnable _function_9 = () -> {
                boolean _isEmpty = domainViewer.getMatchingCookies().isEmpty();
                boolean _not = (!_isEmpty);
                if (_not) {
                  final IObservableList<Cookie> matchingCookies = domainViewer.getMatchingCookies();
                  StructuredSelection _structuredSelection = new StructuredSelection(matchingCookies);
                  cookieViewer.getTableViewer().setSelection(_structuredSelection, true);
                }
              };
              ISideEffect.create(_function_9);
            };
            Controls.newComposite(it_2, _function_5);
          };
          Controls.newComposite(it_1, _function_3);
          // Splits the width about 34% / 66% between the domain list and the cookie editor.
          it_1.setWeights(new int[] { 340, 660 });
        };
        Controls.newHSash(it, _function_1);
      };
      Controls.newComposite(area, _function);
      _xblockexpression = area;
    }
    return _xblockexpression;
  }
  
  protected void createButtonsForButtonBar(final Composite parent) {
    // OK is relabelled Save and is the default button, so Enter confirms.
    this.createButton(parent, IDialogConstants.OK_ID, "Save", true);
    this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }
  
  protected boolean isResizable() {
    return true;
  }
  
  /**
   * Used only when no persisted size exists for this dialog.
   */
  protected Point getDefaultDialogSizeSetting() {
    return new Point(900, 500);
  }
  
  protected AbstractUIPlugin getPlugin() {
    return HttpClientUIPlugin.getInstance();
  }
  
  /**
   * Persisted dialog bounds are stored under this class name, so renaming the class drops the
   * saved size.
   */
  protected String getSettingsId() {
    return CookieManagerDialog.class.getName();
  }
  
  /**
   * Builds a fresh list on every call. Each domain is cloned, then every cookie in the clone gets
   * that domain's current name. A renamed domain therefore rewrites its cookies' domain. The
   * result keeps the order of domains.
   */
  public List<Cookie> getCookies() {
    final Function1<Domain, Domain> _function = (Domain it) -> {
      return it.clone();
    };
    final Function1<Domain, IObservableList<Cookie>> _function_1 = (Domain domain) -> {
      Object _xblockexpression = null;
      {
        final Consumer<Cookie> _function_2 = (Cookie it) -> {
          String _name = domain.getName();
          it.setDomain(_name);
        };
        domain.getCookies().forEach(_function_2);
        _xblockexpression = domain.getCookies();
      }
      return ((IObservableList<Cookie>)_xblockexpression);
    };
    return IterableExtensions.<Cookie>toList(IterableExtensions.<Domain, Cookie>flatMap(ListExtensions.<Domain, Domain>map(this.domains, _function), _function_1));
  }
  
  @Pure
  public IObservableList<Domain> getDomains() {
    return this.domains;
  }
}
