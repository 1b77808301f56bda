/*
 * Stops a named service by running a platform-specific shell script through the RDK command-line
 * helper, then reports the command's standard output as an output parameter. execute builds a
 * ScriptAction from getScripts, getInput and getOutput and turns it into a CliCommand. It runs
 * that command either inline or on a new thread, copies standard output into executionoutput1, and
 * returns a success result whose message passes through input and output placeholder replacement.
 * The parameter lists are built once and cached in fields, so they hold the field values present
 * at their first call.
 */
package com.ca.mysql;

import com.ca.nolio.rdk.dto.CliCommand;
import com.ca.nolio.rdk.dto.ExecutionResult;
import com.ca.nolio.rdk.dto.FilterType;
import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.OS;
import com.ca.nolio.rdk.dto.OutputParam;
import com.ca.nolio.rdk.dto.Script;
import com.ca.nolio.rdk.dto.ScriptAction;
import com.ca.nolio.rdk.dto.Shell;
import com.ca.nolio.rdk.dto.VarType;
import com.ca.nolio.rdk.dto.exception.ActionException;
import com.ca.nolio.rdk.template.helper.CommandLineExecutorHelper;
import com.ca.nolio.rdk.template.helper.ReplacementsHelper;
import com.nolio.platform.shared.api.ActionDescriptor;
import com.nolio.platform.shared.api.ActionResult;
import com.nolio.platform.shared.api.ParameterDescriptor;
import com.nolio.platform.shared.datamodel.Action;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@ActionDescriptor( 
	name = "MySQL - Stop Service", 
	description = "Stop the MySQL service.",
	category = "MySQL") 
public class MySQLStopService extends Action {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MySQLStopService.class);
	private static final String SCAPE_CHAR = "\\";
	/**
	 * Name of the file that createOutputLocationFile writes inside the output directory it is
	 * given.
	 */
	private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";
	/**
	 * Built on the first call to getInput and reused afterwards; null means the list has not been
	 * built yet.
	 */
	private List<InputParam> inputParameters = null;
	private List<OutputParam> outputParameters = null;
	/**
	 * Set by execute, either directly or from the background thread, and read by
	 * populateOutputParameters.
	 */
	private ExecutionResult execResult = null;

	/*  Specifies the name of the service */
	@ParameterDescriptor(
		name = "Service Name", 
		description = "Service name",
		out = false, 
		in = true, 
		nullable = false, 
		order = 10, 
		defaultValueAsString = "")  
	private String servicename1;
	
	/**
 	 * The output parameter for Standard out from the command execution
 	 */
	@ParameterDescriptor(
		name = "Execution Output", 
		description = "Standard out from the command execution.",
		out = true, 
		in = false)  
	private String executionoutput1;
	
	
	public String getservicename1() {
		return this.servicename1;
	}

	public void setservicename1(final String param) {
		this.servicename1 = param;
	}
	public String getexecutionoutput1() {
		return this.executionoutput1;
	}
	
	public void setexecutionoutput1(final String param) {
		this.executionoutput1 = param;
	}
	
	
	/**
	 * The script runs inline when the CliCommand asks to wait; otherwise a thread is started and
	 * execute carries on without joining it. Exceptions in that thread are only logged and do not
	 * change the returned ActionResult. Any exception while building or running the command inline
	 * becomes a failed ActionResult carrying the exception message.
	 */
	@Override
	public ActionResult execute() {
		try {
			// getScriptAction builds a new ScriptAction, with new Script objects, on every call.
			final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(this.getScriptAction());
			if (cliCommand.getWaitForProcessToFinish()) {
				this.execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
			}
			else {
				new Thread() {
					public void run() {
						try {
							execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
						}
						catch (Exception e) {
							log.error("Caught exception during background process execution.", e);
						}
					}
				}.start();
			}
		}
		catch (Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.getMessage());
		}
		// Reached only when nothing above threw; a null execResult makes populateOutputParameters
		// return without touching executionoutput1.
		this.populateOutputParameters(this.execResult);
		return this.getActionResult();
	}
	

	/**
	 * A null or empty result leaves executionoutput1 unchanged, and so does null or empty standard
	 * output, because isNotEmpty is false for both.
	 */
	private void populateOutputParameters(final ExecutionResult executionResult) {
		if (executionResult == null) {
			return;
		}
		if (executionResult.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}
		/* Populate Execution Output */
		if (StringUtils.isNotEmpty(executionResult.getStandardOutput())) {
			final String outputValue =  executionResult.getStandardOutput();
			try {
				// [\s\S] matches every character, newlines included, so the greedy match from
				// index 0 takes the whole output. For "Stopped\r\n" the group is "Stopped\r\n".
				// Because the input here is non-empty, find always succeeds and match is never
				// null.
				final Pattern pattern = Pattern.compile("[\\s\\S]*");
				final Matcher matcher = pattern.matcher(outputValue);
				String match = null;
				if (matcher.find()) {
					match = matcher.group();
				}
				this.executionoutput1 =  String.valueOf(match);
			}
			catch (final PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
			}
			catch (final Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}
	}
	
	/**
	 * Runs the fixed message through input and then output placeholder replacement, using the
	 * cached parameter lists. If either replacement throws, the error is logged and null is
	 * returned instead of a result.
	 */
	private ActionResult getActionResult() {
		ActionResult actionResult = null;
		try {
			
			final String message = ReplacementsHelper.replaceInputParameters("Execution succeeded.", this.getInput());
			actionResult = new ActionResult(true, ReplacementsHelper.replaceOutputParameters(message, this.getOutput()));
			
		} catch (Exception e) {
			log.error("There was an error on the replacement of parameters", e);
		}
		return actionResult;
	}
	
	/**
	 * Creates outputLocation and any missing parents, then writes fileContent to SCRIPT_OUTPUT
	 * inside it. A null overwrite fails when it is unboxed. Security and IO failures are logged
	 * and rethrown as ActionException with the cause attached.
	 */
	private void createOutputLocationFile(final String outputLocation,
			final String fileContent, 
			final Boolean overwrite) 
			throws ActionException {
		final File outputDir = new File(outputLocation);
		if (!outputDir.exists()) {
			try {
				outputDir.mkdirs();
			}
			catch (SecurityException ex) {
				log.error("Caught security exception while creating output location: " + outputLocation);
				throw new ActionException("Security exception while creating output location: " + ex.getMessage(), ex);
			}
		}
		final String fileOutputLocation = outputLocation + File.separator + SCRIPT_OUTPUT;
		try {
		    // The second FileWriter argument means append, hence the negation: overwrite true
		    // truncates the file, false appends to it.
		    FileWriter fileWriter = new FileWriter(fileOutputLocation, !overwrite);
		    fileWriter.write(fileContent);
		    fileWriter.flush();
		    fileWriter.close();
		} catch (IOException ex) {
			log.error("Caught IO exception during writing to file");
			throw new ActionException("IO exception during writing to file: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Maps the display name "Service Name" to the variable name servicename; the value is taken
	 * from servicename1 on the first call only.
	 */
	private List<InputParam> getInput() {
		if (this.inputParameters == null) {

			this.inputParameters = new ArrayList<InputParam>();
			InputParam param = null;
			
			param = new InputParam();
			param.setName("Service Name");
			param.setVariableName("servicename");
			param.setType(VarType.String);
			param.setValue(this.servicename1);
			this.inputParameters.add(param);
		}
		return this.inputParameters;
	}

	/**
	 * The filter value is copied from executionoutput1 when the list is first built, which happens
	 * inside getScriptAction before the command runs.
	 */
	private List<OutputParam> getOutput() {
		if(this.outputParameters == null) {
			this.outputParameters = new ArrayList<OutputParam>();

			OutputParam param = null;

			param = new OutputParam();
			param.setName("Execution Output");
			param.setVariableName("executionoutput");
			param.setType(VarType.String);
			param.setFilterType(FilterType.REGEX);
			param.setFilterValue(this.executionoutput1);
			this.outputParameters.add(param);
		}
		return this.outputParameters;	
	}

	/**
	 * Returns one Script per OS. Each has an empty exec dir, a timeout of 30, overwrite and wait
	 * flags set, and its own environment variable list.
	 */
	private List<Script> getScripts() {
		final List<Script> sl = new ArrayList<Script>();
		Script s;
		
		//Windows script
		s = new Script();
		s.setOsType(OS.WINDOWS);
		// ${Service Name} uses the same text as the input parameter's display name.
		s.setContent("net stop ${Service Name}");
		s.setExecDir("");
		s.setTimeout(30);
		s.setOverwriteOutput(true);
		s.setWaitForProcess(true);
		s.setEnvVariables(new ArrayList<>());
		sl.add(s);
		
		//Linux script
		s = new Script();
		s.setOsType(OS.LINUX);
		// the Service Name, mysqld when none is given
		s.setContent("sudo service \"${servicename:-mysqld}\" stop");
		s.setExecDir("");
		s.setTimeout(30);
		s.setOverwriteOutput(true);
		s.setWaitForProcess(true);
		// The service name reaches the Linux script as the servicename environment variable
		// instead of being spliced into the command text.
		final List<Object[]> envVariables = new ArrayList<Object[]>();
		envVariables.add(new Object[] {"servicename", "${Service Name}"});
		s.setEnvVariables(envVariables);
		sl.add(s);
		
		return sl;
	}

	/**
	 * Name, description and success message repeat the values in the ActionDescriptor, while the
	 * category is set empty here.
	 */
	private ScriptAction getScriptAction() {
		final ScriptAction a = new ScriptAction();
		a.setShellType(Shell.DEFAULT_OS);
		a.setScripts(this.getScripts());
		a.setInputParamList(this.getInput());
		a.setOutputParamList(this.getOutput());
		a.setName("MySQL - Stop Service");
		a.setDescription("Stop the MySQL service.");
		a.setCategory("");
		a.setSuccessMessage("Execution succeeded.");
		return a;
	}
}
