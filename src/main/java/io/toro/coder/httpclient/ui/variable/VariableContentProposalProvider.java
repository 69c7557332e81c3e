/*
 * Offers variable-name completions for an SWT text field, wrapping each chosen name in double
 * square brackets. The static support method attaches the provider to a field: Ctrl+Space or
 * typing '[' opens the popup. The listener, not the adapter, edits the text. For each request,
 * getProposals finds the typed fragment around the cursor and works out the range to replace. It
 * adds only the brackets that are not already there, then keeps the variables whose names contain
 * the fragment. Each VariableProposal carries its insert and replace offsets for the listener.
 */
package io.toro.coder.httpclient.ui.variable;

import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.ui.control.fieldassist.InsertedContentProposal;
import io.toro.coder.ui.control.fieldassist.InsertingContentProposalListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

public class VariableContentProposalProvider implements IContentProposalProvider {

    private final VariableManager varMngr;

    public VariableContentProposalProvider(VariableManager varMngr) {
        // A null manager fails fast here rather than on the first proposal request.
        this.varMngr = Objects.requireNonNull(varMngr, "null varMngr");
    }

    public static ContentProposalAdapter support(Text text, VariableManager varMngr) {
        ContentProposalAdapter proposalAdapter = new ContentProposalAdapter(text, new TextContentAdapter(),
                new VariableContentProposalProvider(varMngr), KeyStroke.getInstance(SWT.CTRL, ' '), new char[] { '['});
        // PROPOSAL_IGNORE keeps the adapter from changing the text itself, so the listener added
        // next does all the inserting.
        proposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_IGNORE);
        proposalAdapter.addContentProposalListener(new InsertingContentProposalListener(proposalAdapter.getControlContentAdapter(), text));
        return proposalAdapter;
    }

    @Override
    public IContentProposal[] getProposals(String contents, int position) {
        List<IContentProposal> proposals = new ArrayList<>();
        // Walks back from the cursor to the nearest space or '['; the characters after it become
        // the search fragment and insertIndex marks where the replacement starts. With neither
        // found, the fragment is the whole text before the cursor and insertIndex stays 0.
        String text = contents.substring(0, position);
        int insertIndex = 0;
        char c = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            c = text.charAt(i);
            if (c == ' ' || c == '[') {
                text = text.substring(i + 1, position);
                insertIndex = i + 1;
                break;
            }
        }

        // The first ']' or space after the cursor decides where the replaced range ends.
        int replaceIndex = contents.indexOf(']', position);
        // The space is used only when no ']' follows the cursor at all, and the end of the text is
        // used when neither exists.
        if (replaceIndex == -1) {
            replaceIndex = contents.indexOf(' ', position);
        }
        if (replaceIndex == -1)
            replaceIndex = contents.length();

        String prefix = "";
        String suffix = "";
        // Adds only the opening brackets still missing before insertIndex. Example: "[cur" with
        // the cursor at 4 gives insertIndex 1, and charAt(0) is '[' so no bracket comes from the
        // first check. Index -1 does not exist, so one '[' is added, giving "[[".
        if (insertIndex == 0) {
            prefix = "[[";
        } else {
            if (insertIndex - 1 >= 0 && contents.charAt(insertIndex - 1) != '[')
                prefix = "[";
            if (insertIndex - 2 < 0 || contents.charAt(insertIndex - 2) != '[')
                prefix += "[";
        }

        // Mirrors the prefix logic for closing brackets. Example: "[[cur]]" with the cursor at 5
        // gives replaceIndex 5, which holds ']' with another ']' after it, so the suffix stays
        // empty.
        if (replaceIndex == contents.length()) {
            suffix = "]]";
        } else {
            if (contents.charAt(replaceIndex) != ']')
                suffix = "]";
            if (replaceIndex + 1 >= contents.length() || contents.charAt(replaceIndex + 1) != ']')
                suffix += "]";
        }

        // The match is a case-insensitive substring test, so an empty fragment lists every
        // variable.
        String searchStr = text.toLowerCase();
        for (Map.Entry<String, String> entry: varMngr.getVariables().entrySet()) {
            String varName = entry.getKey();
            if (!varName.toLowerCase().contains(searchStr))
                continue;

            String varDesc = entry.getValue();
            String content = prefix + varName + suffix;
            // Passing content.length() as the cursor position puts the caret just after the
            // inserted closing brackets.
            VariableProposal proposal = new VariableProposal(content, varName, varDesc, content.length(), insertIndex, replaceIndex);
            proposals.add(proposal);
        }
        return proposals.toArray(IContentProposal[]::new);
    }

    /**
     * Exposes the computed insertIndex and replaceIndex through InsertedContentProposal so the
     * inserting listener knows which span of text to replace.
     */
    private static class VariableProposal extends ContentProposal implements InsertedContentProposal {
        private final int insertPosition;
        private final int replacePosition;

        public VariableProposal(String content, String label, String description, int cursorPosition, int insertPosition, int replacePosition) {
            super(content, label, description, cursorPosition);
            this.insertPosition = insertPosition;
            this.replacePosition = replacePosition;
        }

        @Override
        public int getInsertPosition() {
            return insertPosition;
        }

        @Override
        public int getReplacePosition() {
            return replacePosition;
        }
    }
}
