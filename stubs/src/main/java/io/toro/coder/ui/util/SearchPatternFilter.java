// Replaces the IDE's framework class io.toro.coder.ui.util.SearchPatternFilter (the IDE is not available).
package io.toro.coder.ui.util;

import java.util.function.BiFunction;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ui.dialogs.SearchPattern;

/**
 * A viewer filter that hands the current {@link SearchPattern} to its predicate. The pattern starts
 * empty; callers refresh the viewer after {@link #setSearchPattern(String)}.
 */
public abstract class SearchPatternFilter extends ViewerFilter {

    private final SearchPattern searchPattern = new SearchPattern();

    public SearchPatternFilter() {
        searchPattern.setPattern("");
    }

    /**
     * A filter that applies the predicate to elements of the type and keeps every other element.
     */
    public static <T> SearchPatternFilter filter(Class<T> type, BiFunction<SearchPattern, T, Boolean> predicate) {
        return new SearchPatternFilter() {
            @Override
            public boolean select(Viewer viewer, SearchPattern pattern, Object parentElement, Object element) {
                return !type.isInstance(element) || Boolean.TRUE.equals(predicate.apply(pattern, type.cast(element)));
            }
        };
    }

    public abstract boolean select(Viewer viewer, SearchPattern pattern, Object parentElement, Object element);

    /**
     * A null pattern counts as empty.
     */
    public void setSearchPattern(String pattern) {
        searchPattern.setPattern(pattern == null ? "" : pattern);
    }

    @Override
    public final boolean select(Viewer viewer, Object parentElement, Object element) {
        return select(viewer, searchPattern, parentElement, element);
    }
}
