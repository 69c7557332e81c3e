// Replaces the IDE's framework class io.toro.coder.help.HelpContextConstants (the IDE is not available).
package io.toro.coder.help;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class of help context id constants, each {@code pluginId + "." + lower_snake(fieldName)}. The constants
 * are written out in the class itself.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface HelpContextConstants {

    String pluginId();
}
