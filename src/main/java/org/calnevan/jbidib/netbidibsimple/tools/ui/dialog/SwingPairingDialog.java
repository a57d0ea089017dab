/*
 * Asks the user to accept an incoming pairing request and shows the partner's unique id and the
 * pairing timeout in seconds. The constructor builds a titled JGoodies form with PAIR and Cancel
 * buttons. It also registers a window listener that, on Windows only, uses JNA User32 calls to
 * push the window to the foreground and place it against the topmost handle when it first opens.
 * PAIR records OK_OPTION before closing and Cancel leaves NO_OPTION. Both close through fireClose
 * on the Swing event thread, and callers read the outcome with getResult.
 */
package org.calnevan.jbidib.netbidibsimple.tools.ui.dialog;

import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.FormsSetup;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.factories.Paddings;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.calnevan.jbidib.netbidibsimple.tools.ui.OS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingPairingDialog extends EscapeDialog {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(SwingPairingDialog.class);

    private static final String ENCODED_DIALOG_COLUMN_SPECS = "pref, 10dlu, fill:50dlu:grow";

    /**
     * Row 1 is the title, row 3 the unique id, row 5 the timeout and row 7 the button bar, with
     * gap rows between them.
     */
    private static final String ENCODED_DIALOG_ROW_SPECS = "p, 10dlu, p, 3dlu, p, 10dlu, p";

    /**
     * NO_OPTION for Cancel and for closing through the window frame; only fireAccept sets
     * OK_OPTION.
     */
    private int result = JOptionPane.NO_OPTION;

    public SwingPairingDialog(
        final Component parent, boolean modal, final String uniqueId, final Integer pairingTimeout) {
        super(
            JOptionPane.getFrameForComponent(parent),
            "netCalneVan Pairing",
            modal);

        // Closing through the window frame disposes the dialog directly and never reaches
        // fireCancel.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        getContentPane().setLayout(new BorderLayout());

        FormBuilder builder =
            FormBuilder
                .create()
                .columns(ENCODED_DIALOG_COLUMN_SPECS)
                .rows(ENCODED_DIALOG_ROW_SPECS);
        builder.border(Paddings.DIALOG);

        // The title uses the default JGoodies component factory and spans all three columns of the
        // first row.
        builder.add(FormsSetup.getComponentFactoryDefault().createTitle("Accept pairing required.")).xyw(1, 1, 3);

        ValueModel uniqueIdValueModel = new ValueHolder(uniqueId);
        // Unlike the connect dialog the field stays editable, and its value model is never read
        // back.
        JTextField textUniqueId = WizardComponentFactory.createTextField(uniqueIdValueModel);
        builder.add("UniqueId").xy(1, 3);
        builder.add(textUniqueId).xy(3, 3);

        builder.add("Pairing Timeout").xy(1, 5);
        JLabel pairingTimeoutLabel = new JLabel();
        // A timeout of 30 shows as "30s"; a null timeout leaves the label without text.
        pairingTimeoutLabel.setText(pairingTimeout != null ? pairingTimeout.toString() + "s" : null);
        builder.add(pairingTimeoutLabel).xy(3, 5);

        // create the accept button
        JButton accept = new JButton("PAIR");
        accept.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                fireAccept();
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

        JPanel buttons = new ButtonBarBuilder().addGlue().addButton(accept, cancel).build();
        builder.add(buttons).xyw(1, 7, 3);

        getContentPane().add(builder.build());

        pack();
        setLocationRelativeTo(parent);
        // Applied after pack, so a smaller packed dialog is enlarged to at least 300x200 and a
        // larger one keeps its packed size.
        setMinimumSize(new Dimension(300, 200));

        // windowOpened fires only the first time the window is shown, so the foreground handling
        // below does not repeat on later showings.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowOpened(WindowEvent e) {
                LOGGER.info("The window is opened.");
                // Failures in the native calls are logged and otherwise ignored, so the dialog
                // still works without being brought forward.
                try {
                    // The User32 calls below exist only on Windows, so every other platform skips
                    // them.
                    if (OS.isWindows()) {
                        // switch to foreground for win32
                        // Handle of the frame that getFrameForComponent resolves for this
                        // dialog, wrapped as a Win32 HWND.
                        long windowId = Native.getWindowID(JOptionPane.getFrameForComponent(SwingPairingDialog.this));
                        // Pointer.createConstant turns the numeric window id into a pointer value
                        // that HWND can wrap.
                        WinDef.HWND hWnd = new WinDef.HWND(Pointer.createConstant(windowId));
                        // Asks Windows to move this window to the foreground before its z-order is
                        // changed below.
                        User32.INSTANCE.SetForegroundWindow(hWnd);

                        // The constant -1 is wrapped as a handle and used as the insert-after
                        // window for SetWindowPos.
                        final WinDef.HWND HWND_TOPMOST = new WinDef.HWND(Pointer.createConstant(-1));
                        int uFlags = 0x23;
                        // The zero x, y, width and height are passed unchanged with uFlags, and
                        // hWnd is placed relative to HWND_TOPMOST.
                        User32.INSTANCE.SetWindowPos(hWnd, HWND_TOPMOST, 0, 0, 0, 0, uFlags);
                    }
                }
                catch (Exception ex) {
                    LOGGER.warn("Set the foreground window failed.", ex);
                }
            }

        });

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
     * Accept the pairing with the partner.
     */
    private void fireAccept() {
        LOGGER.info("Accept the paired partner.");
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
        // OK_OPTION only after PAIR was pressed; read it after the dialog has closed.
        return result;
    }
}
