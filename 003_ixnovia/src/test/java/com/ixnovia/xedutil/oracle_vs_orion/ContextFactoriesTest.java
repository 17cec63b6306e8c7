package com.ixnovia.xedutil.oracle_vs_orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Test;

/**
 * The four context factories, with 002_com off this test's class path, look a name up in the server started the
 * README's way (from a copy of 002_com's config with the admin user activated).
 */
public class ContextFactoriesTest {

    @Test(timeout = 120000)
    public void eachFactoryLooksUpTheDemoQueue() throws Exception {
        // The home is also the child's working directory, so the relative "config/server.xml"
        // resolves inside it.
        Path home = Files.createTempDirectory("server");
        for (String dir : new String[] {"config", "default-web-app"}) {
            Path from = Paths.get("../002_com", dir);
            try (Stream<Path> paths = Files.walk(from)) {
                for (Path p : (Iterable<Path>) paths::iterator) {
                    // Relativizing against the parent keeps the top folder:
                    // ../002_com/config/server.xml lands at home/config/server.xml. Files.walk
                    // lists a directory before its contents, and copying a directory creates it
                    // empty, so targets exist before their files are copied.
                    Files.copy(p, home.resolve(from.getParent().relativize(p).toString()));
                }
            }
        }
        Path principals = home.resolve("config/principals.xml");
        // Replaces every deactivated="true" with the password that SECURITY_CREDENTIALS sends
        // below.
        Files.writeString(principals, Files.readString(principals).replace("deactivated=\"true\"", "password=\"secret\""));
        String cp = String.join(File.pathSeparator, new File("../002_com/target/classes").getAbsolutePath(),
                new File("../001_part/target/classes").getAbsolutePath(), new File("../002_com/target/lib").getAbsolutePath() + "/*");
        // Merging stderr into "out" lets the wait loop see all server output in one file.
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports", "java.base/sun.security.action=ALL-UNNAMED", "-cp", cp,
                "com.dorbevel.server.ApplicationServer", "-config", "config/server.xml")
                .directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("out").toFile()).start();
        try {
            // A 60 s deadline, inside the 120 s test timeout, leaves time for the lookups and
            // cleanup.
            long end = System.currentTimeMillis() + 60000;
            // Stops on the marker, on server exit, or at the deadline, rereading the whole file
            // each time.
            while (!Files.readString(home.resolve("out")).contains(" initialized") && server.isAlive() && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            // On failure the message is the complete server output.
            assertTrue(Files.readString(home.resolve("out")), Files.readString(home.resolve("out")).contains(" initialized"));
            for (Class<?> factory : new Class<?>[] {OracleClientFactory.class, OracleRMIFactory.class, OrionClientFactory.class, OrionRMIFactory.class}) {
                Hashtable<String, String> env = new Hashtable<String, String>();
                env.put(Context.INITIAL_CONTEXT_FACTORY, factory.getName());
                env.put(Context.PROVIDER_URL, "ormi://localhost:23791");
                env.put(Context.SECURITY_PRINCIPAL, "admin");
                env.put(Context.SECURITY_CREDENTIALS, "secret");
                Object queue = new InitialContext(env).lookup("jms/demoQueue");
                // Reflection reads the queue name without a compile-time type for the queue; the
                // factory name labels a failure.
                assertEquals(factory.getName(), "Demo Queue", queue.getClass().getMethod("getQueueName").invoke(queue));
            }
        } finally {
            server.destroy();
            // Waiting for exit lets the process let go of its files before they are deleted.
            server.waitFor();
            try (Stream<Path> paths = Files.walk(home)) {
                // Reverse order puts children before their parents, so each directory is empty
                // when deleted.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
