/*
 * Runs CalneVanPiStandalone inside the test JVM, on its own thread through picocli, with a display
 * that has a system tray, and socat. The tray icon is read from SystemTray. Menu items are
 * "clicked" by calling their listeners, and dialogs are found among Window.getWindows. The pairing
 * store is a file in the working directory, deleted before each test. Each test ends the program
 * through exit(), or the @AfterEach does.
 */
package org.calnevan.jbidib.netbidibsimple.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.calnevan.jbidib.netbidibsimple.tools.ui.dialog.PairingPreferencesDialog;
import org.calnevan.jbidib.netbidibsimple.tools.ui.dialog.SwingPairingDialog;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * The program in this process on a desktop (a display with a system tray) and no Pi hat: the
 * pairing support is the tray.
 */
class TrayProgramTest {

    static final String CLIENT_UID = HeadlessProgramTest.CLIENT_UID;

    /**
     * A relative path, so the file is shared by all the tests in this JVM's working directory.
     */
    static final Path STORE = Path.of(CalneVanPiStandalone.PAIRINGSTORE_FILENAME);

    @TempDir
    Path dir;

    private Process socat;

    private int port;

    /**
     * Yields the exit code that picocli's execute returns.
     */
    private FutureTask<Integer> program;

    private Thread programThread;

    @BeforeEach
    void startProgram() throws Exception {
        Files.deleteIfExists(STORE);
        socat = TestClient.startPtyPair(dir);
        port = TestClient.freePort();
    }

    @AfterEach
    void stopProgram() throws Exception {
        try {
            // Skipped when the test has already exited the program. finally kills socat even if
            // exit fails.
            if (program != null && !program.isDone()) {
                exit();
            }
        }
        finally {
            socat.destroyForcibly().waitFor();
        }
    }

    private TrayIcon start() throws Exception {
        program = new FutureTask<>(() -> new CommandLine(new CalneVanPiStandalone()).execute(
            "-port", dir.resolve("ttyA").toString(), "-listenHost", "127.0.0.1", "-listenPort", Integer.toString(port)));
        programThread = new Thread(program);
        programThread.start();
        // Polls until exactly one tray icon exists and returns it. Any other icon in this JVM
        // would break this.
        return waitFor(() -> SystemTray.getSystemTray().getTrayIcons().length == 1
            ? SystemTray.getSystemTray().getTrayIcons()[0] : null);
    }

    /** Exit, once call() waits on the shutdown lock (not in connect(), which waits for the tray). */
    private void exit() throws Exception {
        waitFor(() -> {
            StackTraceElement[] stack = programThread.getStackTrace();
            // The top frame in Object means the thread is waiting in Object.wait. Skipping those
            // frames, the first caller must be CalneVanPiStandalone itself.
            return stack.length > 0 && stack[0].getClassName().equals(Object.class.getName())
                && Arrays.stream(stack).dropWhile(frame -> frame.getClassName().equals(Object.class.getName()))
                    .findFirst().get().getClassName().equals(CalneVanPiStandalone.class.getName());
        });
        clickMenu("Exit");
        // Exit must end the program with code 0 within 10 s and remove the icon.
        assertEquals(0, program.get(10, TimeUnit.SECONDS));
        assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
    }

    private static MenuItem menuItem(String label) {
        // Assumes the first tray icon is the program's.
        PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
        for (int index = 0; index < menu.getItemCount(); index++) {
            if (label.equals(menu.getItem(index).getLabel())) {
                return menu.getItem(index);
            }
        }
        throw new AssertionError("No menu item " + label);
    }

    private static void clickMenu(String label) {
        MenuItem item = menuItem(label);
        // Calls the item's first listener on the event thread, as a click would. invokeLater
        // returns at once, so the test can go on, for example to find a dialog that the action
        // opens.
        SwingUtilities.invokeLater(() -> item.getActionListeners()[0]
            .actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label)));
    }

    /**
     * Polls up to 100 times, 100 ms apart, about 10 s. null and Boolean.FALSE mean not yet; any
     * other value ends the wait and is returned.
     */
    private static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        for (int attempt = 0; attempt < 100; attempt++) {
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out");
    }

    private static <T extends Window> T showing(Class<T> type) throws InterruptedException {
        return waitFor(() -> {
            for (Window window : Window.getWindows()) {
                // Returns the first showing window of the type, so two such windows would be
                // ambiguous.
                if (type.isInstance(window) && window.isShowing()) {
                    return type.cast(window);
                }
            }
            return null;
        });
    }

    /**
     * Depth-first and recursive, so components in nested panels are found in layout order.
     */
    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    private static void click(Window window, String text) throws Exception {
        for (AbstractButton button : find(window, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                // invokeAndWait makes the button's listeners run before the next assertion, such
                // as the check of the store file right after Clear.
                SwingUtilities.invokeAndWait(button::doClick);
                return;
            }
        }
        throw new AssertionError("No button " + text);
    }

    @Test
    void trayShowsIconPortStatusAndMenuAndExitEndsWithZero() throws Exception {
        TrayIcon icon = start();

        assertEquals("netCalneVan, port status: DISCONNECTED", icon.getToolTip());
        List<String> labels = new ArrayList<>();
        for (int index = 0; index < icon.getPopupMenu().getItemCount(); index++) {
            labels.add(icon.getPopupMenu().getItem(index).getLabel());
        }
        // AWT's addSeparator adds an item labelled "-".
        assertEquals(List.of("Preferences", "Connect", "Disconnect", "-", "Exit"), labels);
        // Both items are disabled here, because of what the executor returned when init built the
        // menu.
        assertFalse(menuItem("Connect").isEnabled());
        assertFalse(menuItem("Disconnect").isEnabled());

        exit();
    }

    @Test
    void preferencesClearEmptiesAndStoresThePairingStore() throws Exception {
        // Stores one paired id first, so Clear has something to remove.
        Files.writeString(STORE, CLIENT_UID + "\n");
        start();

        clickMenu("Preferences");
        PairingPreferencesDialog dialog = showing(PairingPreferencesDialog.class);
        click(dialog, "Clear");
        // Clear must write the now empty store to the file at once.
        assertEquals("", Files.readString(STORE));
        click(dialog, "Close");
        waitFor(() -> !dialog.isShowing());

        exit();
    }

    @Test
    void pairedClientIsStoredLogsOnAndAfterRestartLogsOnWithoutDialog() throws Exception {
        TrayIcon icon = start();
        try (TestClient client = new TestClient(port)) {
            // The body is 0000FFFC plus the client and server ids, 18 bytes. Unlike FFFF with the
            // client id alone, this makes the tray program show the pairing dialog.
            client.send("FFFC" + CLIENT_UID + HeadlessProgramTest.SERVER_UID);

            SwingPairingDialog dialog = showing(SwingPairingDialog.class);
            assertEquals(CLIENT_UID, find(dialog, JTextField.class).get(0).getText());
            assertTrue(find(dialog, JLabel.class).stream().anyMatch(label -> "30s".equals(label.getText())));
            click(dialog, "PAIR");

            // containsAll, because the greeting messages arrive in the same window of time.
            assertTrue(client.receive(2000).containsAll(
                List.of(HeadlessProgramTest.STATUS_PAIRED, HeadlessProgramTest.LOGON)));
            assertEquals(CLIENT_UID, Files.readString(STORE).trim());
            client.send("7000" + CLIENT_UID);
            // The colon is needed because "DISCONNECTED" also ends with "CONNECTED". Closing the
            // client at the end of the try then turns the tooltip back to DISCONNECTED.
            waitFor(() -> icon.getToolTip().endsWith(": CONNECTED"));
        }
        waitFor(() -> icon.getToolTip().endsWith("DISCONNECTED"));
        exit();

        // A second run in the same JVM on the same port. The store file is kept, so FFFF with the
        // client id alone gets paired and logged on without a dialog. The @AfterEach ends this
        // run.
        start();
        try (TestClient client = new TestClient(port)) {
            client.send("FFFF" + CLIENT_UID);
            assertTrue(client.receive(2000).containsAll(
                List.of(HeadlessProgramTest.STATUS_PAIRED, HeadlessProgramTest.LOGON)));
        }
    }

    @Test
    void escapeInThePairingDialogLeavesTheClientUnpaired() throws Exception {
        start();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures System.err, where the program's log lines go in this run. finally restores it.
        System.setErr(new PrintStream(log, true));
        try (TestClient client = new TestClient(port)) {
            client.send("FFFC" + CLIENT_UID + HeadlessProgramTest.SERVER_UID);
            JTextField uniqueId = find(showing(SwingPairingDialog.class), JTextField.class).get(0);
            // Sent straight to the text field on the event thread, so it goes through the field's
            // key bindings as a real key press would.
            SwingUtilities.invokeAndWait(() -> uniqueId.dispatchEvent(new KeyEvent(uniqueId, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));

            // This status reply differs from STATUS_PAIRED only in FFFD in place of FFFE.
            assertTrue(client.receive(2000).contains("120000FFFD" + HeadlessProgramTest.SERVER_UID + CLIENT_UID));
            // Escape must not write a store file.
            assertFalse(Files.exists(STORE));
        }
        finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("The window is opened."));
    }
}
