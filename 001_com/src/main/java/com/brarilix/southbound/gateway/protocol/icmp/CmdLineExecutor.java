/*
 * Runs an external command as a child process and delivers its merged stdout and stderr text,
 * together with the exit code, as a Mono that does the work on subscription. execute picks a
 * strategy from the constant USE_THREAD; with it false, executeInline reads all output on the
 * subscribing thread and then waits for exit. The threaded variant instead hands the stream to a
 * StreamGobbler thread and completes the sink from the process's onExit future. In both paths
 * output lines are appended without separators, so line breaks are lost.
 */
package com.brarilix.southbound.gateway.protocol.icmp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Mono;

@Slf4j
public class CmdLineExecutor {

    private CmdLineExecutor() {}

    /**
     * Being a false constant, this makes execute always take executeInline; the threaded path runs
     * only when called directly from this package.
     */
    static final boolean USE_THREAD = false;

    @RequiredArgsConstructor
    public static class CmdResult {
        public final String output;
        public final int rc;

        @Override
        public String toString() {
            return "CmdResult{" +
                    "stdout='" + output + '\'' +
                    ", rc=" + rc +
                    '}';
        }
    }

    public static Mono<CmdResult> execute(String[] cmd) {
        return USE_THREAD ? executeUsingAdditionalThread(cmd) : executeInline(cmd);
    }

    static Mono<CmdResult> executeUsingAdditionalThread(String[] cmd) {
        return Mono.create(sink -> {
            try {

                ProcessBuilder builder = new ProcessBuilder(cmd);

                // Merging stderr into stdout leaves one pipe to drain, and CmdResult.output then
                // holds both streams.
                builder.redirectErrorStream(true);

                Process p = builder.start();

                StreamGobbler outGobbler = new StreamGobbler(p.getInputStream());

                outGobbler.start();

                // getOutput and run share the gobbler's monitor, so a getOutput call made while
                // run is still reading waits for it to finish.
                p.onExit().thenRun(() -> {
                            sink.success(new CmdResult(outGobbler.getOutput(), p.exitValue()));
                        }
                );
            } catch (IOException e) {
                log.error("exception while executing command " + e);
                sink.error(e);
            }
        });
    }

    static Mono<CmdResult> executeInline(String[] cmd) {
        return Mono.create(sink -> {
            try {
                ProcessBuilder builder = new ProcessBuilder(cmd);
                builder.redirectErrorStream(true);
                Process p = builder.start();

                StringBuilder sb = new StringBuilder();
                // The output is read to end of stream before waiting, so the child is not left
                // blocked writing to a full pipe while this thread waits.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }

                    // Waiting here is what makes exitValue below valid; Process.exitValue throws
                    // IllegalThreadStateException if the process has not yet ended.
                    p.waitFor();
                }

                sink.success(new CmdResult(sb.toString(), p.exitValue()));

            } catch (InterruptedException e) {
                // Restores the interrupt flag that waitFor cleared before the error is passed to
                // the subscriber.
                Thread.currentThread().interrupt();
                sink.error(e);
            } catch (Exception e) {
                log.error("exception while executing command " + e);
                sink.error(e);
            }
        });
    }

    private static class StreamGobbler extends Thread {

        protected InputStream is;
        /**
         * Starts empty, so getOutput returns an empty string if reading fails with an IOException.
         */
        protected String output = "";

        StreamGobbler(InputStream is) {
            this.is = is;
        }

        synchronized public String getOutput() {
            return output;
        }

        @Override
        synchronized public void run() {
            try (InputStreamReader isr = new InputStreamReader(is)) {
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                output = sb.toString();
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(CmdLineExecutor.StreamGobbler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
