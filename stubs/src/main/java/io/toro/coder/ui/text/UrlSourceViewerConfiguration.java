// Replaces the IDE's framework class io.toro.coder.ui.text.UrlSourceViewerConfiguration (the IDE is not available).
package io.toro.coder.ui.text;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * Configuration of a one-line URL viewer: {@code {pathParameter}} and {@code [[variable]]} tokens
 * are coloured, and typing '{' (or Ctrl+Space after it) proposes path parameter names from the
 * path parameter proposal provider.
 */
public class UrlSourceViewerConfiguration extends SourceViewerConfiguration {

    private BiConsumer<String, Map<String, String>> pathParameterProposalProvider;

    /**
     * The provider gets the name typed after '{' and puts the proposed names, each with a
     * description or null, into the map.
     */
    public void setPathParameterProposalProvider(BiConsumer<String, Map<String, String>> provider) {
        this.pathParameterProposalProvider = provider;
    }

    @Override
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
        RuleBasedScanner scanner = new RuleBasedScanner();
        scanner.setRules(new IRule[] {
                new SingleLineRule("[[", "]]", new Token(new TextAttribute(new Color(127, 0, 85), null, SWT.BOLD))),
                new SingleLineRule("{", "}", new Token(new TextAttribute(new Color(42, 0, 255), null, SWT.BOLD))) });
        PresentationReconciler reconciler = new PresentationReconciler();
        DefaultDamagerRepairer damagerRepairer = new DefaultDamagerRepairer(scanner);
        reconciler.setDamager(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
        reconciler.setRepairer(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
        return reconciler;
    }

    @Override
    public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
        ContentAssistant assistant = new ContentAssistant();
        assistant.setContentAssistProcessor(new PathParameterProcessor(), IDocument.DEFAULT_CONTENT_TYPE);
        assistant.enableAutoActivation(true);
        assistant.setAutoActivationDelay(200);
        if (sourceViewer instanceof ITextViewerExtension) {
            ((ITextViewerExtension) sourceViewer).appendVerifyKeyListener(e -> {
                if ((e.stateMask & SWT.MODIFIER_MASK) == SWT.CTRL && e.character == ' ') {
                    e.doit = false;
                    sourceViewer.getTextOperationTarget().doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
                }
            });
        }
        return assistant;
    }

    /**
     * Proposes "{name}" for the unclosed '{' before the caret, replacing what was typed after it
     * (and a '}' right after the caret).
     */
    private class PathParameterProcessor implements IContentAssistProcessor {

        @Override
        public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
            String text = viewer.getDocument().get();
            int open = text.lastIndexOf('{', offset - 1);
            if (pathParameterProposalProvider == null || open < 0 || text.substring(open + 1, offset).matches(".*[}/?#].*")) {
                return new ICompletionProposal[0];
            }
            Map<String, String> names = new LinkedHashMap<>();
            pathParameterProposalProvider.accept(text.substring(open + 1, offset), names);
            int end = offset < text.length() && text.charAt(offset) == '}' ? offset + 1 : offset;
            return names.entrySet().stream().filter(e -> e.getKey() != null && !e.getKey().isBlank())
                    .map(e -> new CompletionProposal("{" + e.getKey() + "}", open, end - open, e.getKey().length() + 2,
                            null, e.getKey(), null, e.getValue()))
                    .toArray(ICompletionProposal[]::new);
        }

        @Override
        public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
            return new IContextInformation[0];
        }

        @Override
        public char[] getCompletionProposalAutoActivationCharacters() {
            return new char[] { '{' };
        }

        @Override
        public char[] getContextInformationAutoActivationCharacters() {
            return new char[0];
        }

        @Override
        public String getErrorMessage() {
            return null;
        }

        @Override
        public IContextInformationValidator getContextInformationValidator() {
            return null;
        }
    }
}
