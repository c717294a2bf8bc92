/*
 * Runs the Persistence tool's main in a separate JVM, using the current Java binary and classpath,
 * then checks its exit code and output streams.
 */
package com.brarilix.suite.license.persistence;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The Persistence tool, run as its own program: the persistence library's stand-in refuses every
 * operation.
 */
class PersistenceTest {

    /**
     * Builds "java -cp <classpath> <class> args…"; waitFor blocks until the process ends, so
     * exitValue can be read without an exception.
     */
    private static Process run(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = Persistence.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).start();
        process.waitFor();
        return process;
    }

    @Test
    void operationsReportTheRefusal() throws Exception {
        // Each of -c, -r and -t must exit with 3 and report the status on stderr.
        for (String option : new String[] {"-c", "-r", "-t"}) {
            Process process = run(option);
            assertThat(process.exitValue()).as(option).isEqualTo(3);
            assertThat(new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8))
                    .contains("Failed with status 510003");
        }
    }

    @Test
    void wrongOptionPrintsUsage() throws Exception {
        // An unknown option exits with 0 and prints the usage text on stdout.
        Process process = run("-x");
        assertThat(process.exitValue()).isZero();
        assertThat(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .contains("Invalid command line option", "Usage:");
    }
}
