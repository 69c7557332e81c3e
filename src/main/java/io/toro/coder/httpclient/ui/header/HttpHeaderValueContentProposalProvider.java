package io.toro.coder.httpclient.ui.header;

import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.ui.control.fieldassist.InsertedContentProposal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * A {@link IContentProposalProvider} for HTTP header values.
 */
public class HttpHeaderValueContentProposalProvider implements IContentProposalProvider {

	private final ISelectionProvider selectionProvider;
	private final HttpHeaderRegistry httpHeaderRegistry;

	/**
	 * Creates a new instance.
	 *
	 * @param httpHeaderRegistry {@link HttpHeaderRegistry} instance for retrieving header information.
	 * @param selectionProvider  {@link ISelectionProvider} instance for retrieving the header name.
	 */
	public HttpHeaderValueContentProposalProvider(
			HttpHeaderRegistry httpHeaderRegistry, ISelectionProvider selectionProvider) {
		this.httpHeaderRegistry = Objects.requireNonNull(httpHeaderRegistry, "null httpHeaderRegistry");
		this.selectionProvider = Objects.requireNonNull(selectionProvider, "null selectionProvider");
	}

	@Override
	public IContentProposal[] getProposals(String contents, int position) {
		List<IContentProposal> proposals = new ArrayList<>();

		// Retrieve the HTTP header name from the current selection.
		ISelection selection = selectionProvider.getSelection();

		// Proposals are only offered when the first selected element is a NameValuePair whose name
		// is a known header; otherwise the result is empty.
		if (selection instanceof IStructuredSelection &&
				((IStructuredSelection) selection).getFirstElement() instanceof NameValuePair) {

			NameValuePair nameValuePair = (NameValuePair) ((IStructuredSelection) selection).getFirstElement();
			Optional<HttpHeader> header = httpHeaderRegistry.getHeader(nameValuePair.getName());

			if (header.isPresent()) {

				// Find the last ',' to isolate the current text being modified.
				String text = contents.substring(0, position);
				// When no comma comes before the caret, the token starts at 0 and is the whole
				// text before the caret.
				int insertIndex = 0;
				char c = 0;

				// Scanning backwards from the caret isolates the comma-separated value being
				// typed; for "gzip, def" with the caret at the end, the text becomes "def" and
				// insertIndex is 6, once the blanks after the comma are skipped.
				for (int i = text.length() - 1; i >= 0; --i) {
					c = text.charAt(i);
					if (c == ',') {
						text = text.substring(i + 1, position);
						insertIndex = i + 1;
						break;
					}
				}
				while (text.startsWith(" ")) {
					text = text.substring(1);
					insertIndex++;
				}

				// The value being typed ends at the next ',' after the caret, or at the end of the
				// contents, so the values after it are kept.
				int replaceIndex = contents.indexOf(',', position);
				if (replaceIndex == -1) {
					replaceIndex = contents.length();
				}

				// Filter the proposals based on the current editing data.
				String searchStr = text.toLowerCase();
				for (Map.Entry<String, String> entry : header.get().getValues().entrySet()) {
					String value = entry.getKey();
					// An empty token lists every known value for the header.
					if (searchStr.isEmpty() || value.toLowerCase().contains(searchStr)) {
						proposals.add(new HttpHeaderValueContentProposal(value, value,
								entry.getValue(), value.length(), replaceIndex, insertIndex));
					}
				}
			}
		}

		return proposals.toArray(new IContentProposal[0]);
	}

	/**
	 * A content proposal for when the content is inserted into an existing context.
	 */
	private class HttpHeaderValueContentProposal extends ContentProposal implements InsertedContentProposal {

		private final int insertPosition;
		private final int replacePosition;

		/**
		 * Creates a new instance.
		 *
		 * @param content         The value to insert into the proposal.
		 * @param label           The label of the content.
		 * @param description     The description of the content.
		 * @param cursorPosition  The position in the content to put the cursor after inserting the content.
		 * @param replacePosition The position where the new content terminates and goes through in the original
		 *                        content. The content is completely replaced up to this position.
		 * @param insertPosition  The position in the original content to start inserting text of the proposal.
		 */
		public HttpHeaderValueContentProposal(
				String content, String label, String description, int cursorPosition, int replacePosition,
				int insertPosition) {
			super(content, label, description, cursorPosition);
			this.replacePosition = replacePosition;
			this.insertPosition = insertPosition;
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
