/*
 * getExecutionCommand picks the first script whose OS matches os.name, fills ${Name} placeholders
 * in its content, directory and environment values, and wraps it for cmd /c or /bin/sh -c; with no
 * match it throws. executeCommand runs the command with output in temp files, kills it and its
 * descendants on timeout, throws on nonzero exit, and returns standard output.
 */
package com.ca.nolio.rdk.template.helper;

import com.ca.nolio.rdk.dto.CliCommand;
import com.ca.nolio.rdk.dto.ExecutionResult;
import com.ca.nolio.rdk.dto.OS;
import com.ca.nolio.rdk.dto.Script;
import com.ca.nolio.rdk.dto.ScriptAction;
import com.ca.nolio.rdk.dto.exception.ActionException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the automation platform's CommandLineExecutorHelper, written from this project's callers:
 * picks the script for the OS it runs on, fills its parameters, and runs it with the OS's shell and the
 * script's environment variables (each a {name, value} pair, the value filled like the script).
 */
public class CommandLineExecutorHelper {

	public static CliCommand getExecutionCommand(ScriptAction scriptAction) throws ActionException {
		boolean windows = System.getProperty("os.name").startsWith("Windows");
		OS os = windows ? OS.WINDOWS : OS.LINUX;
		for (Script script : scriptAction.getScripts()) {
			if (script.getOsType() == os) {
				String content = ReplacementsHelper.replaceInputParameters(script.getContent(), scriptAction.getInputParamList());
				String execDir = ReplacementsHelper.replaceInputParameters(script.getExecDir(), scriptAction.getInputParamList());
				Map<String, String> environment = new HashMap<>();
				for (Object variable : script.getEnvVariables()) {
					Object[] pair = (Object[]) variable;
					environment.put(pair[0].toString(), ReplacementsHelper.replaceInputParameters(pair[1].toString(), scriptAction.getInputParamList()));
				}
				List<String> command = windows ? List.of("cmd", "/c", content) : List.of("/bin/sh", "-c", content);
				return new CliCommand(command, environment, execDir, script.getTimeout(), script.isWaitForProcess());
			}
		}
		throw new ActionException("No script for " + os, null);
	}

	public static ExecutionResult executeCommand(CliCommand cliCommand) throws ActionException {
		Path out = null;
		Path err = null;
		try {
			// files rather than pipes, so that a daemon the command leaves behind cannot hold the output open
			out = Files.createTempFile("rdk", ".out");
			err = Files.createTempFile("rdk", ".err");
			ProcessBuilder builder = new ProcessBuilder(cliCommand.getCommand())
					.redirectOutput(out.toFile())
					.redirectError(err.toFile());
			builder.environment().putAll(cliCommand.getEnvironment());
			if (!cliCommand.getExecDir().isEmpty()) {
				builder.directory(new File(cliCommand.getExecDir()));
			}
			Process process = builder.start();
			process.getOutputStream().close();
			if (!process.waitFor(cliCommand.getTimeout(), TimeUnit.SECONDS)) {
				process.descendants().forEach(ProcessHandle::destroyForcibly);
				process.destroyForcibly();
				throw new ActionException("Command timed out after " + cliCommand.getTimeout() + " seconds", null);
			}
			if (process.exitValue() != 0) {
				throw new ActionException("Command failed with exit code " + process.exitValue() + ": " + read(err), null);
			}
			return new ExecutionResult(read(out));
		} catch (IOException e) {
			throw new ActionException("Command could not be run: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ActionException("Command was interrupted", e);
		} finally {
			delete(out);
			delete(err);
		}
	}

	private static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	private static void delete(Path file) {
		if (file != null) {
			file.toFile().delete();
		}
	}
}
