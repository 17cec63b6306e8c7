/*
 * Runs flexmon in a separate JVM, the way a user would, and checks its exit status and output. The
 * first test covers the usage text and a missing Spy address. The second starts a local HTTP
 * server and checks that a reset request arrives with its name intact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class FlexmonTest
{
    /** Runs flexmon as its user does, in its own JVM; returns {exit status, stdout, stderr}. */
    static String[] flexmon(String... args) throws Exception
    {
        // Uses the same Java executable and classpath as the test run, so the child JVM can load
        // the flexmon main class.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "flexmon"));
        cmd.addAll(Arrays.asList(args));
        // Stderr goes to a file, so only stdout is a pipe, and it is read to the end before
        // waitFor; the child cannot stall on a full stderr pipe.
        File err = File.createTempFile("flexmon", ".err");
        Process p = new ProcessBuilder(cmd).redirectError(err).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        // The exit status becomes a string so it can be compared with "0" or "1" like the other
        // results.
        return new String[] {"" + p.waitFor(), out, new String(java.nio.file.Files.readAllBytes(err.toPath()), "UTF-8")};
    }

    @Test
    public void usageAndMissingAddress() throws Exception
    {
        String[] r = flexmon();
        assertEquals("1", r[0]);
        assertTrue(r[1], r[1].startsWith("Usage: "));

        // A path given without -a must fail with the missing-address error.
        r = flexmon("/host/proc/noun/metric");
        assertEquals("1", r[0]);
        assertTrue(r[2], r[2].contains("error: no Spy address"));
    }

    @Test
    public void resetSendsNamesWithSpacesAndBrackets() throws Exception
    {
        List<String> queries = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back when building the -a
        // argument.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Spy", ex -> {
            // The query is decoded, so the assertion can use plain spaces and brackets.
            queries.add(URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
            // A length of -1 sends a 200 response with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try
        {
            String[] r = flexmon("-reset", "-a", "127.0.0.1:" + server.getAddress().getPort(), "/oc4j/Task Manager [1]");
            assertEquals(r[2], "0", r[0]);
            assertEquals(Arrays.asList("operation=reset&name=/oc4j/Task Manager [1]"), queries);
        }
        finally
        {
            server.stop(0);
        }
    }
}
