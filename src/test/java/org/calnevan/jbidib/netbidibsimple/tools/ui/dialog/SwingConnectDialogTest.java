/*
 * Tests SwingConnectDialog built with a null owner, false, 30 and an address. The address shows in
 * a read-only field. Connect gives OK_OPTION, while Cancel, Escape and closing the window each
 * give NO_OPTION. Every path must leave the dialog hidden.
 */
package org.calnevan.jbidib.netbidibsimple.tools.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SwingConnectDialogTest {

    /**
     * Returns the first match depth-first. When text is not null the component is cast to JButton,
     * so pass text only when looking for a JButton.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)
                && (text == null || text.equals(((JButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Shows the dialog, does the action on the event thread and returns the result. */
    private static int resultAfter(Consumer<SwingConnectDialog> action) throws Exception {
        AtomicReference<SwingConnectDialog> dialog = new AtomicReference<>();
        // Builds, shows and acts on the dialog within one event-thread task.
        SwingUtilities.invokeAndWait(() -> {
            dialog.set(new SwingConnectDialog(null, false, 30, "192.0.2.7"));
            dialog.get().setVisible(true);
            action.accept(dialog.get());
        });
        // An empty task that lets any events the action queued run before visibility is checked.
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(dialog.get().isVisible());
        return dialog.get().getResult();
    }

    @Test
    void showsTheAddressReadOnlyAndConnectGivesOk() throws Exception {
        assertEquals(JOptionPane.OK_OPTION, resultAfter(dialog -> {
            JTextField address = find(dialog, JTextField.class, null);
            assertEquals("192.0.2.7", address.getText());
            assertFalse(address.isEditable());
            find(dialog, JButton.class, "Connect").doClick();
        }));
    }

    @Test
    void cancelEscapeAndClosingGiveNo() throws Exception {
        assertEquals(JOptionPane.NO_OPTION, resultAfter(dialog -> find(dialog, JButton.class, "Cancel").doClick()));
        assertEquals(JOptionPane.NO_OPTION, resultAfter(dialog -> {
            JTextField address = find(dialog, JTextField.class, null);
            // Escape is dispatched at the address field, as if the key were pressed while that
            // field had focus.
            address.dispatchEvent(new KeyEvent(address, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
        }));
        assertEquals(JOptionPane.NO_OPTION,
            resultAfter(dialog -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING))));
    }
}
