// Replaces the IDE's framework class io.toro.coder.ui.control.fieldassist.CompositeContentProposalProvider (the IDE is not available).
package io.toro.coder.ui.control.fieldassist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

/**
 * The proposals of all its providers, in the order the providers were added.
 */
public class CompositeContentProposalProvider implements IContentProposalProvider {

    private final List<IContentProposalProvider> providers = new CopyOnWriteArrayList<>();

    public void addProvider(IContentProposalProvider provider) {
        providers.add(provider);
    }

    public void removeProvider(IContentProposalProvider provider) {
        providers.remove(provider);
    }

    @Override
    public IContentProposal[] getProposals(String contents, int position) {
        List<IContentProposal> proposals = new ArrayList<>();
        for (IContentProposalProvider provider : providers) {
            IContentProposal[] provided = provider.getProposals(contents, position);
            if (provided != null) {
                proposals.addAll(Arrays.asList(provided));
            }
        }
        return proposals.toArray(new IContentProposal[0]);
    }
}
