/*
 * A JDialog base class in which pressing Escape hides the dialog, through a key binding on the
 * root pane.
 */
package org.calnevan.jbidib.netbidibsimple.tools.ui.dialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * A dialog that the Escape key hides; the result of a subclass stays as it was.
 */
public class EscapeDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    public EscapeDialog(final Frame owner, final String title, boolean modal) {
        super(owner, title, modal);

        // WHEN_IN_FOCUSED_WINDOW makes the binding fire whichever child of the window has focus,
        // so a focused text field does not swallow Escape.
        getRootPane()
            .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        getRootPane().getActionMap().put("escape", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent e) {
                // This only hides the dialog and does not dispose it, so it can be shown again; a
                // modal setVisible(true) call that is waiting returns.
                setVisible(false);
            }
        });
    }
}
