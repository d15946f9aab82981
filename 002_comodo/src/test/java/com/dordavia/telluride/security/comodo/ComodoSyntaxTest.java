/*
 * Starts ComodoClientMain in a separate JVM for each of four bad argument sets, all at once. It
 * then checks each exit code and the message each run printed or logged, and finally that no
 * client id reached the client config.
 */
package com.dordavia.telluride.security.comodo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * ComodoClientMain's syntax errors, each in a JVM of its own (main exits), all started at once.
 */
public class ComodoSyntaxTest {

    @Test
    public void syntaxErrorsAreReportedAndNothingIsEnrolled() throws Exception {
        ComodoFixture fixture = new ComodoFixture("syntax", false);
        String config = fixture.configFile().getPath();
        List<Process> runs = new ArrayList<Process>();
        // Runs 0, 2 and 3 must give the syntax message, and run 1 the missing-config message.
        String[][] arguments = {{"STORE004"}, {"STORE004", "missing.properties", "ALL"},
                {"STORE004", config, "DOWNLOAD_CERTIFICATE_AND_REGISTER_TO_OAUTH"}, {"STORE004", config, "RENEW"}};
        for (int i = 0; i < arguments.length; i++) {
            // A working folder per run keeps each run's comodo-client.log apart. Run 2's log is
            // read from its folder.
            File folder = new File(fixture.dir, "run" + i);
            folder.mkdirs();
            // Uses the same java binary and class path as this test JVM.
            List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), ComodoClientMain.class.getName()));
            command.addAll(Arrays.asList(arguments[i]));
            runs.add(new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start());
        }
        for (int i = 0; i < arguments.length; i++) {
            File folder = new File(fixture.dir, "run" + i);
            // Output is drained before waitFor so a child that fills the pipe can't block.
            String printed = read(runs.get(i).getInputStream());
            // Even a syntax error must end with exit code 0.
            assertEquals(0, runs.get(i).waitFor());
            String expected = i == 1 ? "Config file missing.properties is missing" : "Syntax:- Java ComodoClientMain";
            // Run 2's message is looked for in its log file, the others in the merged stdout and
            // stderr.
            String where = i == 2 ? new String(Files.readAllBytes(new File(folder, "comodo-client.log").toPath()), StandardCharsets.UTF_8) : printed;
            assertTrue(where, where.contains(expected));
        }
        assertEquals(null, fixture.clientConfig().getProperty("security.clientid"));
        fixture.standIn.stop();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            all.write(buffer, 0, n);
        }
        return new String(all.toByteArray(), StandardCharsets.UTF_8);
    }
}
