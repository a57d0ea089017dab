/*
 * Shows a pairing-preferences dialog with one action, which clears a pairing store through a
 * Callable supplied by the caller, and a Close/Cancel button bar. The constructor lays the
 * controls out in a JGoodies form, packs the window and then raises its minimum size above the
 * packed size. Close records OK_OPTION in result and Cancel leaves the initial CANCEL_OPTION. Both
 * then go through doClose, which hides the dialog on the Swing event thread, and the caller reads
 * the choice afterwards through getResult.
 */
package org.calnevan.jbidib.netbidibsimple.tools.ui.dialog;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.factories.Paddings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PairingPreferencesDialog extends EscapeDialog {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(PairingPreferencesDialog.class);

    /**
     * Label column at preferred width, a 10dlu gap column, then a component column at least 50dlu
     * wide that takes any extra width.
     */
    private static final String ENCODED_DIALOG_COLUMN_SPECS = "pref, 10dlu, fill:50dlu:grow";

    /**
     * Row 1 holds the pairing store label and button, row 3 the button bar, with a 3dlu gap row
     * between them.
     */
    private static final String ENCODED_DIALOG_ROW_SPECS = "p, 3dlu, p";

    /**
     * Only fireClose changes this, so any other way of closing the dialog leaves the caller with
     * CANCEL_OPTION.
     */
    private int result = JOptionPane.CANCEL_OPTION;

    public PairingPreferencesDialog(
        final Component parent, boolean modal, final Callable<Void> clearPairingStoreFunction) {
        // getFrameForComponent walks up from parent to its Frame, or uses the JOptionPane root
        // frame when parent is null.
        super(
            JOptionPane.getFrameForComponent(parent),
            "netCalneVan Pairing Preferences",
            modal);

        getContentPane().setLayout(new BorderLayout());

        FormBuilder builder =
            FormBuilder
                .create()
                .columns(ENCODED_DIALOG_COLUMN_SPECS)
                .rows(ENCODED_DIALOG_ROW_SPECS);
        builder.border(Paddings.DIALOG);

        JButton clearPairingStore = new JButton("Clear");
        // The callable runs synchronously on the event thread. It neither closes the dialog nor
        // changes result, and any exception it throws is logged and swallowed, so the dialog stays
        // open either way.
        clearPairingStore.addActionListener(e -> {
            try {
                clearPairingStoreFunction.call();
            }
            catch (Exception ex) {
                LOGGER.warn("Clear the paiaringStore failed.", ex);
            }
        });

        builder.add("Pairing store").xy(1, 1);
        // Column 3 is the growing column, so the Clear button fills the width left after the label
        // and the gap.
        builder.add(clearPairingStore).xy(3, 1);

        // create the close button
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                fireClose();
            }
        });

        // create the cancel button
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                fireCancel();
            }
        });

        // The leading glue pushes Close and Cancel to the right edge of the bar.
        JPanel buttons = new ButtonBarBuilder().addGlue().addButton(close, cancel).build();
        // xyw spans all three columns so the bar runs the full width of row 3.
        builder.add(buttons).xyw(1, 3, 3);

        getContentPane().add(builder.build());

        // The packed size is read below, so pack must run before the minimum size is computed.
        pack();
        setLocationRelativeTo(parent);

        // resize the dialog
        Dimension size = this.getSize();
        // Packed size plus 100 by 50, so a packed 250x90 dialog gets a 350x140 minimum, and the
        // window grows to that because it is larger than its current size.
        setMinimumSize(new Dimension(size.width + 100, size.height + 50));
    }

    /**
     * {@inheritDoc}
     *
     * @see java.awt.Window#setVisible(boolean)
     * @param visible
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }

    /**
     * Accept the changed pairing preferences.
     */
    private void fireClose() {
        LOGGER.info("Accept the changed preferences.");
        // Set before closing so a caller returning from a modal setVisible(true) already sees
        // OK_OPTION.
        this.result = JOptionPane.OK_OPTION;
        doClose();
    }

    /**
     * Cancel the changed pairing preferences.
     */
    private void fireCancel() {
        LOGGER.info("Cancel the changed preferences.");
        doClose();
    }

    /**
     * Close the dialog in the awt thread.
     */
    private void doClose() {
        LOGGER.info("Close the dialog.");
        // Swing components must be changed on the event thread; from any other thread the hide is
        // queued, so the dialog may still be visible when this method returns.
        if (SwingUtilities.isEventDispatchThread()) {
            setVisible(false);
        }
        else {
            SwingUtilities.invokeLater(() -> setVisible(false));
        }
    }

    /**
     * @return the result
     */
    public int getResult() {
        // Only meaningful once the dialog has been closed; while it is open this still holds
        // CANCEL_OPTION.
        return result;
    }
}
