/*
 * Shows the remote address of a connection partner in a read-only field and asks the user to
 * Connect or Cancel. The constructor builds a JGoodies form and button bar, then packs and centres
 * the dialog on its parent. Connect stores OK_OPTION in result before closing, while Cancel closes
 * and leaves NO_OPTION. Both go through fireClose, which hides the dialog on the Swing event
 * thread, and callers read the outcome through getResult.
 */
package org.calnevan.jbidib.netbidibsimple.tools.ui.dialog;

import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.factories.Paddings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingConnectDialog extends EscapeDialog {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(SwingConnectDialog.class);

    private static final String ENCODED_DIALOG_COLUMN_SPECS = "pref, 10dlu, fill:50dlu:grow";

    /**
     * Rows 1 and 7 hold the address and the button bar; rows 3 and 5 with their gaps are declared
     * but the constructor places nothing in them.
     */
    private static final String ENCODED_DIALOG_ROW_SPECS = "p, 10dlu, p, 3dlu, p, 10dlu, p";

    /**
     * Stays NO_OPTION for Cancel and for closing through the window frame; only fireConnect sets
     * OK_OPTION.
     */
    private int result = JOptionPane.NO_OPTION;

    public SwingConnectDialog(
        final Component parent, boolean modal, final Integer pairingTimeout, String remoteAddress) {
        super(
            JOptionPane.getFrameForComponent(parent),
            "netCalneVan Connect",
            modal);

        // Closing through the window frame disposes the dialog without going through fireCancel,
        // so result keeps its initial value.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        getContentPane().setLayout(new BorderLayout());

        FormBuilder builder =
            FormBuilder
                .create()
                .columns(ENCODED_DIALOG_COLUMN_SPECS)
                .rows(ENCODED_DIALOG_ROW_SPECS);
        builder.border(Paddings.DIALOG);

        // The address is held in a ValueHolder that WizardComponentFactory binds the text field
        // to.
        ValueModel remoteAddressValueModel = new ValueHolder(remoteAddress);
        JTextField textRemoteAddress = WizardComponentFactory.createTextField(remoteAddressValueModel);
        builder.add("Remote Address").xy(1, 1);
        builder.add(textRemoteAddress).xy(3, 1);
        // The address is only displayed, so the field is made read-only after it is placed.
        textRemoteAddress.setEditable(false);

        // create the connect button
        JButton connect = new JButton("Connect");
        connect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                fireConnect();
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

        JPanel buttons = new ButtonBarBuilder().addGlue().addButton(connect, cancel).build();
        // The button bar spans all three columns of the last row.
        builder.add(buttons).xyw(1, 7, 3);

        getContentPane().add(builder.build());

        pack();
        setLocationRelativeTo(parent);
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
     * Connect to the netCalneVan partner.
     */
    private void fireConnect() {
        LOGGER.info("Connect to the netCalnevan partner.");
        // Result must be set before closing, because a modal caller resumes as soon as the dialog
        // is hidden.
        this.result = JOptionPane.OK_OPTION;
        fireClose();
    }

    /**
     * Cancel the pairing process.
     */
    private void fireCancel() {
        LOGGER.info("Cancel the pairing process.");
        fireClose();
    }

    /**
     * Close the dialog in the awt thread.
     */
    private void fireClose() {
        LOGGER.info("Close the dialog.");
        // Hides directly on the event thread, otherwise queues the hide there, so the dialog may
        // still be visible when this returns.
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
        // NO_OPTION unless Connect was pressed; read it after the dialog has closed.
        return result;
    }
}
