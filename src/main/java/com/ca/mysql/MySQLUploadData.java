/*
 * Loads rows from a file into a MySQL table by running the mysql client with a LOAD DATA LOCAL
 * INFILE statement, then reports the client's standard output. execute builds a ScriptAction from
 * getScripts and the six cached input parameters plus one output parameter. It then turns that
 * action into a CliCommand and runs it inline or on a new thread. Standard output is copied into
 * executionoutput1, and a success result is built after placeholder replacement. On both platforms
 * the password travels as the MYSQL_PWD environment variable, which the mysql client reads, so it
 * never appears on the command line.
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
	name = "MySQL - Upload Data", 
	description = "Restore a database into the MySQL server from a file.",
	category = "MySQL") 
public class MySQLUploadData extends Action {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MySQLUploadData.class);
	private static final String SCAPE_CHAR = "\\";
	/**
	 * Name of the file that createOutputLocationFile writes inside the output directory it is
	 * given.
	 */
	private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";
	/**
	 * Built on the first call to getInput and reused afterwards, so later setter calls do not
	 * change the listed values.
	 */
	private List<InputParam> inputParameters = null;
	private List<OutputParam> outputParameters = null;
	/**
	 * Set by execute, either directly or from the background thread, and read by
	 * populateOutputParameters.
	 */
	private ExecutionResult execResult = null;

	@ParameterDescriptor(
		name = "Working Directory", 
		description = "The MySQL working directory.",
		out = false, 
		in = true, 
		nullable = true, 
		order = 10, 
		defaultValueAsString = "")  
	private String workingdirectory1;
	
	/**
 	 * The input parameter for The username to authenticate with the database.
 	 */
	@ParameterDescriptor(
		name = "Username", 
		description = "The username to authenticate with the database.",
		out = false, 
		in = true, 
		nullable = true, 
		order = 20, 
		defaultValueAsString = "")  
	private String username2;
	
	/**
 	 * The input parameter for The password to authenticate with the database.
 	 */
	@ParameterDescriptor(
		name = "Password", 
		description = "The password to authenticate with the database.",
		out = false, 
		in = true, 
		nullable = true, 
		order = 30, 
		defaultValueAsString = "")  
	private String password3;
	
	/**
 	 * The input parameter for The name of the database to use for this action.
 	 */
	@ParameterDescriptor(
		name = "Database Name", 
		description = "The name of the database to use for this action.",
		out = false, 
		in = true, 
		nullable = true, 
		order = 40, 
		defaultValueAsString = "")  
	private String databasename4;
	
	/**
 	 * The input parameter for The name of the table to use for this action.
 	 */
	@ParameterDescriptor(
		name = "Table Name", 
		description = "The name of the table to use for this action.",
		out = false, 
		in = true, 
		nullable = true, 
		order = 50, 
		defaultValueAsString = "")  
	private String tablename5;
	
	/**
 	 * The input parameter for The full path to the file to use.
 	 */
	@ParameterDescriptor(
		name = "File Path", 
		description = "The full path to the file to use.",
		out = false, 
		in = true, 
		nullable = true, 
		order = 60, 
		defaultValueAsString = "")  
	private String filepath6;
	
	/**
 	 * The output parameter for Standard out from the command execution
 	 */
	@ParameterDescriptor(
		name = "Execution Output", 
		description = "Standard out from the command execution.",
		out = true, 
		in = false)  
	private String executionoutput1;
	
	
	public String getworkingdirectory1() {
		return this.workingdirectory1;
	}

	public void setworkingdirectory1(final String param) {
		this.workingdirectory1 = param;
	}
	public String getusername2() {
		return this.username2;
	}

	public void setusername2(final String param) {
		this.username2 = param;
	}
	public String getpassword3() {
		return this.password3;
	}

	public void setpassword3(final String param) {
		this.password3 = param;
	}
	public String getdatabasename4() {
		return this.databasename4;
	}

	public void setdatabasename4(final String param) {
		this.databasename4 = param;
	}
	public String gettablename5() {
		return this.tablename5;
	}

	public void settablename5(final String param) {
		this.tablename5 = param;
	}
	public String getfilepath6() {
		return this.filepath6;
	}

	public void setfilepath6(final String param) {
		this.filepath6 = param;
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
	 * change the returned ActionResult. An exception while building or running the command inline
	 * returns a failed ActionResult with the exception message.
	 */
	@Override
	public ActionResult execute() {
		try {
			// getScriptAction builds a fresh ScriptAction and fresh Script objects on every call,
			// while the parameter lists come from the cache.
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
				// [\s\S] matches any character, newlines included, so the greedy match from index
				// 0 covers the whole output. For "Query OK\n" the group is "Query OK\n". With
				// non-empty input, find always succeeds and match is never null, so String.valueOf
				// never yields "null" here.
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
	 * Runs the fixed message through input and then output placeholder replacement with the cached
	 * lists. If either replacement throws, the error is logged and null is returned instead of an
	 * ActionResult.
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
	 * inside it. Security and IO failures are logged and rethrown as ActionException with the
	 * original cause. A null overwrite fails when it is unboxed.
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
		    // replaces the file, false appends to it.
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
	 * Lists the six inputs in the same order as their annotation order values, 10 to 60. Each
	 * entry pairs a display name with a variable name, for example "Database Name" with
	 * databasename. Values are read from the fields on the first call only.
	 */
	private List<InputParam> getInput() {
		if (this.inputParameters == null) {

			this.inputParameters = new ArrayList<InputParam>();
			InputParam param = null;
			
			param = new InputParam();
			param.setName("Working Directory");
			param.setVariableName("workingdirectory");
			param.setType(VarType.String);
			param.setValue(this.workingdirectory1);
			this.inputParameters.add(param);
			
			param = new InputParam();
			param.setName("Username");
			param.setVariableName("username");
			param.setType(VarType.String);
			param.setValue(this.username2);
			this.inputParameters.add(param);
			
			param = new InputParam();
			param.setName("Password");
			param.setVariableName("password");
			param.setType(VarType.String);
			param.setValue(this.password3);
			this.inputParameters.add(param);
			
			param = new InputParam();
			param.setName("Database Name");
			param.setVariableName("databasename");
			param.setType(VarType.String);
			param.setValue(this.databasename4);
			this.inputParameters.add(param);
			
			param = new InputParam();
			param.setName("Table Name");
			param.setVariableName("tablename");
			param.setType(VarType.String);
			param.setValue(this.tablename5);
			this.inputParameters.add(param);
			
			param = new InputParam();
			param.setName("File Path");
			param.setVariableName("filepath");
			param.setType(VarType.String);
			param.setValue(this.filepath6);
			this.inputParameters.add(param);
		}
		return this.inputParameters;
	}

	/**
	 * The filter value is copied from executionoutput1 when the list is first built, which happens
	 * inside getScriptAction before the command runs, and it is not refreshed afterwards.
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
	 * Returns one Script per OS, both with a timeout of 30, overwrite and wait flags set, and the
	 * Working Directory placeholder as the exec dir.
	 */
	private List<Script> getScripts() {
		final List<Script> sl = new ArrayList<Script>();
		Script s;
		// Reassigned before each script so that each Script gets its own environment variable
		// list.
		List<Object[]> envVariables = null;
		
		//Windows script
		s = new Script();
		s.setOsType(OS.WINDOWS);
		// ${Database Name}, ${Username}, ${File Path} and ${Table Name} use the same text as the
		// input display names; the file path sits inside single quotes within the double-quoted
		// --execute argument.
		s.setContent("mysql ${Database Name} -u ${Username} --execute=\"LOAD DATA LOCAL INFILE '${File Path}' INTO TABLE ${Table Name};\"");
		s.setExecDir("${Working Directory}");
		s.setTimeout(30);
		s.setOverwriteOutput(true);
		s.setWaitForProcess(true);
		envVariables = new ArrayList<Object[]>();
		// Keeps the password off the command line; the mysql client takes it from MYSQL_PWD.
		envVariables.add(new Object[] {"MYSQL_PWD", "${Password}"});
		s.setEnvVariables(envVariables);
		sl.add(s);
		
		//Linux script
		s = new Script();
		s.setOsType(OS.LINUX);
		// $databasename and $username are expanded by the shell from the environment variables
		// added below, while the file path and table name are still written in through
		// placeholders.
		s.setContent("mysql \"$databasename\" -u \"$username\" --execute=\"LOAD DATA LOCAL INFILE '${File Path}' INTO TABLE ${Table Name};\"");
		s.setExecDir("${Working Directory}");
		s.setTimeout(30);
		s.setOverwriteOutput(true);
		s.setWaitForProcess(true);
		// the database and user reach the script as environment variables, quoted there, and the password as MYSQL_PWD, off the command line
		envVariables = new ArrayList<Object[]>();
		envVariables.add(new Object[] {"MYSQL_PWD", "${Password}"});
		envVariables.add(new Object[] {"databasename", "${Database Name}"});
		envVariables.add(new Object[] {"username", "${Username}"});
		s.setEnvVariables(envVariables);
		sl.add(s);
		
		return sl;
	}

	/**
	 * Name, description and success message repeat the values in the ActionDescriptor; the
	 * category is set empty here.
	 */
	private ScriptAction getScriptAction() {
		final ScriptAction a = new ScriptAction();
		a.setShellType(Shell.DEFAULT_OS);
		a.setScripts(this.getScripts());
		a.setInputParamList(this.getInput());
		a.setOutputParamList(this.getOutput());
		a.setName("MySQL - Upload Data");
		a.setDescription("Restore a database into the MySQL server from a file.");
		a.setCategory("");
		a.setSuccessMessage("Execution succeeded.");
		return a;
	}
}
