import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvedex.sdk.PrinterStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The demo's jobs, through its real window (under Xvfb) against the printer stand-in. */
public class LabelPrinterDemoTest {
    static final String[] PRINT_BUTTONS = {"Query Status", "Print Test 1", "Print Test 2", "Write File", "Self Checking", "Download Image"};
    JFrame frame;

    @Before
    public void startDemo() throws Exception {
        LabelPrinterDemo.main(new String[0]);
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && f.getTitle().startsWith("LabelPrinterSDKDemo")) {
                frame = (JFrame) f;
            }
        }
    }

    @After
    public void closeDemo() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    List<Component> components(Container container) {
        List<Component> all = new ArrayList<>();
        for (Component c : container.getComponents()) {
            all.add(c);
            if (c instanceof Container) {
                all.addAll(components((Container) c));
            }
        }
        return all;
    }

    AbstractButton button(String text) {
        for (Component c : components(frame.getContentPane())) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The input or value that the demo places right after the label with this text. */
    Component after(String label) {
        for (Component c : components(frame.getContentPane())) {
            if (c instanceof JLabel && label.equals(((JLabel) c).getText())) {
                List<Component> row = Arrays.asList(c.getParent().getComponents());
                return row.get(row.indexOf(c) + 1);
            }
        }
        throw new AssertionError("no label " + label);
    }

    String text(String label) throws Exception {
        return onEdt(() -> ((JLabel) after(label)).getText());
    }

    boolean enabled(String name) throws Exception {
        return onEdt(() -> (name.endsWith(":") ? after(name) : button(name)).isEnabled());
    }

    void click(String name) throws Exception {
        onEdt(() -> {
            button(name).doClick();
            return null;
        });
    }

    /** Chooses port type and instruction, and the address where the type has one, then Open Port. */
    void open(String portType, String instruction, String address) throws Exception {
        onEdt(() -> {
            ((JComboBox<?>) after("Port Type:")).setSelectedItem(portType);
            ((JComboBox<?>) after("Instruction:")).setSelectedItem(instruction);
            ((JTextField) after(portType.equals("NET") ? "IP:" : "Serial Name:")).setText(address);
            return null;
        });
        if (portType.equals("USB")) {
            click("Discover");
            onEdt(() -> {
                ((JComboBox<?>) after("USB:")).setSelectedItem(address);
                return null;
            });
        }
        click("Open Port");
    }

    /** Clicks a button that opens the demo's file chooser, then chooses the file there. */
    void chooseFile(String buttonName, File file) throws Exception {
        SwingUtilities.invokeLater(() -> button(buttonName).doClick());
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof Container) {
                    for (Component c : components((Container) window)) {
                        if (c instanceof JFileChooser) {
                            JFileChooser chooser = (JFileChooser) c;
                            onEdt(() -> {
                                chooser.setSelectedFile(file);
                                chooser.approveSelection();
                                return null;
                            });
                            onEdt(() -> null);
                            return;
                        }
                    }
                }
            }
        }
        throw new AssertionError("no file chooser");
    }

    @Test
    public void windowShowsThreePanelsAndPortTypeEnablesItsInputs() throws Exception {
        List<String> titles = onEdt(() -> {
            List<String> list = new ArrayList<>();
            for (Component c : components(frame.getContentPane())) {
                if (c instanceof JPanel && ((JPanel) c).getBorder() instanceof TitledBorder) {
                    list.add(((TitledBorder) ((JPanel) c).getBorder()).getTitle());
                }
            }
            return list;
        });
        assertEquals(Arrays.asList("Connect Printer", "Printer Status", "Print Test Label"), titles);

        String[] inputs = {"Serial Name:", "Baudrate:", "USB:", "Discover", "IP:"};
        String[][] expected = {{"Serial", "11000"}, {"NET", "00001"}, {"USB", "00110"}};
        for (String[] type : expected) {
            onEdt(() -> {
                ((JComboBox<?>) after("Port Type:")).setSelectedItem(type[0]);
                return null;
            });
            StringBuilder states = new StringBuilder();
            for (String input : inputs) {
                states.append(enabled(input) ? '1' : '0');
            }
            assertEquals(type[0], type[1], states.toString());
        }
    }

    @Test
    public void openPortOnEachTypeAndLanguageThenClosePort() throws Exception {
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            String lp0 = new File(PrinterStandIn.DIR, "lp0").getPath();
            click("Discover");
            assertEquals(lp0, onEdt(() -> ((JComboBox<?>) after("USB:")).getItemAt(0)));
            String[][] ports = {{"USB", lp0}, {"Serial", lp0}, {"NET", "127.0.0.1"}};
            for (String[] port : ports) {
                for (String instruction : new String[]{"BPLZ", "BPLA"}) {
                    open(port[0], instruction, port[1]);
                    String what = port[0] + " " + instruction;
                    assertTrue(what, !enabled("Open Port") && enabled("Close Port"));
                    for (String name : PRINT_BUTTONS) {
                        assertTrue(what + " " + name, enabled(name));
                    }
                    click("Close Port");
                    assertTrue(what, enabled("Open Port") && !enabled("Close Port"));
                    for (String name : PRINT_BUTTONS) {
                        assertTrue(what + " " + name, !enabled(name));
                    }
                }
            }
        }
    }

    @Test
    public void openPortFailsWithoutSerialNameOrListeningPrinter() throws Exception {
        open("Serial", "BPLZ", "");
        assertTrue(enabled("Open Port") && !enabled("Close Port") && !enabled("Print Test 1"));
        open("NET", "BPLZ", "127.0.0.1");
        assertTrue(enabled("Open Port") && !enabled("Close Port") && !enabled("Print Test 1"));
    }

    @Test
    public void queryStatusShowsThePrintersFlagsInBothLanguages() throws Exception {
        String[] labels = {"Ready print:", "Puased:", "Paper out:", "Head too hot:", "Head opened:", "Ribbon out:"};
        String[][] cases = {{"--paper-out --paused", "NO YES YES NO NO NO"}, {"", "YES NO NO NO NO NO"}};
        for (String[] flags : cases) {
            try (PrinterStandIn standIn = new PrinterStandIn(flags[0].isEmpty() ? new String[0] : flags[0].split(" "))) {
                for (String instruction : new String[]{"BPLZ", "BPLA"}) {
                    open("NET", instruction, "127.0.0.1");
                    click("Query Status");
                    List<String> shown = new ArrayList<>();
                    for (String label : labels) {
                        shown.add(text(label));
                    }
                    assertEquals(flags[0] + " " + instruction, flags[1], String.join(" ", shown));
                    click("Close Port");
                }
            }
        }
    }

    @Test
    public void writeFileSendsTheChosenFileUnchanged() throws Exception {
        byte[] bytes = new byte[300];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        File file = File.createTempFile("commands", ".prn");
        Files.write(file.toPath(), bytes);
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            open("USB", "BPLZ", new File(PrinterStandIn.DIR, "lp0").getPath());
            chooseFile("Write File", file);
            String received = standIn.received(new String(bytes, StandardCharsets.ISO_8859_1));
            assertArrayEquals(bytes, received.getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
