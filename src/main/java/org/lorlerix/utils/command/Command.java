/*
 * Runs an external program in a folder and captures its results. Standard output and error go to
 * temporary files, and the outcome is summed up as an error flag. The expected order is:
 * construct, optionally add arguments and set the timeout and printing, call execute, then read
 * getOutputFile, isErrorInProcess and getErrorOutputLines. Until execute runs, the output file is
 * null and the error list is empty. Another execute call makes new files and overwrites all three.
 */
package org.lorlerix.utils.command;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

public class Command {

    private final Logger logger = LoggerFactory.getLogger(Command.class);

    private final String folder;
    private final List<String> args;
    /**
     * Seconds; the default 0 makes execute kill any process that has not already ended when
     * waiting starts.
     */
    private long timeout;
    /**
     * Only controls logging of standard output; the file stays available through getOutputFile
     * either way.
     */
    private boolean printOutput = true;
    private boolean errorInProcess;
    private File outputFile;
    private List<String> errorOutputLines = new ArrayList<>();

    public Command(String folder, String... args) {
        this.folder = folder;
        // Copied into a mutable list so addArgs can append; the first element is the program to
        // run.
        this.args = new ArrayList<>(Arrays.asList(args));
    }

    public void addArgs(String... args) {
        this.args.addAll(Arrays.asList(args));
    }

    public List<String> getArgs() {
        return args;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setPrintOutput(boolean printOutput) {
        this.printOutput = printOutput;
    }

    public void execute() {
        try {
            // Both files are kept until the JVM ends, so the caller can still read the output
            // after execute returns.
            outputFile = File.createTempFile("command-output", ".txt");
            outputFile.deleteOnExit();
            File errorFile = File.createTempFile("command-error", ".txt");
            errorFile.deleteOnExit();
            // Redirecting to files rather than pipes means a program that writes a lot cannot
            // block on a full pipe while nobody reads it.
            Process process = new ProcessBuilder(args).directory(new File(folder))
                    .redirectOutput(outputFile).redirectError(errorFile).start();
            if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
                logger.error("'{}' did not end within {} seconds and was killed", String.join(" ", args), timeout);
                // Waits after the forced kill so the process has ended before its files are read
                // below.
                process.destroyForcibly().waitFor();
                errorInProcess = true;
            } else {
                // Any nonzero exit code counts as an error, with no distinction between codes.
                errorInProcess = process.exitValue() != 0;
            }
            if (printOutput) {
                Files.readAllLines(outputFile.toPath()).forEach(logger::info);
            }
            // Standard error is always read and logged, even when printOutput is off or the
            // process was killed.
            errorOutputLines = Files.readAllLines(errorFile.toPath());
            errorOutputLines.forEach(logger::info);
        } catch (IOException e) {
            logger.error("Could not run '{}': {}", String.join(" ", args), e.getMessage());
            errorInProcess = true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so callers up the stack can still
            // see it.
            Thread.currentThread().interrupt();
            errorInProcess = true;
        }
    }

    public File getOutputFile() {
        return outputFile;
    }

    public boolean isErrorInProcess() {
        return errorInProcess;
    }

    public List<String> getErrorOutputLines() {
        return errorOutputLines;
    }
}
