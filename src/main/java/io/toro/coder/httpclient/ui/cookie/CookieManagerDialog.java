/*
 * Shows a resizable dialog for editing cookies grouped by domain and hands back the edited set.
 * The constructor splits the given cookies into an observable list of Domain objects, one per
 * distinct domain name. createDialogArea puts a DomainViewer over that list on the left and, on
 * the right, a stack that shows either a hint or a CookieViewer with its toolbar for the selected
 * domain. One UndoManager instance is passed to both viewers. After the dialog closes, getCookies
 * flattens the domains back into one list of cookies.
 */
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
import java.util.Objects;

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

@SuppressWarnings("all")
public class CookieManagerDialog extends PersistedDialog {
  private final UndoManager undoManager;
  
  /**
   * Live list handed to the domain viewer. The generated getter returns this same object, so
   * callers see whatever the list holds at the time.
   */
  @Accessors(AccessorType.PUBLIC_GETTER)
  private final IObservableList<Domain> domains;
  
  public CookieManagerDialog(final Shell parentShell, final Collection<Cookie> cookies) {
    super(parentShell);
    this.undoManager = new DefaultUndoManager();
    // A null collection fails here with NullPointerException, before any domain is built.
    Objects.requireNonNull(cookies, "null cookies");
    this.domains = new WritableList<Domain>();
    // Cookies are grouped by getDomain(). For example, three cookies with domains a, b, a give two
    // Domain entries: a with two cookies and b with one. Each group's cookies are added to the new
    // Domain's own cookie list rather than storing the grouped list itself.
    IterableExtensions.<String, Cookie>groupBy(cookies, (Cookie cookie) -> {
      return cookie.getDomain();
    }).forEach((String domainName, List<Cookie> domainCookies) -> {
      final Domain newDomain = new Domain(domainName);
      final Domain configuredDomain = ObjectExtensions.<Domain>operator_doubleArrow(newDomain, (Domain domain) -> {
        Iterables.<Cookie>addAll(domain.getCookies(), domainCookies);
      });
      this.domains.add(configuredDomain);
    });
    this.setHelpAvailable(true);
  }
  
  protected void configureShell(final Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("Cookie Manager");
    HelpUtil.setHelp(newShell, "io.toro.coder.httpclient.ui.cookie_manager_dialog");
  }
  
  protected Control createDialogArea(final Composite parent) {
    final Composite area = (Composite) super.createDialogArea(parent);
    Controls.newComposite(area, (Composite composite) -> {
      Controls.noSpacing(Controls.fillGridLayout(composite));
      Controls.grabBoth(Controls.fillGridData(composite));
      Controls.newHSash(composite, (SashForm sash) -> {
        Controls.grabBoth(Controls.fillGridData(sash));
        final DomainViewer domainViewer = DomainViewer.newDomainViewer(sash, this.undoManager, (DomainViewer viewer) -> {
          viewer.setDomains(this.domains);
        });
        Controls.newComposite(sash, (Composite pages) -> {
          // Pages are keyed by Boolean: false is the hint page and true is the cookie page, and
          // setTopControl with a key picks which one is visible.
          final StackLayout<Boolean> stackLayout = new StackLayout<Boolean>(pages);
          pages.setLayout(stackLayout);
          Controls.newComposite(pages, (Composite hintPage) -> {
            Controls.fillGridLayout(hintPage);
            stackLayout.put(Boolean.valueOf(false), hintPage);
            Controls.grabBoth(Controls.center(Controls.defaultGridData(
              Controls.newLabel(hintPage, "Add or select a domain to view its cookies"))));
          });
          Controls.newComposite(pages, (Composite cookiePage) -> {
            Controls.noSpacing(Controls.fillGridLayout(cookiePage, 2));
            stackLayout.put(Boolean.valueOf(true), cookiePage);
            final CookieViewer newCookieViewer = new CookieViewer(cookiePage, 
              Collections.<CookieViewer.Style>unmodifiableSet(
                CollectionLiterals.<CookieViewer.Style>newHashSet(
                  CookieViewer.Style.ENABLED_CHECKBOX, CookieViewer.Style.HIDE_DOMAIN, 
                  CookieViewer.Style.BORDER)));
            final CookieViewer cookieViewer = ObjectExtensions.<CookieViewer>operator_doubleArrow(newCookieViewer, (CookieViewer editor) -> {
              Controls.grabBoth(Controls.fillGridData(editor.getControl()));
              editor.setUndoManager(this.undoManager);
            });
            final CookieViewerToolbar newToolbar = new CookieViewerToolbar(cookiePage);
            ObjectExtensions.<CookieViewerToolbar>operator_doubleArrow(newToolbar, (CookieViewerToolbar toolbar) -> {
              Controls.topLeft(Controls.fillVGridData(toolbar.getControl()));
              toolbar.setViewer(cookieViewer);
            });
            // Reruns whenever the selected-domain observable changes. With no selection the
            // viewer gets null cookies and the hint page is shown.
            // Disposed with the page, so it does not run again on widgets already disposed.
            final ISideEffect cookiesEffect = ISideEffect.create(() -> {
              // Reading the selected-domain value inside the side effect is what registers the
              // dependency that makes it rerun.
              final Domain domain = domainViewer.getSelectedDomain().getValue();
              IObservableList<Cookie> cookies = null;
              if (domain!=null) {
                cookies=domain.getCookies();
              }
              cookieViewer.setCookies(cookies);
              final Domain currentDomain = domainViewer.getSelectedDomain().getValue();
              final boolean show = (currentDomain != null);
              stackLayout.setTopControl(Boolean.valueOf(show));
            });
            cookiePage.addDisposeListener(event -> cookiesEffect.dispose());
            // Reruns when the matching-cookie list changes, since isEmpty and the getter are read
            // inside it. When the list has entries they become the table selection, and the true
            // flag scrolls the table to reveal them. An empty list leaves the current selection
            // untouched.
            ISideEffect.create(() -> {
              if (!domainViewer.getMatchingCookies().isEmpty()) {
                final IObservableList<Cookie> matchingCookies = domainViewer.getMatchingCookies();
                cookieViewer.getTableViewer().setSelection(new StructuredSelection(matchingCookies), true);
              }
            });
          });
        });
        // Called after both children exist, because SashForm needs exactly one weight per child.
        // 340 and 660 give the domain pane 340/1000, about a third of the width.
        sash.setWeights(new int[] { 340, 660 });
      });
    });
    return area;
  }
  
  protected void createButtonsForButtonBar(final Composite parent) {
    // The OK button is relabelled Save and made the default button, so Enter confirms the dialog.
    this.createButton(parent, IDialogConstants.OK_ID, "Save", true);
    this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }
  
  protected boolean isResizable() {
    return true;
  }
  
  protected Point getDefaultDialogSizeSetting() {
    return new Point(900, 500);
  }
  
  protected AbstractUIPlugin getPlugin() {
    return HttpClientUIPlugin.getInstance();
  }
  
  /**
   * Returns the fully qualified class name as the settings id, giving every instance of this
   * dialog the same id.
   */
  protected String getSettingsId() {
    return CookieManagerDialog.class.getName();
  }
  
  /**
   * Works on domain.clone() results rather than the live domains. Each cookie is stamped with the
   * name of the Domain it is listed under, then all are flattened. So a returned cookie carries
   * the domain name it sits under in the dialog, whatever its own domain field held. A new list is
   * built on each call, and it is empty when there are no domains.
   */
  public List<Cookie> getCookies() {
    return IterableExtensions.<Cookie>toList(IterableExtensions.<Domain, Cookie>flatMap(
      ListExtensions.<Domain, Domain>map(this.domains, (Domain domain) -> {
        return domain.clone();
      }), (Domain domain) -> {
        domain.getCookies().forEach((Cookie cookie) -> {
          cookie.setDomain(domain.getName());
        });
        return domain.getCookies();
      }));
  }
  
  @Pure
  public IObservableList<Domain> getDomains() {
    return this.domains;
  }
}
