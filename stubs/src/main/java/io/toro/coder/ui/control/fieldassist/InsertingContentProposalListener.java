// Replaces the IDE's framework class io.toro.coder.ui.control.fieldassist.InsertingContentProposalListener (the IDE is not available).
package io.toro.coder.ui.control.fieldassist;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.swt.widgets.Text;

/**
 * Inserts accepted proposals into the text, for adapters that leave insertion to their listeners
 * (PROPOSAL_IGNORE). An {@link InsertedContentProposal} replaces the text from its insert position
 * up to its replace position (never less than the caret, so typed text is not kept twice); any
 * other proposal replaces the whole text.
 */
public class InsertingContentProposalListener implements IContentProposalListener {

    private final IControlContentAdapter adapter;
    private final Text text;

    public InsertingContentProposalListener(IControlContentAdapter adapter, Text text) {
        this.adapter = adapter;
        this.text = text;
    }

    @Override
    public void proposalAccepted(IContentProposal proposal) {
        String contents = adapter.getControlContents(text);
        String content = proposal.getContent();
        int insert = 0;
        int replace = contents.length();
        if (proposal instanceof InsertedContentProposal) {
            InsertedContentProposal inserted = (InsertedContentProposal) proposal;
            insert = clamp(inserted.getInsertPosition(), 0, contents.length());
            int caret = clamp(adapter.getCursorPosition(text), insert, contents.length());
            replace = clamp(inserted.getReplacePosition(), caret, contents.length());
        }
        String newContents = contents.substring(0, insert) + content + contents.substring(replace);
        adapter.setControlContents(text, newContents, insert + clamp(proposal.getCursorPosition(), 0, content.length()));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
