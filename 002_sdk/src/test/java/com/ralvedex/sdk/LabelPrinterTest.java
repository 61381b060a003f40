package com.ralvedex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The SDK's calls that the demo doesn't make, through LabelPrinter against the printer stand-in. */
public class LabelPrinterTest {
    static final int NET = 4, BPLZ = 2, BPLA = 6;

    @BeforeClass
    public static void loadLibrary() {
        LabelPrinter.LoadLibrary("LabelPrinterSDK");
    }

    static LabelPrinter connect(int language) {
        LabelPrinter printer = new LabelPrinter();
        assertEquals(0, printer.ConnectPrinter(NET, "127.0.0.1", language));
        return printer;
    }

    @Test
    public void writePortThenReadPortGetsTheAnswer() throws Exception {
        try (PrinterStandIn standIn = new PrinterStandIn("--head-open")) {
            LabelPrinter printer = connect(BPLZ);
            byte[] query = "~HS".getBytes(StandardCharsets.US_ASCII);
            assertEquals(0, printer.WritePort(query, query.length));
            byte[] answer = new byte[256];
            int[] len = {answer.length};
            assertEquals(0, printer.ReadPort(answer, len));
            String text = new String(answer, 0, len[0], StandardCharsets.US_ASCII);
            assertTrue(text, text.startsWith("\u0002030,0,0,") && text.contains("\u0002001,0,1,0,"));
            printer.Disconnect();
        }
    }

    @Test
    public void readPortWithNothingToReadTimesOutAfterTheSetReadTimeout() throws Exception {
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            LabelPrinter printer = connect(BPLZ);
            LabelPrinter.TimeoutParams set = printer.new TimeoutParams();
            set.write_timeout = 700;
            set.read_timeout = 400;
            set.wait_time_after_read = 3;
            set.wait_time_after_write = 4;
            assertEquals(0, printer.SetPortTimeout(set));
            LabelPrinter.TimeoutParams got = printer.GetPortTimeout();
            assertEquals(Arrays.asList(700, 400, 3, 4),
                    Arrays.asList(got.write_timeout, got.read_timeout, got.wait_time_after_read, got.wait_time_after_write));

            int[] len = {16};
            long start = System.currentTimeMillis();
            assertNotEquals(0, printer.ReadPort(new byte[16], len));
            long waited = System.currentTimeMillis() - start;
            assertTrue("waited " + waited, waited >= 400 && waited < 2000);
            assertEquals(0, len[0]);
            printer.Disconnect();
        }
    }

    @Test
    public void getPrinterInfoReturnsThePrintersIdentity() throws Exception {
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            LabelPrinter printer = connect(6);
            String[] expected = {"LABELPRINTER", "LP0000000001", "2026-01-05", "2026-01-12", "2026-02-02"};
            for (int cmd = 1; cmd <= 5; cmd++) {
                byte[] info = new byte[64];
                assertEquals(0, printer.GetPrinterInfo(cmd, info));
                assertEquals(expected[cmd - 1], new String(info, StandardCharsets.US_ASCII).trim());
            }
            assertNotEquals(0, printer.GetPrinterInfo(6, new byte[64]));
            printer.Disconnect();
        }
    }

    @Test
    public void callsAfterDisconnectFail() throws Exception {
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            LabelPrinter printer = connect(BPLZ);
            assertEquals(0, printer.Disconnect());
            assertNotEquals(0, printer.WritePort(new byte[1], 1));
            assertNull(printer.GetStatus());
            assertNull(printer.GetPortTimeout());
            assertNotEquals(0, printer.Disconnect());
        }
    }

    @Test
    public void settingsFeedAndCalibrateSendTheirCommandsAtOnce() throws Exception {
        String[][] expected = {
                {"^XA^PR4^XZ", "~SD20", "~TA005", "^XA^MTT^XZ", "! U1 setvar \"print.method\" \"2\"\r\n", "^XA^LS8^LT16^XZ",
                        "^XA^POI^XZ", "^XA^MNN^XZ", "! U1 setvar \"media.columns\" \"2,24\"\r\n", "^XA^PW640^LL480^XZ",
                        "^XA^CF0^CI28^XZ", "~PH", "~JC"},
                {"\u0002KcPS4\r", "\u0002KcHE20\r", "\u0002Kf0005\r", "\u0002KcMTT\r", "\u0002KcPM2\r",
                        "\u0002KcCO0008\r\u0002KcRO0016\r", "\u0002KcPOI\r", "\u0002KcSTC\r", "\u0002KcCN2\r\u0002KcCG0024\r",
                        "\u0002KcLW0640\r\u0002M0480\r", "\u0002KcFN0\r\u0002KcCP28\r", "\u0002F", "\u0002KcAC\r"}};
        for (int language : new int[]{BPLZ, BPLA}) {
            try (PrinterStandIn standIn = new PrinterStandIn()) {
                LabelPrinter printer = connect(language);
                int[] results = {printer.SetPrintSpeed(4), printer.SetPrintDensity(10), printer.SetTearOffset(5),
                        printer.SetPrintMode(1, 0), printer.SetPrintMethod(2), printer.SetLabelOffset(8, 16),
                        printer.SetPrintDirection(1), printer.SetPaperMode(2), printer.SetColumn(2, 24),
                        printer.SetLabelSize(640, 480), printer.SetEnglishFontName("0", 28), printer.FeedLabel(),
                        printer.CalibrateLabel()};
                assertArrayEquals(new int[results.length], results);
                String all = String.join("", expected[language == BPLZ ? 0 : 1]);
                assertEquals(all, standIn.received(all));
                printer.Disconnect();
            }
        }
    }

    @Test
    public void trueTypeTextAndPdf417EndUpInTheLabel() throws Exception {
        String[] expected = {"^XA^CI28\n^FO10,20^A@N,24,16,E:ARIAL.TTF^FDLabel^FS\n"
                + "^FO30,60^BY2^B7N,12,0,4,10,N^FDPDF DATA^FS\n^PQ2,0,3,N^XZ\n",
                "\u0002L\rD11\r1911E:A00200010P024P016Label\r1z2C00000600030F0031004PDF DATA\rQ0002\r^03\rE\r"};
        for (int language : new int[]{BPLZ, BPLA}) {
            try (PrinterStandIn standIn = new PrinterStandIn()) {
                LabelPrinter printer = connect(language);
                assertEquals(0, printer.PrintTrueTypeText(10, 20, "E:ARIAL.TTF", 24, 16, "Label", 0, 0));
                assertEquals(0, printer.PrintBarcodePDF417(30, 60, 3, "PDF DATA", 4, 10, 2, 12, 0));
                assertEquals(0, printer.PrintLabel(2, 3));
                String label = expected[language == BPLZ ? 0 : 1];
                assertEquals(label, standIn.received(label));
                printer.Disconnect();
            }
        }
    }

    @Test
    public void failedCallsReturnNonzeroAndSendNothing() throws Exception {
        LabelPrinter closed = new LabelPrinter();
        assertNotEquals(0, closed.PrintText(0, 0, "2", "x", 10, 10, 0, 0));
        assertNotEquals(0, closed.PrintLabel(1, 1));
        File unreadable = File.createTempFile("image", ".png");
        Files.write(unreadable.toPath(), "not an image".getBytes(StandardCharsets.US_ASCII));
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            LabelPrinter printer = connect(BPLA);
            assertNotEquals(0, printer.PrintImageFile(0, 0, "missing.bmp"));
            assertNotEquals(0, printer.PrintImageFile(0, 0, unreadable.getPath()));
            assertNotEquals(0, printer.DownloadImage(unreadable.getPath(), "A:TEST1.BMP", 2, 0));
            assertNotEquals(0, printer.PrintBarcode1D(0, 0, 0x50, 0, "123", 80, 1, 2, 4));
            assertEquals(0, printer.PrintText(5, 6, "2", "only", 1, 1, 0, 0));
            assertEquals(0, printer.PrintLabel(1, 1));
            String label = "\u0002L\rD11\r1211000" + "00060005only\rQ0001\r^01\rE\r";
            assertEquals(label, standIn.received(label));
            printer.Disconnect();
        }
    }
}
