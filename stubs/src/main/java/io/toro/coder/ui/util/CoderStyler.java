// Replaces the IDE's framework class io.toro.coder.ui.util.CoderStyler (the IDE is not available).
package io.toro.coder.ui.util;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.TextStyle;

/**
 * Stylers for {@link StyledString} labels.
 */
public final class CoderStyler {

    private CoderStyler() {
    }

    public static StyledString.Styler getGrayStyler() {
        return StyledString.QUALIFIER_STYLER;
    }

    public static StyledString.Styler getBoldStyler() {
        return new StyledString.Styler() {
            @Override
            public void applyStyles(TextStyle textStyle) {
                textStyle.font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
            }
        };
    }

    public static StyledString.Styler getColorStyler(Color foreground) {
        return new StyledString.Styler() {
            @Override
            public void applyStyles(TextStyle textStyle) {
                textStyle.foreground = foreground;
            }
        };
    }

    /**
     * Applies the stylers in order, so a later one wins where two set the same attribute.
     */
    public static StyledString.Styler makeCompositeStyler(StyledString.Styler... stylers) {
        return new StyledString.Styler() {
            @Override
            public void applyStyles(TextStyle textStyle) {
                for (StyledString.Styler styler : stylers) {
                    styler.applyStyles(textStyle);
                }
            }
        };
    }
}
