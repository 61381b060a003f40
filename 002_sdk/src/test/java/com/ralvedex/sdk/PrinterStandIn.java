package com.ralvedex.sdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs stubs/printer.py, the printer stand-in, for one test, in the folder target/printer, which it
 * empties first.
 */
public class PrinterStandIn implements AutoCloseable {
    public static final File DIR = new File("target/printer").getAbsoluteFile();
    private final Process process;

    public PrinterStandIn(String... flags) throws IOException {
        DIR.mkdirs();
        // Clearing the folder keeps a received file from an earlier test from being read as this
        // test's output.
        for (File file : DIR.listFiles()) {
            file.delete();
        }
        List<String> command = new ArrayList<>(Arrays.asList("python3", "../stubs/printer.py", DIR.getPath()));
        command.addAll(Arrays.asList(flags));
        // Merging stderr into stdout lets a startup error appear as the first line, and so in the
        // exception message.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("printer ready")) {
            throw new IOException("printer stand-in did not start: " + line);
        }
    }

    /** All bytes received so far, one char a byte, once they hold text (or after five seconds). */
    public String received(String text) throws Exception {
        File file = new File(DIR, "received");
        String got = "";
        // Polls every 50 ms and returns whatever was read even on timeout, so a failed assertion
        // shows the actual bytes.
        for (long end = System.currentTimeMillis() + 5000; !got.contains(text) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            // ISO-8859-1 maps each byte to exactly one char, so binary data survives.
            got = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
        }
        return got;
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
