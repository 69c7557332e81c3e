/*
 * Builds the hover content for the request tree as rendered Markdown. A group shows its
 * description; a request shows its method and URL on the first line, then a blank line, then its
 * description. hasToolTip accepts every target, so any other element gets an empty tooltip.
 */
package io.toro.coder.httpclient.ui.request.group;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.ui.contentassist.InfoUtil;
import io.toro.coder.ui.control.tooltip.ToolTipViewer;
import io.toro.coder.ui.markdown.MarkdownViewer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RequestToolTipViewer implements ToolTipViewer {

    @Override
    public Composite createToolTipContentArea(Object target, Composite parent) {

        Composite area = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().margins(0, 0).applyTo(area);

        MarkdownViewer markdownViewer = new MarkdownViewer(area, MarkdownViewer.Layout.PREVIEW_ONLY, true, SWT.NONE);
        // The container takes the viewer's background so its margins blend with the rendered text.
        area.setBackground(markdownViewer.getBackground());

        StringBuilder builder = new StringBuilder();
        if (target instanceof RequestGroup) {
            builder.append(StringUtils.defaultString(((RequestGroup) target).getDescription()));
        } else if (target instanceof HttpRequest) {
            HttpRequest request = (HttpRequest) target;
            // The trailing blank line makes the description start a new Markdown paragraph below
            // the method and URL line.
            builder.append(request.getHttpMethod().toString()).append(' ').append(StringUtils.defaultString(request.getUrl())).append("\n\n");
            builder.append(StringUtils.defaultString(request.getDescription()));
        }

        String toolTip = builder.toString();
        // Width is fixed at 400 pixels and height is estimated from the text, so the hint can only
        // be computed once the whole string is built.
        GridDataFactory.fillDefaults().grab(true, true).hint(400, InfoUtil.estimateHeight(toolTip)).applyTo(markdownViewer);

        markdownViewer.setMarkdown(toolTip);

        return area;
    }

    @Override
    public boolean hasToolTip(Object target) {
        return true;
    }

}
