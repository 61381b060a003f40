/*
 * A Swing window that drives a label printer through the SDK's LabelPrinter object. The user picks
 * a command language and a USB, serial or network port, opens a connection, and then queries
 * status, prints two fixed sample labels, sends a raw file, prints a self-test page, or downloads
 * and prints an image. The constructor lays out three panels with absolute bounds and registers
 * one ActionListener inner class per button, and these listeners call into the one shared printer
 * instance. Open records port and language codes in fields that the image download later reads
 * back. Buttons that need a live connection stay disabled until Open succeeds, and are disabled
 * again when Close succeeds.
 */
import com.ralvedex.sdk.LabelPrinter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.FontUIResource;

/**
 * 此版本 java demo 演示了sdk的部分功能
 */
public class LabelPrinterDemo {

    /**
     * Filled only by the Discover button; Open reads its selected entry as the USB device name.
     */
    private JComboBox<String> cmbUSB = new JComboBox<>();
    private JButton btnDiscover = new JButton("Discover");//发现usb打印机
    private JButton btnOpen = new JButton("Open Port");//读取设置打开端口
    private JButton btnClose = new JButton("Close Port");//关闭端口
    private JButton btnStatus = new JButton("Query Status");//查询
    private JButton btnPrintLabel1 = new JButton("Print Test 1");//1号标签测试
    private JButton btnPrintLabel2 = new JButton("Print Test 2");//2号标签测试
    private JButton btnWriteFile = new JButton("Write File");//写文件到打印机
    private JButton btnSelfCheck = new JButton("Self Checking");//打印自检页
    private JButton btnDownloadImage = new JButton("Download Image");//下载图片

    JComboBox<String> cmbInstruction = new JComboBox<>();//打印指令选择
    JComboBox<String> cmbPortType = new JComboBox<>();
    JComboBox<Integer> cmbBaudrate = new JComboBox<>();
    JLabel labelSerialName = new JLabel("Serial Name:");
    JLabel labelPortType = new JLabel("Port Type:");
    JLabel labelBaudrate = new JLabel("Baudrate:");
    JLabel labelUSB = new JLabel("USB:");
    JLabel labelIP = new JLabel("IP:");
    /**
     * The YES/NO texts here are only starting placeholders; they show real values only after Query
     * Status succeeds, and the labels stay greyed out until a port is open.
     */
    JLabel statusPrintReady = new JLabel("NO");
    JLabel statusPaused = new JLabel("YES");
    JLabel statusPaperOut = new JLabel("YES");
    JLabel statusHeadTooHot = new JLabel("YES");
    JLabel statusHeadOpened = new JLabel("YES");
    JLabel statusRibbonOut = new JLabel("YES");
    JTextField txtSerialName = new JTextField();
    JTextField txtIP = new JTextField();

    /**
     * Single SDK handle shared by every listener, so the connection opened by one button is the
     * one every other button prints through.
     */
    LabelPrinter printer = new LabelPrinter();

    /**
     * Both codes are written by the Open listener; language stays 0 until the first Open runs.
     */
    int port = 0;
    int language = 0;

    /**
     * Swaps in one FontUIResource for every UIManager default whose value is already a
     * FontUIResource, so every component created afterwards picks up this font. Components built
     * before the call keep their old fonts, which is why main calls this before constructing the
     * demo.
     */
    public static void initGlobalFont(Font font) {
        FontUIResource fontRes = new FontUIResource(font);
        // Each key is looked up again through UIManager.get rather than taken from the
        // enumeration's value, and only FontUIResource entries are replaced; colours, borders and
        // other defaults stay untouched.
        for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements(); ) {
            Object key = keys.nextElement();
            Object value = UIManager.get(key);
            if (value instanceof FontUIResource) {
                UIManager.put(key, fontRes);
            }
        }
    }
    /**
     * Builds the frame and all three panels, sets the initial enabled state, and wires the
     * listeners. The panels use null layouts, so every position is absolute: row n sits at y = top
     * * n. For example, the Open/Close row 8 lands at y = 320, which still fits inside the
     * 380-pixel-high panel.
     */
    public LabelPrinterDemo() {

        // Labels sit at x = left (10), width 110, right-aligned; controls sit at x = column (150),
        // so a label's right edge (120) leaves a 30-pixel gap before its control.
        int top, left, column, width, height;
        top = 40;
        left = 10;
        column = 150;

        width = 110;
        height = 30;
        JFrame frame = new JFrame("LabelPrinterSDKDemoJava_V2.2");

        JPanel panelConnect = new JPanel();
        panelConnect.setBorder(BorderFactory.createTitledBorder("Connect Printer"));
        panelConnect.setLayout(null);

        JLabel instructionLabel = new JLabel("Instruction:");
        instructionLabel.setHorizontalAlignment(JLabel.TRAILING);
        instructionLabel.setBounds(left, top, width, height);
        panelConnect.add(instructionLabel);
        cmbInstruction.setBounds(column, top, 120, height);
        panelConnect.add(cmbInstruction);
        // These item strings must match the case labels in the Open listener; an item added here
        // without a matching case leaves language at its previous value.
        cmbInstruction.addItem("BPLZ");
        cmbInstruction.addItem("BPLA");

        labelPortType.setHorizontalAlignment(JLabel.TRAILING);
        labelPortType.setBounds(left, top * 2, width, height);
        panelConnect.add(labelPortType);
        cmbPortType.setBounds(column, top * 2, 120, height);
        panelConnect.add(cmbPortType);
        // These three strings are matched literally by both the port-type listener and the Open
        // listener, and USB is the initial selection, so the serial and network fields start
        // disabled below.
        cmbPortType.addItem("USB");
        cmbPortType.addItem("Serial");
        cmbPortType.addItem("NET");

        labelSerialName.setHorizontalAlignment(JLabel.TRAILING);
        labelSerialName.setBounds(left, top * 3, width, height);
        panelConnect.add(labelSerialName);
        txtSerialName.setBounds(column, top * 3, 120, height);
        panelConnect.add(txtSerialName);
        txtSerialName.setEnabled(false);
        labelSerialName.setEnabled(false);

        labelBaudrate.setHorizontalAlignment(JLabel.TRAILING);
        labelBaudrate.setBounds(left, top * 4, width, height);
        panelConnect.add(labelBaudrate);
        cmbBaudrate.setBounds(column, top * 4, 120, height);
        panelConnect.add(cmbBaudrate);
        cmbBaudrate.addItem(9600);
        cmbBaudrate.addItem(38400);
        cmbBaudrate.addItem(115200);
        // Index 1 preselects 38400 from the three rates added above.
        cmbBaudrate.setSelectedIndex(1);
        cmbBaudrate.setEnabled(false);
        labelBaudrate.setEnabled(false);

        btnDiscover.setBounds(column, top * 5, 120, height);
        panelConnect.add(btnDiscover);

        labelUSB.setHorizontalAlignment(JLabel.TRAILING);
        labelUSB.setBounds(left, top * 6, width, height);
        panelConnect.add(labelUSB);
        cmbUSB.setBounds(column, top * 6, 120, height);
        panelConnect.add(cmbUSB);
        labelIP.setHorizontalAlignment(JLabel.TRAILING);
        labelIP.setBounds(left, top * 7, width + 10, height);
        panelConnect.add(labelIP);
        txtIP.setBounds(column, top * 7, 120, height);
        panelConnect.add(txtIP);
        labelIP.setEnabled(false);
        txtIP.setEnabled(false);
        txtIP.setText("192.168.1.251");


        // Close starts disabled and Open enabled; the two buttons then swap states only when the
        // SDK reports success (0).
        btnOpen.setBounds(left, top * 8, 120, height);
        panelConnect.add(btnOpen);
        btnClose.setBounds(column, top * 8, 120, height);
        panelConnect.add(btnClose);
        btnClose.setEnabled(false);

        // The status panel uses the same row spacing as the connect panel, so each status value
        // lines up with the label to its left at x = column.
        JPanel panelStatus = new JPanel();
        panelStatus.setLayout(null);
        panelStatus.setBorder(BorderFactory.createTitledBorder("Printer Status"));
        JLabel labelPrintReady = new JLabel("Ready print:");
        labelPrintReady.setHorizontalAlignment(JLabel.TRAILING);
        labelPrintReady.setBounds(left, top , width, height);
        panelStatus.add(labelPrintReady);
        statusPrintReady.setBounds(column , top , 80, height);
        panelStatus.add(statusPrintReady);
        JLabel labelPaused = new JLabel("Puased:");
        labelPaused.setHorizontalAlignment(JLabel.TRAILING);
        labelPaused.setBounds(left, top * 2 , width, height);
        panelStatus.add(labelPaused);
        statusPaused.setBounds(column, top * 2 , 80, height);
        panelStatus.add(statusPaused);
        JLabel labelPaperOut = new JLabel("Paper out:");
        labelPaperOut.setHorizontalAlignment(JLabel.TRAILING);
        labelPaperOut.setBounds(left, top * 3 , width, height);
        panelStatus.add(labelPaperOut);
        statusPaperOut.setBounds(column, top * 3 , 80, height);
        panelStatus.add(statusPaperOut);
        JLabel labelHeadTooHot = new JLabel("Head too hot:");
        labelHeadTooHot.setBounds(left, top  * 4 , width, height);
        labelHeadTooHot.setHorizontalAlignment(JLabel.TRAILING);
        panelStatus.add(labelHeadTooHot);
        statusHeadTooHot.setBounds(column, top * 4 , 80 , height);
        panelStatus.add(statusHeadTooHot);
        JLabel labelHeadOpened = new JLabel("Head opened:");
        labelHeadOpened.setBounds(left, top  * 5, width, height);
        labelHeadOpened.setHorizontalAlignment(JLabel.TRAILING);
        panelStatus.add(labelHeadOpened);
        statusHeadOpened.setBounds(column, top * 5, 80, height);
        panelStatus.add(statusHeadOpened);
        JLabel labelRibbonOut = new JLabel("Ribbon out:");
        labelRibbonOut.setBounds(left, top  * 6, width, height);
        labelRibbonOut.setHorizontalAlignment(JLabel.TRAILING);
        panelStatus.add(labelRibbonOut);
        statusRibbonOut.setBounds(column, top * 6, 80, height);
        panelStatus.add(statusRibbonOut);
        btnStatus.setBounds(60, top * 7, 120, height);
        panelStatus.add(btnStatus);

        JPanel panelPrintTest = new JPanel();
        panelPrintTest.setLayout(null);
        panelPrintTest.setBorder(BorderFactory.createTitledBorder("Print Test Label"));

        btnPrintLabel1.setBounds(left * 3, top * 1, 150 , height);
        panelPrintTest.add(btnPrintLabel1);
        btnPrintLabel2.setBounds(left * 3, top * 2, 150 , height);
        panelPrintTest.add(btnPrintLabel2);
        btnWriteFile.setBounds(left * 3, top * 3, 150 , height);
        panelPrintTest.add(btnWriteFile);
        btnSelfCheck.setBounds(left * 3, top * 4, 150 , height);
        panelPrintTest.add(btnSelfCheck);
        btnDownloadImage.setBounds(left * 3, top * 5, 150 , height);
        panelPrintTest.add(btnDownloadImage);

        // The three panels sit side by side at x = 10, 320 and 560 with widths 300, 230 and 210,
        // which fits the 800-pixel-wide frame set below.
        Container container = frame.getContentPane();
        container.setLayout(null);

        panelConnect.setBounds(10, 10, 300, 380);
        container.add(panelConnect);
        panelStatus.setBounds(320, 10, 230, 380);
        container.add(panelStatus);
        panelPrintTest.setBounds(560, 10, 210, 380);
        // JFrame.add forwards to the content pane, so this panel lands in the same null-layout
        // container as the other two.
        frame.add(panelPrintTest);

        frame.setSize(800, 600);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        frame.setResizable(false);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        //默认禁用的功能 ，连接成功后启动
        statusPrintReady.setEnabled(false);
        // This disable list must stay in step with the enable list in the Open listener and the
        // disable list in the Close listener, or a control will stay in the wrong state after a
        // reconnect.
        statusPaused.setEnabled(false);
        statusPaperOut.setEnabled(false);
        statusHeadTooHot.setEnabled(false);
        statusHeadOpened.setEnabled(false);
        statusRibbonOut.setEnabled(false);

        btnStatus.setEnabled(false);
        btnPrintLabel1.setEnabled(false);
        btnPrintLabel2.setEnabled(false);
        btnWriteFile.setEnabled(false);
        btnSelfCheck.setEnabled(false);
        btnDownloadImage.setEnabled(false);

        // Enables exactly the inputs the chosen port needs: the USB list and Discover for USB, the
        // name and baud rate for Serial, and the IP field for NET.
        cmbPortType.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.out.println("cmbPortType  " + e.getActionCommand() + " item " + cmbPortType.getSelectedItem());

                // A selection outside the three known strings matches no case and leaves every
                // control as it was.
                switch (cmbPortType.getSelectedItem().toString()) {
                    case "USB":
                        txtSerialName.setEnabled(false);
                        labelSerialName.setEnabled(false);
                        cmbBaudrate.setEnabled(false);
                        labelBaudrate.setEnabled(false);
                        cmbUSB.setEnabled(true);
                        labelUSB.setEnabled(true);
                        btnDiscover.setEnabled(true);
                        labelIP.setEnabled(false);
                        txtIP.setEnabled(false);
                        break;
                    case "Serial":
                        txtSerialName.setEnabled(true);
                        labelSerialName.setEnabled(true);
                        cmbBaudrate.setEnabled(true);
                        labelBaudrate.setEnabled(true);
                        cmbUSB.setEnabled(false);
                        labelUSB.setEnabled(false);
                        btnDiscover.setEnabled(false);
                        labelIP.setEnabled(false);
                        txtIP.setEnabled(false);
                        break;
                    case "NET":
                        txtSerialName.setEnabled(false);
                        labelSerialName.setEnabled(false);
                        cmbBaudrate.setEnabled(false);
                        labelBaudrate.setEnabled(false);
                        cmbUSB.setEnabled(false);
                        labelUSB.setEnabled(false);
                        btnDiscover.setEnabled(false);
                        labelIP.setEnabled(true);
                        txtIP.setEnabled(true);
                        break;
                }
            }
        });

        // Each button gets its own inner-class listener; all of them share the printer field, so
        // they act on whatever connection is currently open.
        btnOpen.addActionListener(new btnOpenActionListener());
        btnClose.addActionListener(new btnCloseActionListener());
        btnDiscover.addActionListener(new btnDiscoverActionListener());
        btnStatus.addActionListener(new btnStatusActionListener());
        btnPrintLabel1.addActionListener(new btnPrintLabel1ActionListener());
        btnPrintLabel2.addActionListener(new btnPrintLabel2ActionListener());
        btnWriteFile.addActionListener(new btnWriteFileActionListener());
        btnSelfCheck.addActionListener(new btnSelfCheckActionListener());
        btnDownloadImage.addActionListener(new btnDownloadImageActionListener());
    }

    //终端端口连接
    class btnOpenActionListener implements ActionListener {

        /**
         * Translates the combo selections into the numeric port and language codes the SDK takes,
         * then connects. Port codes are 3 for USB, 1 for Serial and 4 for NET; language codes are
         * 2 for BPLZ and 6 for BPLA.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            String ipAddr = "";
            String type = cmbPortType.getSelectedItem().toString();
            String instruction = cmbInstruction.getSelectedItem().toString();

            //获取终端连接信息
            switch (type) {
                case "USB":
                    port = 3;
                    // Before Discover, or when it found nothing, the USB list is empty and the
                    // empty name fails to open.
                    ipAddr = Objects.toString(cmbUSB.getSelectedItem(), "");
                    break;
                case "Serial":
                    port = 1;
                    // Serial settings are packed into one string as name, a pipe, then the baud
                    // rate; for example, name COM3 with the default rate gives "COM3|38400".
                    ipAddr = txtSerialName.getText() + "|" + cmbBaudrate.getSelectedItem().toString();
                    break;
                case "NET":
                    port = 4;
                    ipAddr = txtIP.getText();
                    break;
            }

            //获取打印指令信息
            switch (instruction) {
                // The chosen language is kept in the field because the image download later picks
                // its on-printer file name from it.
                case "BPLZ":
                    language = 2;
                    break;
                case "BPLA":
                    language = 6;
                    break;
            }

            //连接打印机
            int result = printer.ConnectPrinter(port, ipAddr, language);
            // Only a return value of 0 counts as success; on any other value the UI stays in its
            // disconnected state and nothing is reported.
            if (result == 0) {
                btnOpen.setEnabled(false);
                btnClose.setEnabled(true);

                statusPrintReady.setEnabled(true);
                statusPaused.setEnabled(true);
                statusPaperOut.setEnabled(true);
                statusHeadTooHot.setEnabled(true);
                statusHeadOpened.setEnabled(true);
                statusRibbonOut.setEnabled(true);

                btnStatus.setEnabled(true);
                btnPrintLabel1.setEnabled(true);
                btnPrintLabel2.setEnabled(true);
                btnWriteFile.setEnabled(true);
                btnSelfCheck.setEnabled(true);
                btnDownloadImage.setEnabled(true);
            }
        }
    }

    //关闭端口连接
    class btnCloseActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // UI state is rolled back only when Disconnect returns 0; on failure, every printing
            // button stays enabled.
            int result = printer.Disconnect();
            if (result == 0) {
                btnOpen.setEnabled(true);
                btnClose.setEnabled(false);

                statusPrintReady.setEnabled(false);
                statusPaused.setEnabled(false);
                statusPaperOut.setEnabled(false);
                statusHeadTooHot.setEnabled(false);
                statusHeadOpened.setEnabled(false);
                statusRibbonOut.setEnabled(false);

                btnStatus.setEnabled(false);
                btnPrintLabel1.setEnabled(false);
                btnPrintLabel2.setEnabled(false);
                btnWriteFile.setEnabled(false);
                btnSelfCheck.setEnabled(false);
                btnDownloadImage.setEnabled(false);
            }
        }
    }

    //发现USB打印机
    class btnDiscoverActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Passes the same code 3 that Open uses for a USB port, and expects back an array of
            // device names or null on error.
            String[] result = printer.DiscoverPrinter(3);

            // The list is cleared before the null check, so a failed discovery leaves it empty
            // instead of showing stale devices.
            cmbUSB.removeAllItems();

            if (result == null) {
                System.out.println("DiscoverPrinter error ");
                return;
            }

            // Each returned name becomes one combo entry; an empty array leaves the list empty, as
            // null does.
            for (int i = 0; i < result.length; i++) {
                cmbUSB.addItem(result[i]);
            }
        }
    }

    //查询打印机状态
    class btnStatusActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // A null result means the query failed, and the labels then keep whatever they showed
            // before.
            LabelPrinter.PrinterStatus result = printer.GetStatus();
            if (result != null) {
                // Each flag is treated as a boolean: 0 shows NO and any other value shows YES.
                statusPrintReady.setText(result.is_ready_to_print == 0 ? "NO" : "YES");
                statusPaused.setText(result.is_paused == 0 ? "NO" : "YES");
                statusPaperOut.setText(result.is_paper_out == 0 ? "NO" : "YES");
                statusHeadTooHot.setText(result.is_head_too_hot == 0 ? "NO" : "YES");
                statusHeadOpened.setText(result.is_head_opened == 0 ? "NO" : "YES");
                statusRibbonOut.setText(result.is_ribbon_out == 0 ? "NO" : "YES");
            } else
                System.out.println("GetStatus error !");
        }
    }

    //1号标签测试
    class btnPrintLabel1ActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The label size must be set before any drawing call; if it fails, the handler stops
            // before sending any elements.
            int result = printer.SetLabelSize(640, 800);
            if (result != 0) {
                System.out.println("SetLabelSize error " + result);
                return;
            }

            // This rectangle matches the 640 by 800 size set above, framing the whole label.
            printer.PrintRectangle(0, 0, 640, 800, 2);
            printer.PrintRectangle(18, 619, 118, 165, 4);

            printer.PrintText(44, 650, "5", "F", 0, 100, 200, 0);
            // Image paths are relative, so they resolve against the process's working directory;
            // the return values of these drawing calls are not checked.
            printer.PrintImageFile(185, 720, "../resource/ChinaPostLogo.bmp");
            printer.PrintLine(170, 710, 420, 710, 2);

            printer.PrintImageFile(177, 620, "../resource/USPost.bmp");

            printer.PrintRectangle(445, 635, 180, 138, 4);
            printer.PrintText(452, 728, "2", "Airmail", 0, 15, 20, 0);
            printer.PrintText(452, 698, "2", "Postage", 0, 15, 20, 0);

            printer.PrintText(17, 590, "2", "From:", 0, 15, 20, 0);
            printer.PrintText(512, 590, "3", "2", 0, 20, 40, 0);

            printer.PrintLine(0, 560, 640, 560, 2);
            printer.PrintLine(305, 560, 305, 373, 2);
            printer.PrintLine(0, 372, 640, 372, 2);
            printer.PrintLine(94, 373, 94, 200, 2);
            printer.PrintLine(0, 200, 640, 200, 2);

            printer.PrintText(12, 530, "2", "Sam Sender 000-0000000", 0, 10, 20, 0);
            printer.PrintText(12, 500, "2", "Sample Company Ltd", 0, 10, 20, 0);
            printer.PrintText(12, 470, "2", "NO.1 Example Rd Sample", 0, 10, 20, 0);
            printer.PrintText(12, 440, "2", "District", 0, 10, 20, 0);
            printer.PrintText(12, 410, "2", "Exampletown China", 0, 10, 20, 0);
            printer.PrintBarcode1D(320, 408, 1, 0, "264205", 80, 2, 3, 6);

            printer.PrintText(20, 278, "3", "To:", 0, 20, 40, 0);
            printer.PrintText(120, 336, "2", "RECIPIENT JANE DOE", 0, 15, 20, 0);
            printer.PrintText(120, 306, "2", "100 EXAMPLE AVE", 0, 15, 20, 0);
            printer.PrintText(120, 276, "2", "EXAMPLE CITY CA", 0, 15, 20, 0);
            printer.PrintText(120, 246, "2", "UNITED STATES OF AMERICA", 0, 15, 20, 0);
            printer.PrintText(120, 216, "2", "00000-0000", 0, 15, 20, 0);

            printer.PrintBarcode1D(60, 40, 1, 0, "LK002325888CN", 80, 2, 3, 6);

            // Sends everything queued since SetLabelSize; only this final call's result is
            // reported.
            result = printer.PrintLabel(1, 1);
            if (result != 0)
                System.out.println("PrintLabel error " + result);
        }
    }

    //2号标签测试
    class btnPrintLabel2ActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Same sequence as the first sample: set the size, queue the elements, then call
            // PrintLabel. This label is taller, 640 by 1000, and the frame rectangle below matches
            // that size.
            int result = printer.SetLabelSize(640, 1000);
            if (result != 0) {
                System.out.println("SetLabelSize error " + result);
                return;
            }

            printer.PrintRectangle(0, 0, 640, 1000, 2);

            printer.PrintImageFile(10, 20, "../resource/ChinaPostLogo.bmp");
            // Puts the same tracking-style string used on the first label into a QR code instead
            // of a 1D barcode.
            printer.PrintBarcodeQR(447, 20, 0, "LK002325883CN", 'H', 4, 2);

            printer.PrintText(10, 100, "1", "IMPORTANT", 0, 7, 11, 0);
            printer.PrintText(10, 130, "1", "The item/parcel may be", 0, 7, 11, 0);
            printer.PrintText(10, 160, "1", "opened officially.", 0, 7, 11, 0);
            printer.PrintText(10, 190, "1", "Please print in English.", 0, 7, 11, 0);

            printer.PrintRectangle(270, 126, 72, 72, 2);
            printer.PrintText(286, 170, "3", "2", 0, 20, 30, 0);

            printer.PrintText(8, 240, "2", "FROM: LEE SENDER", 0, 12, 20, 0);
            printer.PrintText(8, 265, "2", "4/F EXAMPLE COMMERCIAL", 0, 12, 20, 0);
            printer.PrintText(8, 290, "2", "BUILDING 1 SAMPLE ROAD", 0, 12, 20, 0);
            printer.PrintText(8, 315, "2", "SAMPLE CITY", 0, 12, 20, 0);
            printer.PrintText(8, 340, "2", "CHINA 000000", 0, 12, 20, 0);
            printer.PrintText(8, 365, "2", "PHONE:00000000000", 0, 12, 20, 0);
            printer.PrintLine(327, 202, 640, 202, 2);
            printer.PrintLine(327, 202, 327, 474, 2);
            printer.PrintLine(0, 397, 327, 397, 2);
            printer.PrintLine(0, 437, 327, 437, 2);
            printer.PrintLine(0, 476, 640, 476, 2);
            printer.PrintLine(0, 521, 640, 521, 2);
            printer.PrintLine(0, 781, 640, 781, 2);
            printer.PrintLine(0, 809, 640, 809, 2);
            printer.PrintLine(36, 476, 36, 809, 2);
            printer.PrintLine(84, 476, 84, 809, 2);
            printer.PrintLine(346, 476, 346, 809, 2);
            printer.PrintLine(408, 476, 408, 809, 2);
            printer.PrintLine(501, 476, 501, 809, 2);
            printer.PrintText(340, 240, "2", "SHIP TO: RECIPIENT ", 0, 12, 20, 0);
            printer.PrintText(340, 265, "2", "JANE DOE", 0, 12, 20, 0);
            printer.PrintText(340, 290, "2", "100 EXAMPLE AVE", 0, 12, 20, 0);
            printer.PrintText(340, 315, "2", "EXAMPLE CITY CA", 0, 12, 20, 0);
            printer.PrintText(340, 340, "2", "UNITED STATES OF AMERICA", 0, 12, 20, 0);
            printer.PrintText(340, 365, "2", "00000-0000", 0, 12, 20, 0);
            printer.PrintText(340, 390, "2", "PHONE:0000000000", 0, 12, 20, 0);
            printer.PrintText(8, 420, "2", "Fees(US $):", 0, 12, 20, 0);
            printer.PrintText(8, 460, "2", "Certificate No.", 0, 12, 20, 0);
            printer.PrintText(8, 500, "2", "No", 0, 12, 20, 0);
            printer.PrintText(40, 500, "2", "Qty", 0, 12, 20, 0);
            printer.PrintText(95, 500, "2", "Description of Contents", 0, 12, 20, 0);
            printer.PrintText(358, 500, "2", "Kg", 0, 12, 20, 0);
            printer.PrintText(416, 500, "2", "Val(US $)", 0, 12, 20, 0);
            printer.PrintText(516, 500, "2", "Goods Origin", 0, 12, 20, 0);
            printer.PrintText(8, 550, "2", "1", 0, 12, 20, 0);
            printer.PrintText(40, 550, "2", "2", 0, 12, 20, 0);
            printer.PrintText(102, 550, "2", "Pages", 0, 12, 20, 0);
            printer.PrintText(350, 550, "2", "0.200", 0, 12, 20, 0);
            printer.PrintText(409, 550, "2", "10.00", 0, 12, 20, 0);
            printer.PrintText(516, 550, "2", "China", 0, 12, 20, 0);
            printer.PrintText(40, 792, "2", "2", 0, 12, 20, 0);
            printer.PrintText(95, 792, "2", "Total Gross Weight (Kg):", 0, 12, 20, 0);
            printer.PrintText(350, 792, "2", "0.400", 0, 12, 20, 0);
            printer.PrintText(420, 792, "2", "20.00", 0, 12, 20, 0);
            printer.PrintText(4, 820, "A", "I certify the particulars given in this customs declaration ", 0, 7, 11, 0);
            printer.PrintText(4, 835, "A", "are correct. This item does not contain any dangerous ", 0, 7, 11, 0);
            printer.PrintText(4, 850, "A", "article, or articles prohibited by legislation or by postal or ", 0, 7, 11, 0);
            printer.PrintText(4, 865, "A", "customs regulations. I have met all applicable export ", 0, 7, 11, 0);
            printer.PrintText(4, 880, "A", "filing requirements underthe Foreign Trade ", 0, 7, 11, 0);
            printer.PrintText(4, 895, "A", "Regulations.", 0, 7, 11, 0);
            printer.PrintText(4, 920, "2", "Sender's Signature & Date Signed:", 0, 12, 20, 0);
            printer.PrintText(530, 960, "3", "CN22", 0, 20, 30, 0);

            result = printer.PrintLabel(1, 1);
            if (result != 0)
                System.out.println("PrintLabel error " + result);
        }
    }

    //写文件到打印机
    class btnWriteFileActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Sends the chosen file's bytes unchanged through WritePort, so the file must already
            // contain commands the printer understands. The chooser opens in the working
            // directory.
            JFileChooser fc = new JFileChooser();
            fc.setCurrentDirectory(new File("."));                   //文件选择器的初始目录定为当前目录

            Component parent = new JFrame();

            if (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) //判断用户是否确认选择了文件
            {
                File file = fc.getSelectedFile();
                System.out.println("Selected file: " + file.getAbsolutePath());

                // The buffer is sized from File.length before reading, so the whole file is held
                // in memory and passed in one WritePort call.
                byte[] data = new byte[Long.valueOf(file.length()).intValue()];
                try {
                    FileInputStream in = new FileInputStream(file);
                    in.read(data);
                    in.close();

                    // WritePort runs only if opening and reading the file threw no exception; I/O
                    // errors are printed and nothing is sent.
                    int result = printer.WritePort(data, data.length);
                    if (result != 0)
                        System.out.println("WritePort error " + result);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    //打印自检页
    class btnSelfCheckActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            printer.PrintSelfCheckingPage();
        }
    }

    //下载图片
    class btnDownloadImageActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            JFileChooser fc = new JFileChooser();
            fc.setCurrentDirectory(new File("."));                    //文件选择器的初始目录定为当前目录

            // Dropping the accept-all filter leaves only bmp, jpg, jpeg and png files selectable
            // in the dialog.
            fc.removeChoosableFileFilter(fc.getAcceptAllFileFilter());
            fc.addChoosableFileFilter(new FileNameExtensionFilter("Image file", "bmp", "jpg", "jpeg", "png"));

            Component parent = new JFrame();

            if (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) //判断用户是否确认选择了文件
            {
                File file = fc.getSelectedFile();
                System.out.println("Selected file: " + file.getAbsolutePath());

                // The on-printer name depends on the language recorded at the last Open: 2 keeps
                // the first name, 6 switches to the second, and any other value keeps the default.
                String printer_img_file = "R:TEST1.GRF";
                if (language == 2)
                    printer_img_file = "R:TEST1.GRF";
                else if (language == 6)
                    printer_img_file = "A:TEST1.BMP";

                // The image must be downloaded under this name before PrintStoredImage below can
                // refer to it; if the download fails, no label is set up or printed.
                int result = printer.DownloadImage(file.getAbsolutePath(), printer_img_file, 2, 0);
                if (result != 0) {
                    System.out.println("DownloadImage error " + result);
                    return;
                }

                result = printer.SetLabelSize(800, 400);
                if (result != 0) {
                    System.out.println("SetLabelSize error " + result);
                    return;
                }

                // Draws the stored image by the name it was downloaded under, on an 800 by 400
                // label that is then printed once.
                printer.PrintStoredImage(20, 0, printer_img_file);

                result = printer.PrintLabel(1, 1);
                if (result != 0)
                    System.out.println("PrintLabel error " + result);
            }
        }
    }

    /**
     * Loads the native SDK library, sets the global font, and then builds the window. The order
     * matters: the demo's printer field is constructed during the constructor, after LoadLibrary,
     * and the components pick up the font only because it is set first.
     */
    public static void main(String[] args) {
        //加载SDK动态库
        LabelPrinter.LoadLibrary("LabelPrinterSDK");
        // Must precede the constructor, because components take their font from UIManager defaults
        // when they are created.
        initGlobalFont(new Font("Serif", Font.PLAIN, 13));//设置所有字体
        // The constructor shows the frame itself, and the listeners it registers keep the demo
        // alive, so the instance needs no reference.
        new LabelPrinterDemo();
    }
}
