// Replaces the IDE's framework class io.toro.coder.ui.CoderUIPlugin (the IDE is not available).
package io.toro.coder.ui;

import java.util.Map;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * Shared images and colours by key. Every image is a blank 16x16 placeholder (a grey frame) made
 * in code; images are owned by the JFace registries and never disposed by callers.
 */
public final class CoderUIPlugin {

    private static final String PREFIX = "io.toro.coder.ui.";
    private static final int SIZE = 16;
    private static final Map<String, RGB> COLORS = Map.of(
            "COLOR_TORO_LIGHT_GREEN", new RGB(76, 175, 80),
            "COLOR_TORO_LIGHT_MUSTARD", new RGB(214, 162, 26),
            "COLOR_TORO_CYAN", new RGB(0, 151, 167),
            "COLOR_TORO_LIGHT_RED", new RGB(229, 83, 77),
            "CODER_COLOR_TAB_CONTENT_BG", new RGB(255, 255, 255));

    private CoderUIPlugin() {
    }

    /**
     * Works without a display: the image data is made when an image is created from it.
     */
    public static ImageDescriptor getImageDescriptor(String key) {
        return ImageDescriptor.createFromImageDataProvider(zoom -> placeholder(SIZE * zoom / 100));
    }

    public static Image getImage(String key) {
        ImageRegistry registry = JFaceResources.getImageRegistry();
        String id = PREFIX + key;
        if (registry.getDescriptor(id) == null) {
            registry.put(id, getImageDescriptor(key));
        }
        return registry.get(id);
    }

    public static Image getDisabledImage(String key) {
        ImageRegistry registry = JFaceResources.getImageRegistry();
        String id = PREFIX + key + "#disabled";
        if (registry.getDescriptor(id) == null) {
            registry.put(id, ImageDescriptor.createWithFlags(getImageDescriptor(key), SWT.IMAGE_DISABLE));
        }
        return registry.get(id);
    }

    /**
     * Throws IllegalArgumentException for a key that names no colour.
     */
    public static Color getColor(String key) {
        RGB rgb = COLORS.get(key);
        if (rgb == null) {
            throw new IllegalArgumentException("Unknown colour key: " + key);
        }
        ColorRegistry registry = JFaceResources.getColorRegistry();
        if (!registry.hasValueFor(PREFIX + key)) {
            registry.put(PREFIX + key, rgb);
        }
        return registry.get(PREFIX + key);
    }

    private static ImageData placeholder(int size) {
        ImageData data = new ImageData(size, size, 1, new PaletteData(new RGB(255, 255, 255), new RGB(160, 160, 160)));
        data.transparentPixel = 0;
        for (int i = 0; i < size; i++) {
            data.setPixel(i, 0, 1);
            data.setPixel(i, size - 1, 1);
            data.setPixel(0, i, 1);
            data.setPixel(size - 1, i, 1);
        }
        return data;
    }
}
