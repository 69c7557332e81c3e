// Replaces the IDE's framework class io.toro.coder.ui.util.ActionUtil (the IDE is not available).
package io.toro.coder.ui.util;

import java.util.function.Consumer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Builds JFace actions from a runnable.
 */
public final class ActionUtil {

    private ActionUtil() {
    }

    public static ActionBuilder newAction(String text) {
        ActionBuilder builder = new ActionBuilder();
        builder.setText(text);
        return builder;
    }

    /**
     * Collects the text, accelerator, image and run code of an action.
     */
    public static class ActionBuilder {

        private String text;
        private int accelerator;
        private ImageDescriptor image;
        private Runnable run;

        /**
         * Builds the action that the configurer describes.
         */
        public static Action build(Consumer<ActionBuilder> configurer) {
            ActionBuilder builder = new ActionBuilder();
            configurer.accept(builder);
            return builder.build();
        }

        public ActionBuilder onRun(Runnable run) {
            this.run = run;
            return this;
        }

        public ActionBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public ActionBuilder setAccelerator(int accelerator) {
            this.accelerator = accelerator;
            return this;
        }

        public ActionBuilder setImage(ImageDescriptor image) {
            this.image = image;
            return this;
        }

        /**
         * A new action on each call; running it runs the code given to onRun, if any.
         */
        public Action build() {
            Runnable code = run;
            Action action = new Action(text) {
                @Override
                public void run() {
                    if (code != null) {
                        code.run();
                    }
                }
            };
            if (accelerator != 0) {
                action.setAccelerator(accelerator);
            }
            action.setImageDescriptor(image);
            return action;
        }
    }
}
