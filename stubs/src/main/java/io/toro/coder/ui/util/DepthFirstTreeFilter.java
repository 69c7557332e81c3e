// Replaces the IDE's framework class io.toro.coder.ui.util.DepthFirstTreeFilter (the IDE is not available).
package io.toro.coder.ui.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ui.dialogs.SearchPattern;

/**
 * A tree filter on a search pattern. With a blank pattern every element shows. Otherwise an element
 * shows when it matches, when one of its descendants matches (so the path to every match stays
 * visible) or when one of its ancestors matches (so a matching element shows its content).
 */
public abstract class DepthFirstTreeFilter extends ViewerFilter {

    private final SearchPattern searchPattern = new SearchPattern();
    private TreeViewer viewer;

    protected DepthFirstTreeFilter() {
        searchPattern.setPattern("");
    }

    /**
     * Whether the element itself matches the pattern.
     */
    protected abstract boolean filter(TreeViewer viewer, SearchPattern searchPattern, Object parentElement, Object element);

    /**
     * A null pattern counts as empty. Callers refresh the viewer afterwards.
     */
    public void setSearchPattern(String pattern) {
        searchPattern.setPattern(pattern == null ? "" : pattern);
    }

    /**
     * The path to the first matching element, in the viewer's sorted order, depth first; empty for a
     * blank pattern, no match, or before the filter ran on a viewer.
     */
    public Optional<TreePath> getFirstMatchPath() {
        if (viewer == null || isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(firstMatch(viewer.getInput(), TreePath.EMPTY));
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        this.viewer = (TreeViewer) viewer;
        if (isBlank()) {
            return true;
        }
        List<Object> ancestors = ancestors(parentElement);
        Object parent = viewer.getInput();
        for (Object ancestor : ancestors) {
            if (filter(this.viewer, searchPattern, parent, ancestor)) {
                return true;
            }
            parent = ancestor;
        }
        return matchesDeep(parent, element);
    }

    private boolean isBlank() {
        return searchPattern.getPattern() == null || searchPattern.getPattern().trim().isEmpty();
    }

    private boolean matchesDeep(Object parent, Object element) {
        if (filter(viewer, searchPattern, parent, element)) {
            return true;
        }
        for (Object child : children(element)) {
            if (matchesDeep(element, child)) {
                return true;
            }
        }
        return false;
    }

    private TreePath firstMatch(Object parent, TreePath parentPath) {
        Object[] children = children(parent);
        ViewerComparator comparator = viewer.getComparator();
        if (comparator != null) {
            comparator.sort(viewer, children);
        }
        for (Object child : children) {
            TreePath path = parentPath.createChildPath(child);
            if (filter(viewer, searchPattern, parent, child)) {
                return path;
            }
            TreePath match = firstMatch(child, path);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * The ancestors of the children of parentElement, from the top level down: the segments of a
     * tree path, or the parent chain of a plain element; none for the viewer input.
     */
    private List<Object> ancestors(Object parentElement) {
        List<Object> ancestors = new ArrayList<>();
        if (parentElement instanceof TreePath) {
            TreePath path = (TreePath) parentElement;
            for (int i = 0; i < path.getSegmentCount(); i++) {
                ancestors.add(path.getSegment(i));
            }
        } else if (viewer.getContentProvider() instanceof ITreeContentProvider) {
            ITreeContentProvider provider = (ITreeContentProvider) viewer.getContentProvider();
            for (Object e = parentElement; e != null && e != viewer.getInput(); e = provider.getParent(e)) {
                ancestors.add(0, e);
            }
        }
        return ancestors;
    }

    private Object[] children(Object element) {
        IContentProvider provider = viewer.getContentProvider();
        if (!(provider instanceof ITreeContentProvider) || element == null) {
            return new Object[0];
        }
        ITreeContentProvider treeProvider = (ITreeContentProvider) provider;
        Object[] children = element == viewer.getInput() ? treeProvider.getElements(element)
                : treeProvider.hasChildren(element) ? treeProvider.getChildren(element) : new Object[0];
        return children == null ? new Object[0] : Arrays.copyOf(children, children.length);
    }
}
