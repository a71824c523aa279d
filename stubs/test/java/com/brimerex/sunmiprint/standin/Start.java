/*
 * The start: runs the app under Robolectric, with the page, the user and the printer played by
 * the stand-ins of this folder. Usage (see README): Start [--no-printer] [STEPS-FILE], steps read
 * one a line from the file, or from standard input when none is named.
 */
package com.brimerex.sunmiprint.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

public final class Start {
    private Start() {}

    public static void main(String[] args) {
        String steps = "-";
        boolean printer = true;
        for (String arg : args) {
            if (arg.equals("--no-printer")) printer = false;
            else steps = arg;
        }
        // Robolectric runs Session in a class loader of its own: the options cross as properties.
        System.setProperty("start.steps", steps);
        System.setProperty("start.printer", String.valueOf(printer));
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = RecordingWebView.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Page page = new Page(Boolean.parseBoolean(System.getProperty("start.printer")));
            System.out.print(page.settle());
            String steps = System.getProperty("start.steps");
            try (BufferedReader in = steps.equals("-")
                    ? new BufferedReader(new InputStreamReader(System.in))
                    : Files.newBufferedReader(Path.of(steps))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.isBlank() || line.startsWith("#")) continue;
                    System.out.println("> " + line);
                    try {
                        System.out.print(page.step(line));
                    } catch (Exception e) {
                        System.out.println("step failed: " + e);
                    }
                    System.out.flush();
                }
            }
        }
    }
}
