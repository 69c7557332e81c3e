// Replaces the IDE's framework class io.toro.coder.ui.control.SourceViewerFactory (the IDE is not available).
package io.toro.coder.ui.control;

import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * Creates multi-line source viewers, plain or with JSON, XML or YAML colouring, and adds undo and
 * the usual edit actions to viewers.
 */
public final class SourceViewerFactory {

    private static final Map<Integer, String> LABELS = Map.of(
            ITextOperationTarget.UNDO, "Undo\tCtrl+Z",
            ITextOperationTarget.REDO, "Redo\tCtrl+Shift+Z",
            ITextOperationTarget.CUT, "Cut\tCtrl+X",
            ITextOperationTarget.COPY, "Copy\tCtrl+C",
            ITextOperationTarget.PASTE, "Paste\tCtrl+V",
            ITextOperationTarget.SELECT_ALL, "Select All\tCtrl+A");
    private static final int SEPARATOR = -1;

    private SourceViewerFactory() {
    }

    /**
     * A viewer created directly in parent (its control can be a stack layout page), with a line
     * number ruler if asked, configured with the configuration, or a default one when null. It has
     * no document yet.
     */
    public static SourceViewer makeSourceViewer(Composite parent, boolean lineNumbers, int style,
            SourceViewerConfiguration configuration) {
        CompositeRuler ruler = null;
        if (lineNumbers) {
            ruler = new CompositeRuler();
            ruler.addDecorator(0, new LineNumberRulerColumn());
        }
        SourceViewer viewer = new SourceViewer(parent, ruler, style | SWT.MULTI);
        viewer.getTextWidget().setFont(JFaceResources.getTextFont());
        viewer.configure(configuration != null ? configuration : new SourceViewerConfiguration());
        return viewer;
    }

    /**
     * Strings, numbers and true/false/null coloured; with a document.
     */
    public static SourceViewer makeJSONSourceViewer(Composite parent, boolean lineNumbers, int style) {
        WordRule keywords = new WordRule(new LetterDetector());
        for (String word : new String[] { "true", "false", "null" }) {
            keywords.addWord(word, token(127, 0, 85));
        }
        return makeColoured(parent, lineNumbers, style, new SingleLineRule("\"", "\"", token(42, 0, 255), '\\'),
                new NumberRule(token(125, 125, 125)), keywords);
    }

    /**
     * Comments, CDATA sections and tags coloured; with a document.
     */
    public static SourceViewer makeXMLSourceViewer(Composite parent, boolean lineNumbers, int style) {
        return makeColoured(parent, lineNumbers, style, new MultiLineRule("<!--", "-->", token(63, 127, 95)),
                new MultiLineRule("<![CDATA[", "]]>", token(125, 125, 125)),
                new MultiLineRule("<", ">", token(63, 127, 127)));
    }

    /**
     * Comments, quoted strings and keys coloured; with a document.
     */
    public static SourceViewer makeYAMLSourceViewer(Composite parent, boolean lineNumbers, int style) {
        IToken string = token(42, 0, 255);
        return makeColoured(parent, lineNumbers, style, new EndOfLineRule("#", token(63, 127, 95)),
                new SingleLineRule("\"", "\"", string, '\\'), new SingleLineRule("'", "'", string),
                yamlKeyRule(token(127, 0, 85)));
    }

    /**
     * Ctrl+Z undoes and Ctrl+Shift+Z or Ctrl+Y redoes; a viewer without an undo manager gets one.
     */
    public static void supportUndo(SourceViewer viewer) {
        if (viewer.getUndoManager() == null) {
            IUndoManager undoManager = new TextViewerUndoManager(100);
            viewer.setUndoManager(undoManager);
            undoManager.connect(viewer);
        }
        viewer.getTextWidget().addKeyListener(KeyListener.keyPressedAdapter(e -> {
            if ((e.stateMask & SWT.MOD1) == 0) {
                return;
            }
            boolean shift = (e.stateMask & SWT.SHIFT) != 0;
            if (e.keyCode == 'z' && !shift) {
                doOperation(viewer, ITextOperationTarget.UNDO);
            } else if (e.keyCode == 'z' || e.keyCode == 'y') {
                doOperation(viewer, ITextOperationTarget.REDO);
            }
        }));
    }

    /**
     * A context menu with Undo, Redo, Cut, Copy, Paste and Select All, and Ctrl+A.
     */
    public static void addBasicSourceViewerActions(SourceViewer viewer) {
        addActions(viewer, ITextOperationTarget.UNDO, ITextOperationTarget.REDO, SEPARATOR, ITextOperationTarget.CUT,
                ITextOperationTarget.COPY, ITextOperationTarget.PASTE, SEPARATOR, ITextOperationTarget.SELECT_ALL);
    }

    /**
     * A context menu with Copy and Select All, and Ctrl+A.
     */
    public static void addBasicReadOnlySourceViewerActions(SourceViewer viewer) {
        addActions(viewer, ITextOperationTarget.COPY, SEPARATOR, ITextOperationTarget.SELECT_ALL);
    }

    private static void addActions(SourceViewer viewer, int... operations) {
        MenuManager manager = new MenuManager();
        manager.setRemoveAllWhenShown(true);
        manager.addMenuListener(menu -> {
            for (int operation : operations) {
                if (operation == SEPARATOR) {
                    menu.add(new Separator());
                    continue;
                }
                Action action = new Action(LABELS.get(operation)) {
                    @Override
                    public void run() {
                        doOperation(viewer, operation);
                    }
                };
                action.setEnabled(viewer.canDoOperation(operation));
                menu.add(action);
            }
        });
        StyledText text = viewer.getTextWidget();
        text.setMenu(manager.createContextMenu(text));
        text.addDisposeListener(e -> manager.dispose());
        text.addKeyListener(KeyListener.keyPressedAdapter(e -> {
            if ((e.stateMask & SWT.MODIFIER_MASK) == SWT.MOD1 && e.keyCode == 'a') {
                doOperation(viewer, ITextOperationTarget.SELECT_ALL);
            }
        }));
    }

    private static void doOperation(SourceViewer viewer, int operation) {
        if (viewer.canDoOperation(operation)) {
            viewer.doOperation(operation);
        }
    }

    private static SourceViewer makeColoured(Composite parent, boolean lineNumbers, int style, IRule... rules) {
        RuleBasedScanner scanner = new RuleBasedScanner();
        scanner.setRules(rules);
        SourceViewer viewer = makeSourceViewer(parent, lineNumbers, style, new SourceViewerConfiguration() {
            @Override
            public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
                PresentationReconciler reconciler = new PresentationReconciler();
                DefaultDamagerRepairer damagerRepairer = new DefaultDamagerRepairer(scanner);
                reconciler.setDamager(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
                reconciler.setRepairer(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
                return reconciler;
            }
        });
        viewer.setDocument(new Document());
        return viewer;
    }

    private static IToken token(int red, int green, int blue) {
        return new Token(new TextAttribute(new Color(red, green, blue)));
    }

    /**
     * A YAML key: a run of name characters followed by a colon and a blank or the line end.
     */
    private static IRule yamlKeyRule(IToken token) {
        return scanner -> {
            int read = 0;
            int c = scanner.read();
            while (c != ICharacterScanner.EOF && (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')) {
                read++;
                c = scanner.read();
            }
            if (read > 0 && c == ':') {
                int next = scanner.read();
                scanner.unread();
                if (next == ' ' || next == '\t' || next == '\n' || next == '\r' || next == ICharacterScanner.EOF) {
                    return token;
                }
            }
            for (int i = 0; i <= read; i++) {
                scanner.unread();
            }
            return Token.UNDEFINED;
        };
    }

    private static class LetterDetector implements IWordDetector {

        @Override
        public boolean isWordStart(char c) {
            return Character.isLetter(c);
        }

        @Override
        public boolean isWordPart(char c) {
            return Character.isLetter(c);
        }
    }
}
