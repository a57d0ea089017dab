/*
 * Loads an image icon from a classpath resource found relative to a given class.
 */
package org.calnevan.jbidib.netbidibsimple.tools.ui.tray;

import javax.swing.ImageIcon;

public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * @return the icon of the resource at path, looked up from the given class
     */
    public static ImageIcon createImageIcon(final Class<?> clazz, final String path) {
        // A path that starts with a slash resolves from the classpath root, as the
        // "/icons/logo.png" path used by Tray does.
        return new ImageIcon(clazz.getResource(path));
    }
}
