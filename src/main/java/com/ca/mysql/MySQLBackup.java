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
 * This action is dumping the specified MySQL database and table.
 */
@ActionDescriptor(name = "MySQL - Backup", description = "Dump the specified MySQL database and table.", category = "MySQL")
public class MySQLBackup extends Action {

	private static final long serialVersionUID = 1L;
	
	private final static Logger log = Logger.getLogger(MySQLBackup.class);

	private static final String SCAPE_CHAR = "\\"; 
	private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";
	private List<InputParam> inputParameters = null;
	private List<OutputParam> outputParameters = null;
	private ExecutionResult execResult = null;


	@ParameterDescriptor(name = "Working Directory", description = "The MySQL working directory.", out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
	private String workingdirectory1;

	@ParameterDescriptor(name = "Username", description = "The username to authenticate with the database.", out = false, in = true, nullable = true, order = 20, defaultValueAsString = "")
	private String username2;

	@ParameterDescriptor(name = "Password", description = "The password to authenticate with the database.", out = false, in = true, nullable = true, order = 30, defaultValueAsString = "")
	private String password3;

	@ParameterDescriptor(name = "Options", description = "Additional options that will be added to the command line invocation.", out = false, in = true, nullable = true, order = 40, defaultValueAsString = "")
	private String options4;

	@ParameterDescriptor(name = "Database Name", description = "The name of the database to use for this action.", out = false, in = true, nullable = true, order = 50, defaultValueAsString = "")
	private String databasename5;

	@ParameterDescriptor(name = "Table Name", description = "The name of the table to use for this action.", out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
	private String tablename6;

	@ParameterDescriptor(name = "File Path", description = "The full path to the file to use.", out = false, in = true, nullable = true, order = 70, defaultValueAsString = "")
	private String filepath7;

	@ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
	private String executionoutput1;

	/**
	* Gets the scriptAction working directory
    */
	public String getworkingdirectory1(){
		return workingdirectory1;
	}
	
	/**
	 * Sets the MySQL working directory.
	 *
	 * @param workingdirectory1 the working directory
	*/
	public void setworkingdirectory1(String workingdirectory1) {
		this.workingdirectory1 = workingdirectory1;
	}

			
	/**
	* Gets the scriptAction username
    */
	public String getusername2(){
		return username2;
	}
	
	/**
	 * Sets the username to authenticate with the database.
	 *
	 * @param username2 the scriptAction username
	*/
	public void setusername2(String username2) {
		this.username2 = username2;
	}

			
	/**
	* Gets the scriptAction password
    */
	public String getpassword3(){
		return password3;
	}
	
	/**
	 * Sets the password to authenticate with the database.
	 *
	 * @param password3 the scriptAction password
	*/
	public void setpassword3(String password3) {
		this.password3 = password3;
	}

			
	/**
	* Gets the scriptAction options
    */
	public String getoptions4(){
		return options4;
	}
	
	/**
	 * Sets the additional options that will be added to the command line invocation.
	 *
	 * @param options4 the scriptAction options
	*/
	public void setoptions4(String options4) {
		this.options4 = options4;
	}

			
	/**
	* Gets the scriptAction database name
    */
	public String getdatabasename5(){
		return databasename5;
	}
	
	/**
	 * Sets the name of the database to use for this action.
	 *
	 * @param databasename5 the scriptAction database name
	*/
	public void setdatabasename5(String databasename5) {
		this.databasename5 = databasename5;
	}

			
	/**
	* Gets the scriptAction table name
    */
	public String gettablename6(){
		return tablename6;
	}
	
	/**
	 * Sets the name of the table to use for this action.
	 *
	 * @param tablename6 the scriptAction table name
	*/
	public void settablename6(String tablename6) {
		this.tablename6 = tablename6;
	}

			
	/**
	* Gets the scriptAction file path
    */
	public String getfilepath7(){
		return filepath7;
	}
	
	/**
	 * Sets the full path to the file to use.
	 *
	 * @param filepath7 the scriptAction file path
	*/
	public void setfilepath7(String filepath7) {
		this.filepath7 = filepath7;
	}

			
	/**
	* Gets the scriptAction execution output
    */
	public String getexecutionoutput1() {
		return executionoutput1;
	}

	/**
	* Sets the standard output for action execution
	* @param executionoutput1 the execution output
	*/
	public void setexecutionoutput1(String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}

	/**
	 * main logic implementation
	 */
	@Override
	public ActionResult execute() {
		try {
			final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
		
			if (cliCommand.getWaitForProcessToFinish()) {
				execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
			} else {
				new Thread() {
					@Override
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
		populateOutputParameters(execResult);
		return getActionResult();
	}

	/**
	 * populates output parameters from execution result
	 * @param execResult the result of the command execution
	 */
	private void populateOutputParameters(ExecutionResult execResult) {
		if (execResult == null) {
			return;
		}
		
		if (execResult.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}
		
		String groupValue = null;
		if (StringUtils.isNotEmpty(execResult.getStandardOutput())) {
			String outputVal = execResult.getStandardOutput();
			try {
				Pattern pattern = Pattern.compile("[\\s\\S]*");
				Matcher matcher = pattern.matcher(outputVal);
				if (matcher.find()) {
					groupValue = matcher.group();
				}
				executionoutput1 = String.valueOf(groupValue);
			} catch (PatternSyntaxException pse) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}

	}

	/**
	 * gets the action result
	 * @return the action result, or null if the parameter replacement failed
	 */
	private ActionResult getActionResult() {
		ActionResult actionResult = null;
		try {
			actionResult = new ActionResult(true, ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution succeeded.", getInput()), getOutput()));
		} catch (Exception ex) {
			log.error("There was an error on the replacement of parameters", ex);
		}
		return actionResult;
	}
	
	/**
	 * creates the output location file
	 * @param outputLocation directory to write the output file into
	 * @param text content to write
	 * @param overwrite when true the file is overwritten, otherwise appended to
	 * @throws ActionException
	 */
	private void createOutputLocationFile(String outputLocation, String text, Boolean overwrite) throws ActionException {
		File path = new File(outputLocation);
		if (!path.exists()) {
			try {
				path.mkdirs();
			} catch (SecurityException ex) {
				log.error("Caught security exception while creating output location: " + outputLocation);
				throw new ActionException("Security exception while creating output location: " + ex.getMessage(), ex);
			}
		}

		String outputPath = outputLocation + File.separator + SCRIPT_OUTPUT;
		try {
			FileWriter fw = new FileWriter(outputPath, !overwrite); //second parameter is to set the append mode
			fw.write(text);
			fw.flush();
			fw.close();
		} catch (IOException ex) {
			log.error("Caught IO exception during writing to file");
			throw new ActionException("IO exception during writing to file: " + ex.getMessage(),ex);
		}
	}

	/**
	 * gets the input parameters for the action
	 * @return the input parameters
	 */
	private List<InputParam> getInput() {
		if (inputParameters == null) {
			inputParameters = new ArrayList<InputParam>();
			InputParam inputParam = null;
			

			// This is the Working Directory input
			inputParam = new InputParam();
			inputParam.setName("Working Directory");
			inputParam.setVariableName("workingdirectory");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.workingdirectory1);
			inputParameters.add(inputParam);
				

			// This is the Username input
			inputParam = new InputParam();
			inputParam.setName("Username");
			inputParam.setVariableName("username");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.username2);
			inputParameters.add(inputParam);
				

			// This is the Password input
			inputParam = new InputParam();
			inputParam.setName("Password");
			inputParam.setVariableName("password");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.password3);
			inputParameters.add(inputParam);
				

			// This is the Options input
			inputParam = new InputParam();
			inputParam.setName("Options");
			inputParam.setVariableName("options");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.options4);
			inputParameters.add(inputParam);
				

			// This is the Database Name input
			inputParam = new InputParam();
			inputParam.setName("Database Name");
			inputParam.setVariableName("databasename");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.databasename5);
			inputParameters.add(inputParam);
				

			// This is the Table Name input
			inputParam = new InputParam();
			inputParam.setName("Table Name");
			inputParam.setVariableName("tablename");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.tablename6);
			inputParameters.add(inputParam);
				

			// This is the File Path input
			inputParam = new InputParam();
			inputParam.setName("File Path");
			inputParam.setVariableName("filepath");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.filepath7);
			inputParameters.add(inputParam);
				
		}
		return inputParameters;
	}
	
	/**
	 * gets the output
	 * @return the output parameters
	 */
	private List<OutputParam> getOutput() {
		if (outputParameters == null) {

			outputParameters = new ArrayList<OutputParam>();
			OutputParam outputParam = null;
				

			// This is the Execution Output output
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
	 * gets the scripts
	 * @return the Windows and Linux scripts
	 */
	private List<Script> getScripts() {
	    List<Script> scriptList = new ArrayList<Script>();
	    Script script = null;
	    List<Object[]> envVariables = null;

		// This is the Windows Script
		script = new Script();
		script.setOsType(OS.WINDOWS);
		script.setContent("mysqldump -u ${Username} ${Options} ${Database Name} ${Table Name} > ${File Path}");
		script.setExecDir("${Working Directory}");
		script.setTimeout(30);
		script.setOverwriteOutput(true);
		script.setWaitForProcess(true);
		envVariables = new ArrayList<Object[]>();
		envVariables.add(new Object[] {"MYSQL_PWD", "${Password}"});
		script.setEnvVariables(envVariables);
		scriptList.add(script);

		// This is the Linux Script
		script = new Script();
		script.setOsType(OS.LINUX);
		script.setContent("mysqldump -u \"$username\" ${Options} \"$databasename\" \"$tablename\" > \"$filepath\"");
		script.setExecDir("${Working Directory}");
		script.setTimeout(30);
		script.setOverwriteOutput(true);
		script.setWaitForProcess(true);
		// the values reach the script as environment variables, quoted there, and the password as MYSQL_PWD, off the command line
		envVariables = new ArrayList<Object[]>();
		envVariables.add(new Object[] {"MYSQL_PWD", "${Password}"});
		envVariables.add(new Object[] {"username", "${Username}"});
		envVariables.add(new Object[] {"databasename", "${Database Name}"});
		envVariables.add(new Object[] {"tablename", "${Table Name}"});
		envVariables.add(new Object[] {"filepath", "${File Path}"});
		script.setEnvVariables(envVariables);
		scriptList.add(script);
		
		return scriptList;
	}
	
	/**
	 * gets the scriptAction
	 */
	private ScriptAction getScriptAction() {
		ScriptAction scriptAction = new ScriptAction();
		scriptAction.setShellType(Shell.DEFAULT_OS);
		scriptAction.setScripts(getScripts());
		scriptAction.setInputParamList(getInput());
		scriptAction.setOutputParamList(getOutput());
		scriptAction.setName("MySQL - Backup");
		scriptAction.setDescription("Dump the specified MySQL database and table.");
		scriptAction.setCategory("");
		scriptAction.setSuccessMessage("Execution succeeded.");
		return scriptAction;
	}

}
