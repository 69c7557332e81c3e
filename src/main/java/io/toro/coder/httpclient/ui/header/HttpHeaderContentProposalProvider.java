package io.toro.coder.httpclient.ui.header;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

/**
 * A {@link IContentProposalProvider} for HTTP header names and descriptions.
 */
public class HttpHeaderContentProposalProvider implements IContentProposalProvider {

	private final HttpHeaderRegistry httpHeaderRegistry;
	private boolean excludeResponseOnly;

	/**
	 * Creates a new instance.
	 *
	 * @param httpHeaderRegistry {@link HttpHeaderRegistry} instance for retrieving header information.
	 * @param excludeResponseOnly {@code true} to leave out response only headers, else {@code false}.
	 */
	public HttpHeaderContentProposalProvider(HttpHeaderRegistry httpHeaderRegistry, boolean excludeResponseOnly) {
		this.httpHeaderRegistry = Objects.requireNonNull(httpHeaderRegistry, "null httpHeaderRegistry");
		this.excludeResponseOnly = excludeResponseOnly;
	}

	@Override
	public IContentProposal[] getProposals(String contents, int position) {
		List<IContentProposal> proposals = new ArrayList<>();
		// The match is case-insensitive, and it checks for a substring anywhere in the name, not
		// only at the start, so "type" matches "Content-Type".
		String searchStr = contents.toLowerCase();

		for (HttpHeader header : httpHeaderRegistry.getHeaders()) {
			// Response-only headers are skipped when this provider offers request headers.
			if (excludeResponseOnly && header.isResponseOnly()) {
				continue;
			}

			if (header.getName().toLowerCase().contains(searchStr)) {
				proposals.add(new ContentProposal(
						header.getName(), header.getName(), header.getDescription(), header.getName().length()));
			}
		}

		return proposals.toArray(new IContentProposal[0]);
	}
}
