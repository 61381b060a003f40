package com.ralvedex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The SDK's calls that the demo doesn't make, through LabelPrinter against the printer stand-in. */
public class LabelPrinterTest {
    static final int NET = 4, BPLZ = 2;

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
}
