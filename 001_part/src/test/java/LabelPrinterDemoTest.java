import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvedex.sdk.PrinterStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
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
                for (Component c : window.isShowing() ? components(window) : new ArrayList<Component>()) {
                    if (c instanceof JFileChooser) {
                        JFileChooser chooser = (JFileChooser) c;
                        onEdt(() -> {
                            chooser.setSelectedFile(file);
                            chooser.approveSelection();
                            return null;
                        });
                        return;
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
    public void openPortFailsWithoutUsbOrSerialNameOrListeningPrinter() throws Exception {
        onEdt(() -> {
            ((JComboBox<?>) after("Port Type:")).setSelectedItem("USB");
            return null;
        });
        click("Open Port");
        assertTrue(enabled("Open Port") && !enabled("Close Port") && !enabled("Print Test 1"));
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

    static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void printTestsSendOneCompleteLabelEachInBothLanguages() throws Exception {
        // language, button, label size, then each element's mark and how often the label holds it
        Object[][] cases = {
                {"BPLZ", "Print Test 1", "^XA^PW640^LL800^XZ", "^XA^CI28", 1, "^PQ1,0,1,N^XZ", 1, "^GB", 9, "^GFA,900", 2,
                        "^BC", 2, "^FDRECIPIENT JANE DOE^FS", 2, "^FD", 34},
                {"BPLZ", "Print Test 2", "^XA^PW640^LL1000^XZ", "^XA^CI28", 1, "^PQ1,0,1,N^XZ", 1, "^GB", 15, "^GFA,900", 1,
                        "^BQN,2,4^FDHA,LK002325883CN", 1, "^FDCN22^FS", 2, "^FD", 89},
                {"BPLA", "Print Test 1", "\u0002KcLW0640\r\u0002M0800\r", "\u0002L\rD11\r", 1, "Q0001\r^01\rE\r", 1,
                        "\u0002IDBIMG", 2, "1Y11000", 2, "1X11000", 9, "1E63080", 2, "RECIPIENT JANE DOE\r", 2},
                {"BPLA", "Print Test 2", "\u0002KcLW0640\r\u0002M1000\r", "\u0002L\rD11\r", 1, "Q0001\r^01\rE\r", 1,
                        "\u0002IDBIMG", 1, "1Y11000", 1, "1X11000", 15, "1W1D44000002004472HA,LK002325883CN\r", 1,
                        "CN22\r", 2}};
        for (Object[] c : cases) {
            try (PrinterStandIn standIn = new PrinterStandIn()) {
                open("NET", (String) c[0], "127.0.0.1");
                click((String) c[1]);
                String received = standIn.received((String) c[5]);
                assertTrue(c[0] + " " + c[1], received.startsWith((String) c[2]));
                for (int i = 3; i < c.length; i += 2) {
                    assertEquals(c[0] + " " + c[1] + " " + c[i], c[i + 1], count(received, (String) c[i]));
                }
                click("Close Port");
            }
        }
    }

    @Test
    public void selfCheckingSendsTheSelfTestCommand() throws Exception {
        for (String[] language : new String[][]{{"BPLZ", "~WC"}, {"BPLA", "\u0002Z"}}) {
            try (PrinterStandIn standIn = new PrinterStandIn()) {
                open("NET", language[0], "127.0.0.1");
                click("Self Checking");
                assertEquals(language[1], standIn.received(language[1]));
                click("Close Port");
            }
        }
    }

    /** A 10 x 4 image: dark at (0,0), (2,1) in dark grey, (4,2), (6,3); light grey at (1,0) stays white. */
    static File pattern(String format) throws Exception {
        BufferedImage image = new BufferedImage(10, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 4; y++) {
                image.setRGB(x, y, x == 2 * y ? (y == 1 ? 0x3C3C3C : 0) : x == 1 && y == 0 ? 0xC8C8C8 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("pattern", "." + format);
        ImageIO.write(image, format, file);
        return file;
    }

    @Test
    public void downloadImageStoresTheImageThenPrintsItsName() throws Exception {
        String bmp = "BM\u004E\0\0\0\0\0\0\0\u003E\0\0\0\u0028\0\0\0\n\0\0\0\u0004\0\0\0\u0001\0\u0001\0\0\0\0\0\u0010\0\0\0"
                + "\0\0\0\0\0\0\0\0\u0002\0\0\0\0\0\0\0\u00FF\u00FF\u00FF\0\0\0\0\0"
                + "\u0002\0\0\0\u0008\0\0\0\u0020\0\0\0\u0080\0\0\0";
        String[][] expected = {
                {"BPLZ", "~DGR:TEST1.GRF,8,2,8000200008000200\n^XA^PW800^LL400^XZ^XA^CI28\n^FO20,0^XGR:TEST1.GRF,1,1^FS\n^PQ1,0,1,N^XZ\n"},
                {"BPLA", "\u0002IABTEST1\r" + bmp + "\u0002KcLW0800\r\u0002M0400\r\u0002L\rD11\r1Y1100000000020TEST1\rQ0001\r^01\rE\r"}};
        for (String format : new String[]{"png", "bmp"}) {
            File image = pattern(format);
            for (String[] language : expected) {
                try (PrinterStandIn standIn = new PrinterStandIn()) {
                    open("NET", language[0], "127.0.0.1");
                    chooseFile("Download Image", image);
                    assertEquals(format + " " + language[0], language[1], standIn.received(language[1]));
                    click("Close Port");
                }
            }
        }
    }
}
