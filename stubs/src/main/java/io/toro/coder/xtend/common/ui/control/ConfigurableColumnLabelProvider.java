// Replaces the IDE's framework class io.toro.coder.xtend.common.ui.control.ConfigurableColumnLabelProvider (the IDE is not available).
package io.toro.coder.xtend.common.ui.control;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.xtext.xbase.lib.Functions.Function1;

/**
 * A column label provider configured with functions of the elements of type {@code T}; other elements get the
 * default labels.
 */
public class ConfigurableColumnLabelProvider<T> extends ColumnLabelProvider implements IStyledLabelProvider {

    private final Class<T> type;
    private Function1<? super T, ? extends StyledString> styledText;

    public ConfigurableColumnLabelProvider(Class<T> type) {
        this.type = type;
    }

    public void setStyledText(Function1<? super T, ? extends StyledString> styledText) {
        this.styledText = styledText;
    }

    @Override
    public StyledString getStyledText(Object element) {
        if (styledText != null && type.isInstance(element)) {
            return styledText.apply(type.cast(element));
        }
        return new StyledString(getText(element));
    }

    @Override
    public String getText(Object element) {
        return styledText != null && type.isInstance(element) ? getStyledText(element).getString()
                : super.getText(element);
    }
}
