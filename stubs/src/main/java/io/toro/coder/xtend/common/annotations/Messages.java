// Replaces the IDE's framework class io.toro.coder.xtend.common.annotations.Messages (the IDE is not available).
package io.toro.coder.xtend.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class of accessors for the resource bundle of the same name, one per key. The accessors are written out
 * in the class itself.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface Messages {
}
