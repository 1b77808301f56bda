/*
 * Runs mysqlimport as a platform action. The platform fills the annotated string fields, and
 * execute passes a ScriptAction to CommandLineExecutorHelper, which turns it into a command and
 * runs it. The ScriptAction holds one Windows and one Linux command plus the input and output
 * parameter lists. When the command is waited for, populateOutputParameters copies its standard
 * output into executionoutput1, and getActionResult builds the success result after substituting
 * parameters into the message. The input and output lists are built once and cached in fields, so
 * they hold the values read on the first call to getInput or getOutput.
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

/**
 * The name and description here are set again as plain strings in getScriptAction, so the two
 * places carry the same text.
 */
@ActionDescriptor(name = "MySQL - Import", category = "MySQL", description = "Import a database into the MySQL server from a file.")
public class MySQLImport extends Action {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MySQLImport.class);

	
	private static final String SCAPE_CHAR = "\\";
	/**
	 * File name that createOutputLocationFile appends, with File.separator, to the directory it is
	 * given.
	 */
	private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";
	/**
	 * Filled on the first getInput call and reused afterwards; it carries the field values of that
	 * moment, so setter calls made later do not reach it.
	 */
	private List<InputParam> inputParameters = null;
	private List<OutputParam> outputParameters = null;
	/**
	 * Written either directly by execute or by the background thread it starts, and read by
	 * populateOutputParameters.
	 */
	private ExecutionResult execResult = null;
	

        /**
         * The in-parameters below are filled by the platform before execute. Their order values,
         * 10 to 60, set the order in which they are listed, and getInput copies each value under
         * the matching name.
         */
        @ParameterDescriptor(name = "Working Directory", order = 10 , description = "The MySQL working directory.", in = true, out = false, nullable = true, defaultValueAsString = "")
        private String workingdirectory1;


    public String getworkingdirectory1() {
        return workingdirectory1;
    }

    public void setworkingdirectory1(String workingdirectory1) {
        this.workingdirectory1 = workingdirectory1;
    }
        

        @ParameterDescriptor(name = "Username", order = 20 , description = "The username to authenticate with the database.", in = true, out = false, nullable = true, defaultValueAsString = "")
        private String username2;


    public String getusername2() {
        return username2;
    }

    public void setusername2(String username2) {
        this.username2 = username2;
    }
        

        /**
         * Never placed in a command string; both scripts hand it to mysqlimport through the
         * MYSQL_PWD environment variable.
         */
        @ParameterDescriptor(name = "Password", order = 30 , description = "The password to authenticate with the database.", in = true, out = false, nullable = true, defaultValueAsString = "")
        private String password3;


    public String getpassword3() {
        return password3;
    }

    public void setpassword3(String password3) {
        this.password3 = password3;
    }
        

        /**
         * Inserted unquoted into both commands, so on Linux a value such as "--local --delete" is
         * split by the shell into separate arguments.
         */
        @ParameterDescriptor(name = "Options", order = 40 , description = "Additional options that will be added to the command line invocation.", in = true, out = false, nullable = true, defaultValueAsString = "")
        private String options4;


    public String getoptions4() {
        return options4;
    }

    public void setoptions4(String options4) {
        this.options4 = options4;
    }
        

        @ParameterDescriptor(name = "Database Name", order = 50 , description = "The name of the database to use for this action.", in = true, out = false, nullable = true, defaultValueAsString = "")
        private String databasename5;


    public String getdatabasename5() {
        return databasename5;
    }

    public void setdatabasename5(String databasename5) {
        this.databasename5 = databasename5;
    }
        

        @ParameterDescriptor(name = "File Path", order = 60 , description = "The full path to the file to use.", in = true, out = false, nullable = true, defaultValueAsString = "")
        private String filepath6;


    public String getfilepath6() {
        return filepath6;
    }

    public void setfilepath6(String filepath6) {
        this.filepath6 = filepath6;
    }
        

        /**
         * The only out-parameter; populateOutputParameters sets it to the whole standard output,
         * and it stays null when no result with output arrives.
         */
        @ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", in = false, out = true)
        private String executionoutput1;


    public String getexecutionoutput1() {
        return executionoutput1;
    }

    public void setexecutionoutput1(String executionoutput1) {
        this.executionoutput1 = executionoutput1;
    }
        

	


	/**
	 * Builds the command from getScriptAction, runs it, then fills outputs and returns the success
	 * result; any exception while building or running a waited command gives a failed ActionResult
	 * carrying the exception message.
	 */
	@Override
	public ActionResult execute() {			
		try {		
			CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());	
			// When waiting is required, the result is available as soon as executeCommand returns;
			// otherwise the command runs on a new thread and this method goes on at once.
			if (cliCommand.getWaitForProcessToFinish()) {
				execResult = CommandLineExecutorHelper.executeCommand(cliCommand);				
			} else {
				// Fire and forget: the result is set later by the background thread
				new Thread() {
					public void run() {
						try {
							execResult = CommandLineExecutorHelper.executeCommand(cliCommand);									
						} catch (Exception e) {
							log.error("Caught exception during background process execution.", e);
						}
					}
				}.start();								
			}
		} catch (Exception e) {			
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.getMessage());
		}	
				
		// In the background case execResult may still be null here, so populateOutputParameters
		// returns early and executionoutput1 is not set by this run.
		populateOutputParameters(execResult);		
				
		return getActionResult();		
	}

	/**
	 * Returns without changes on a null or empty result, and also when standard output is empty,
	 * so executionoutput1 keeps its previous value in those cases.
	 */
	private void populateOutputParameters(ExecutionResult execResult) {
		if (execResult == null) {
			return;
		} else if (execResult.isEmpty()) {	
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}	
		
		String text = null;	
		
		if(StringUtils.isNotEmpty(execResult.getStandardOutput())) {
		text = execResult.getStandardOutput();
		try {
		// The pattern matches any run of characters including line breaks, so find succeeds at
		// index 0 and group returns the whole text; for output "2 rows" followed by a line break,
		// the value is that whole string.
		Pattern pattern = Pattern.compile("[\\s\\S]*");
		Matcher matcher = pattern.matcher(text);
		String matchingValue = null;
		if (matcher.find()) {
			matchingValue = matcher.group();
		}
		// This pattern can match the empty string, so find always succeeds, matchingValue is never
		// null, and String.valueOf never produces the text "null" here.
		executionoutput1 = String.valueOf(matchingValue);

		} catch (PatternSyntaxException e) {
			log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
		} catch (Exception e) {
			log.error("Caught exception during populating output parameter: Execution Output", e);
		}
		}
	}

	/**
	 * Substitutes input and then output parameter values into the fixed success message; if either
	 * replacement throws, the error is logged and null is returned instead of a result.
	 */
	private ActionResult getActionResult() {
		ActionResult result = null;
		String successMessage = "Execution succeeded.";
		try {
			successMessage = ReplacementsHelper.replaceInputParameters(successMessage, getInput());
			successMessage = ReplacementsHelper.replaceOutputParameters(successMessage, getOutput());
			result = new ActionResult(true, successMessage);
		} catch (Exception e) {
			log.error("There was an error on the replacement of parameters", e);
		}

		return result;
	}

	/**
	 * Creates the directory outputLocation and its parents if absent, then writes text to
	 * SCRIPT_OUTPUT inside it; IO and security errors are rethrown as ActionException.
	 */
	private void createOutputLocationFile(String outputLocation, String text, Boolean overwrite) throws ActionException {		
		File file = new File(outputLocation);
		if (!file.exists()) {
			try {
				file.mkdirs();
			} catch (SecurityException e) {
				log.error("Caught security exception while creating output location: " + outputLocation);
				throw new ActionException("Security exception while creating output location: " + e.getMessage(), e);
			}
		}
		
		// For outputLocation /tmp/run on Linux this gives /tmp/run/rdkScriptOutput.txt.
		outputLocation = outputLocation + File.separator + SCRIPT_OUTPUT;
		FileWriter fileOut = null;
		try {		
			// The append argument is the inverse of overwrite: true replaces the file, false
			// appends. A null overwrite throws NullPointerException on unboxing.
			fileOut = new FileWriter(outputLocation, !overwrite.booleanValue());
			fileOut.write(text);
			fileOut.flush();
			fileOut.close();			
		} catch (IOException e) {
			log.error("Caught IO exception during writing to file");
			throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
		}		
	}

	/**
	 * Turns each in-parameter field into an InputParam whose display name matches the ${...}
	 * placeholders in getScripts and whose variable name is the lowercase form without spaces;
	 * list order follows the descriptor order.
	 */
	private List<InputParam> getInput() {
		if (inputParameters == null) {
			inputParameters = new ArrayList<>();
			InputParam inputParam = null;
			
		inputParam = new InputParam();
		inputParam.setName("Working Directory");
		inputParam.setVariableName("workingdirectory");
		inputParam.setType(VarType.String);
		inputParam.setValue(workingdirectory1);
		inputParameters.add(inputParam);		
		
		inputParam = new InputParam();
		inputParam.setName("Username");
		inputParam.setVariableName("username");
		inputParam.setType(VarType.String);
		inputParam.setValue(username2);
		inputParameters.add(inputParam);		
		
		inputParam = new InputParam();
		inputParam.setName("Password");
		inputParam.setVariableName("password");
		inputParam.setType(VarType.String);
		inputParam.setValue(password3);
		inputParameters.add(inputParam);		
		
		inputParam = new InputParam();
		inputParam.setName("Options");
		inputParam.setVariableName("options");
		inputParam.setType(VarType.String);
		inputParam.setValue(options4);
		inputParameters.add(inputParam);		
		
		inputParam = new InputParam();
		inputParam.setName("Database Name");
		inputParam.setVariableName("databasename");
		inputParam.setType(VarType.String);
		inputParam.setValue(databasename5);
		inputParameters.add(inputParam);		
		
		inputParam = new InputParam();
		inputParam.setName("File Path");
		inputParam.setVariableName("filepath");
		inputParam.setType(VarType.String);
		inputParam.setValue(filepath6);
		inputParameters.add(inputParam);		
		}
		return inputParameters;
	}

	/**
	 * The filter value is executionoutput1 as it was at the first call, which during execute comes
	 * before the command runs; getActionResult later receives this same cached list.
	 */
	private List<OutputParam> getOutput() {
		if (outputParameters == null) {
			outputParameters = new ArrayList<>();
			OutputParam outputParam = null;
			
		outputParam = new OutputParam();
		outputParam.setName("Execution Output");
		outputParam.setVariableName("executionoutput");
		outputParam.setType(VarType.String);
		outputParam.setFilterType(FilterType.REGEX);
		outputParam.setFilterValue(executionoutput1);
		outputParameters.add(outputParam);				
	
		}
		return outputParameters;
	}

	/**
	 * Returns two Scripts, one for Windows and one for Linux. Both share the working directory
	 * placeholder, a timeout of 30, and output overwrite and waiting enabled; only the command
	 * text and environment differ.
	 */
	private List<Script> getScripts() {
		List<Script> scripts = new ArrayList<>();
		Script script = null;
		List<Object[]> envVariables = null;
		
		script = new Script();
		script.setOsType(OS.WINDOWS);
		
		// On Windows every argument is written as a placeholder without quotes, unlike the Linux
		// command.
		script.setContent("mysqlimport -u ${Username} ${Options} ${Database Name} ${File Path}");
		script.setExecDir("${Working Directory}");
		script.setTimeout(30);
		script.setOverwriteOutput(true);
		script.setWaitForProcess(true);
		
		envVariables = new ArrayList<Object[]>();
		envVariables.add(new Object[] {"MYSQL_PWD", "${Password}"});
		script.setEnvVariables(envVariables);
		scripts.add(script);
		
		script = new Script();
		script.setOsType(OS.LINUX);
		
		// Username, database name and file path come from shell variables in double quotes, so a
		// path containing spaces stays one argument; only Options is placed in the text directly.
		script.setContent("mysqlimport -u \"$username\" ${Options} \"$databasename\" \"$filepath\"");
		script.setExecDir("${Working Directory}");
		script.setTimeout(30);
		script.setOverwriteOutput(true);
		script.setWaitForProcess(true);
		
		// the values reach the script as environment variables, quoted there, and the password as MYSQL_PWD, off the command line
		envVariables = new ArrayList<Object[]>();
		envVariables.add(new Object[] {"MYSQL_PWD", "${Password}"});
		envVariables.add(new Object[] {"username", "${Username}"});
		envVariables.add(new Object[] {"databasename", "${Database Name}"});
		envVariables.add(new Object[] {"filepath", "${File Path}"});
		script.setEnvVariables(envVariables);
		scripts.add(script);
		
		return scripts;
	}

	/**
	 * Bundles the scripts, the cached parameter lists and the metadata. Its calls to getInput and
	 * getOutput are what first build the cached lists during execute.
	 */
	private ScriptAction getScriptAction() {
		ScriptAction scriptAction = new ScriptAction();
		scriptAction.setShellType(Shell.DEFAULT_OS);		
		scriptAction.setScripts(getScripts());	
		scriptAction.setInputParamList(getInput());	
		scriptAction.setOutputParamList(getOutput());
		scriptAction.setName("MySQL - Import");
		scriptAction.setDescription("Import a database into the MySQL server from a file.");
		scriptAction.setCategory("");
		scriptAction.setSuccessMessage("Execution succeeded.");
		return scriptAction;
	}
    

}
