/*
 * Runs one SQL command against a MySQL database through the mysql client's --execute option and
 * returns its standard output. execute builds a ScriptAction from getScripts, getInput and
 * getOutput, has CommandLineExecutorHelper produce and run a CliCommand, then copies the output
 * into the Execution Output field and formats the success message. The input and output lists are
 * cached on first use, inside getScriptAction before the command runs. The scripts are rebuilt on
 * every call, so the Windows directory choice follows the current Working Directory value.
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

@ActionDescriptor(name = "MySQL - Run Command", description = "Run a command on the MySQL server.", category = "MySQL")
public class MySQLRunCommand extends Action
{
  
private static final long serialVersionUID = 1L;

private static final Logger log = Logger.getLogger(MySQLRunCommand.class);    

private static final String SCAPE_CHAR = "\\";  
  
//stdout file
private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";

/**
 * Filled by getInput on its first call and reused afterwards by getScriptAction and
 * getActionResult.
 */
private List<InputParam> inputParameters = null;

/**
 * Filled by getOutput on its first call and reused afterwards; null means not built yet.
 */
private List<OutputParam> outputParameters = null;

/**
 * Assigned from CommandLineExecutorHelper.executeCommand, either on the calling thread or on a
 * spawned thread when the command does not wait.
 */
private ExecutionResult execResult = null;

/**
 * When null or empty, the Windows script runs from a fixed MySQL bin directory; the Linux script
 * uses the placeholder in every case.
 */
@ParameterDescriptor(name = "Working Directory", description = "The MySQL working directory.", out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
private String workingdirectory1;

@ParameterDescriptor(name = "Username", description = "The username to authenticate with the database.", out = false, in = true, nullable = true, order = 20, defaultValueAsString = "")
private String username2;

/**
 * Handed to mysql through MYSQL_PWD in both scripts, never written into the command text.
 */
@ParameterDescriptor(name = "Password", description = "The password to authenticate with the database.", out = false, in = true, nullable = true, order = 30, defaultValueAsString = "")
private String password3;

/**
 * Given to mysql as its first argument, selecting the default database the command runs in.
 */
@ParameterDescriptor(name = "Database Name", description = "The name of the database to use for this action.", out = false, in = true, nullable = true, order = 40, defaultValueAsString = "")
private String databasename4;

/**
 * Passed in the --execute argument, so mysql runs it and exits. In the Linux script it comes from
 * an environment variable inside double quotes, so SELECT 1; SHOW TABLES arrives as a single
 * argument.
 */
@ParameterDescriptor(name = "Command", description = "The command to run on the MySQL server.", out = false, in = true, nullable = true, order = 50, defaultValueAsString = "")
private String command5;

/**
 * Appended last and unquoted in both scripts, so several space-separated options become separate
 * arguments.
 */
@ParameterDescriptor(name = "Options", description = "Additional options that will be added to the command line invocation.", out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
private String options6;

//Outputs
@ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
private String executionoutput1;

public MySQLRunCommand()
{
 
}

public String getworkingdirectory1()
{
return workingdirectory1;
}

/**
* Setter for parameter Working Directory
* 
* @param String workingdirectory1 - The working directory that will be used when the command is run.
*/
public void setworkingdirectory1(String workingdirectory1)
{
this.workingdirectory1 = workingdirectory1;
}

public String getusername2()
{
return username2;
}

/**
* Setter for parameter Username
* 
* @param String username2 - The MySQL username to authenticate with.
*/
public void setusername2(String username2)
{
this.username2 = username2;
}

public String getpassword3()
{
return password3;
}

/**
* Setter for parameter Password
* 
* @param String password3 - The MySQL password to authenticate with.
*/
public void setpassword3(String password3)
{
this.password3 = password3;
}

public String getdatabasename4()
{
return databasename4;
}

/**
* Setter for parameter Database Name
* 
* @param String databasename4 - The MySQL database name.
*/
public void setdatabasename4(String databasename4)
{
this.databasename4 = databasename4;
}

public String getcommand5()
{
return command5;
}

/**
* Setter for parameter Command
* 
* @param String command5 - Command.
*/
public void setcommand5(String command5)
{
this.command5 = command5;
}

public String getoptions6()
{
return options6;
}

/**
* Setter for parameter Options
* 
* @param String options6 - Additional parameters.
*/
public void setoptions6(String options6)
{
this.options6 = options6;
}

public String getexecutionoutput1()
{
return executionoutput1;
}

public void setexecutionoutput1(String executionoutput1)
{
this.executionoutput1 = executionoutput1;
}

/**
 * Builds the command and runs it. Any exception from building or from a synchronous run returns a
 * failed ActionResult with the exception message; exceptions on the background thread are only
 * logged. Output parsing and message formatting follow.
 */
@Override
public ActionResult execute()
{	
	try
	{
		final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
		// Both scripts request waiting. Otherwise the command runs on a new thread and execute
		// continues at once, so execResult may not yet hold this run's result.
		if (cliCommand.getWaitForProcessToFinish())
		{
			execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
		} else
		{
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
					} catch (Exception e)
					{
						log.error("Caught exception during background process execution.", e);
					}
				}
			}.start();
			
		}
	} catch (Exception e)
	{
		log.error("Action execution failed.", e);
		return new ActionResult(false, e.getMessage());
	}

	// Reached only when nothing threw above; a null or empty execResult leaves Execution Output as
	// it was.
	populateOutputParameters(execResult);
	
	return getActionResult();
}

/**
 * Process the data from the execution result
 */
private void populateOutputParameters(ExecutionResult executionResult)
{
	// Null when no result was assigned, for example while a background run is still going.
	if (executionResult == null)
	{	
		return;
	}

	if (executionResult.isEmpty())
	{
		log.debug("Execution result is empty: skip populate parameters phasis!");
		return;
	}						
		
	String result = null;
	
	//populate Execution Output parameter
	
	if (StringUtils.isNotEmpty(executionResult.getStandardOutput() ) ) 
	{    
		result = executionResult.getStandardOutput(); 
		
		try 
		{
			//apply regex filter		
			Matcher matcher = Pattern.compile("[\\s\\S]*").matcher(result);
			String resultText = null;
			// [\s\S]* greedily matches every character including newlines, so the first find
			// covers the whole output from index 0. For stdout "id\n1\n2", resultText becomes
			// "id\n1\n2".
			while (matcher.find()) 
			{
				//get the first match only
				resultText = matcher.group(); break; 
			}    		
			// valueOf would give the text "null" only without a match, which this pattern cannot
			// produce.
			executionoutput1 = String.valueOf(resultText);
		} catch (PatternSyntaxException e) 
		{    		
			log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
		} catch (Exception e) 
		{    		
			log.error("Caught exception during populating output parameter: Execution Output", e);
		}
	    	
	}
	
}

/**
* Format and returns the action success result.
* Replace input/output parameters.
* 
*/
private ActionResult getActionResult()
{	
	//format the response
	ActionResult result = null;
	try
	{
		// Placeholder replacement runs over the cached input list first, then the output list. On
		// any exception, null is returned after logging rather than a failed result.
		result = new ActionResult(true, ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution succeeded.", this.getInput()), this.getOutput()));
	}
	catch(Exception e)
	{
		log.error("There was an error on the replacement of parameters", e);
	}
	
	return result;
}

/**
* Create output location file.
* 
* @param String outputLocation - the full path to the ouput directory
* @param String text - the content of the file
* 
*/
private void createOutputLocationFile(String outputLocation, String text, Boolean overwrite) throws ActionException
{
	//create destination folder
	File outputFolder = new File(outputLocation);
	// mkdirs creates every missing parent; a SecurityException is wrapped in an ActionException
	// with the original cause.
	if (!outputFolder.exists())
	{
		try
		{
		outputFolder.mkdirs();
		}
		catch(SecurityException e)
		{
			log.error("Caught security exception while creating output location: " + outputLocation);
			throw new ActionException("Security exception while creating output location: " + e.getMessage(), e);
		}
	}

	//create stdout file
	FileWriter writer = null;	
	String outputFile = outputLocation + File.separator + SCRIPT_OUTPUT;
	try
	{
		// overwrite true opens the file truncated and false opens it for appending; a null Boolean
		// fails on unboxing with an exception that is not an IOException.
		writer = new FileWriter(outputFile, ! (overwrite) );				
		writer.write(text);
		writer.flush();
		writer.close();
	}
	catch(IOException e)
	{
		log.error("Caught IO exception during writing to file");	
		throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);	
	}
}

/*
                         * Input Parameters
*/

private List<InputParam> getInput()
{
	// Values are copied from the fields on the first call only; the names here are the ones the
	// ${...} placeholders in getScripts refer to.
	if(inputParameters == null)
	{
		inputParameters = new ArrayList<InputParam>();
		
		InputParam param = null;
		
		param = new InputParam();
		param.setName("Working Directory");
		param.setVariableName("workingdirectory");
		param.setType(VarType.String);
		param.setValue(workingdirectory1);
		inputParameters.add(param);
		
		param = new InputParam();
		param.setName("Username");
		param.setVariableName("username");
		param.setType(VarType.String);
		param.setValue(username2);
		inputParameters.add(param);
		
		param = new InputParam();
		param.setName("Password");
		param.setVariableName("password");
		param.setType(VarType.String);
		param.setValue(password3);
		inputParameters.add(param);
		
		param = new InputParam();
		param.setName("Database Name");
		param.setVariableName("databasename");
		param.setType(VarType.String);
		param.setValue(databasename4);
		inputParameters.add(param);
		
		param = new InputParam();
		param.setName("Command");
		param.setVariableName("command");
		param.setType(VarType.String);
		param.setValue(command5);
		inputParameters.add(param);
		
		param = new InputParam();
		param.setName("Options");
		param.setVariableName("options");
		param.setType(VarType.String);
		param.setValue(options6);
		inputParameters.add(param);
	}
	
	return inputParameters;
}

/*
                         * Ouput Parameters
*/

@SuppressWarnings("deprecation")
private List<OutputParam> getOutput()
{
	// Captures executionoutput1 as the filter value when first built, which is before execution
	// because getScriptAction calls this first.
	if(outputParameters == null)
	{
		outputParameters = new ArrayList<OutputParam>();
		
		OutputParam param = null;
		
		param = new OutputParam();
		param.setName("Execution Output");
		param.setVariableName("executionoutput");
		param.setType(VarType.String);
		param.setFilterType(FilterType.REGEX);
		param.setFilterValue(executionoutput1);
		outputParameters.add(param);
	}
	
	return outputParameters;
}


/*
                         * Attached Scripts
*/

private List<Script> getScripts()
{
	List<Script> scripts = new ArrayList<Script>();
	
	Script script = null;
	List<Object[]> envVariables = null;
		
	script = new Script();
	script.setOsType(OS.WINDOWS);	
		
	script.setContent("mysql ${Database Name} -u ${Username} --execute=\"${Command}\" ${Options}");	
	// Evaluated from the field each time getScripts runs: an empty or null value gives the fixed
	// path, and any other value gives the ${Working Directory} placeholder.
	script.setExecDir(StringUtils.isEmpty(workingdirectory1) ? "C:\\Program Files\\MySQL\\MySQL Server 5.6\\bin" : "${Working Directory}");
	script.setTimeout(30);
	script.setOverwriteOutput(true);
	script.setWaitForProcess(true);
	envVariables = new ArrayList<Object[]>();
	envVariables.add(new Object[] {"MYSQL_PWD", "${Password}"});
	script.setEnvVariables(envVariables);
	scripts.add(script);
		
		
	script = new Script();
	script.setOsType(OS.LINUX);	
		
	// Database name, username and command come from the environment entries below and are quoted
	// by the shell; Options stays a placeholder and is unquoted.
	script.setContent("mysql \"$databasename\" -u \"$username\" --execute=\"$command\" ${Options}");	
	script.setExecDir("${Working Directory}");
	script.setTimeout(30);
	script.setOverwriteOutput(true);	
	script.setWaitForProcess(true);
	// the values reach the script as environment variables, quoted there, and the password as MYSQL_PWD, off the command line
	envVariables = new ArrayList<Object[]>();
	envVariables.add(new Object[] {"MYSQL_PWD", "${Password}"});
	envVariables.add(new Object[] {"databasename", "${Database Name}"});
	envVariables.add(new Object[] {"username", "${Username}"});
	envVariables.add(new Object[] {"command", "${Command}"});
	script.setEnvVariables(envVariables);
	scripts.add(script);
		
	return scripts;
}


/**
 * Rebuilt on each execute, combining freshly built scripts with the cached parameter lists.
 */
private ScriptAction getScriptAction()
{
	ScriptAction scriptAction = new ScriptAction();
	
	scriptAction.setShellType(Shell.DEFAULT_OS);
	scriptAction.setScripts(getScripts());
	scriptAction.setInputParamList(getInput());
	scriptAction.setOutputParamList(getOutput());
	scriptAction.setName("MySQL - Run Command");
	scriptAction.setDescription("Run a command on the MySQL server.");
	// The category stays empty here, while the class annotation gives MySQL.
	scriptAction.setCategory("");
	scriptAction.setSuccessMessage("Execution succeeded.");
	
	return scriptAction;
}
}
