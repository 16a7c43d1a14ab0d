package com.pelbevio.ukrtv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Starts the TV server stand-in (stubs/TvServer.java) in a JVM of its own on the given loopback
 * addresses, and stops it after; stubs/hosts points the app's host names at them.
 */
public class TvServerRule extends ExternalResource {

    private final List<String> addresses;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private Process server;

    public TvServerRule(String... addresses)
    {
        this.addresses = Arrays.asList(addresses);
    }

    /** The requests the server has answered, as "METHOD host/path?query". */
    public List<String> requests()
    {
        // A copy, so callers can iterate while the reader thread keeps adding.
        return new ArrayList<String>(requests);
    }

    @Override
    protected void before() throws IOException
    {
        List<String> command = new ArrayList<String>();
        // The same JDK that runs the tests runs the server as a single source file.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("stubs/TvServer.java");
        command.addAll(addresses);
        // Merges stderr into stdout so the one reader below drains both and the server can't block
        // on a full pipe.
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the ready line, so no test connects before the ports are bound.
        String line = out.readLine();
        while (line != null && !line.startsWith("TV server ready"))
            line = out.readLine();
        // Output ending before the ready line means the process has exited.
        if (line == null)
            throw new IllegalStateException("The TV server stand-in did not start");
        Thread reader = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // Each later line is one request, printed as "METHOD host/path?query".
                    for (String request = out.readLine(); request != null; request = out.readLine())
                        requests.add(request);
                }
                catch (IOException e)
                {
                    // the server has stopped
                }
            }
        };
        // Daemon, so a read that never returns cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    protected void after()
    {
        server.destroy();
        try
        {
            server.waitFor();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper, as the device does, while the app's own threads work, until done holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // 200 rounds of 50 ms allow about ten seconds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked again after the loop, so a timeout fails the test instead of passing quietly.
        assertTrue(done.getAsBoolean());
    }
}
