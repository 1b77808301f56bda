/*
 * Runs a SQL file against a MySQL database through the mysql command-line client as a platform
 * action. The platform fills the annotated input fields. execute builds a ScriptAction from per-OS
 * scripts and the input and output parameter lists, and hands it to CommandLineExecutorHelper to
 * get a CliCommand. It then runs the command, copies its standard output into the Execution Output
 * field and returns a success result built from a message template. The input and output lists are
 * built once and shared by getScriptAction and getActionResult, so they hold the field values from
 * their first use inside execute, before the command runs.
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
  name = "MySQL - Run File",
  description = "Specify a script to be executed against the MySQL database.",
  category = "MySQL"
)
public class MySQLRunFile
        extends Action {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(MySQLRunFile.class);

    private static final String SCAPE_CHAR = "\\";

    /**
     * File name that createOutputLocationFile joins to the output directory with the platform
     * separator.
     */
    private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";
    
    /**
     * Built by getInput on its first call and reused afterwards; null until then.
     */
    private List<InputParam> inputParameters = null;
    /**
     * Built by getOutput on its first call and reused afterwards; null until then.
     */
    private List<OutputParam> outputParameters = null;
    /**
     * Assigned by execute, either directly or from the background thread, and read by
     * populateOutputParameters.
     */
    private ExecutionResult execResult = null;
     /**
      * Inputs set by the platform through the setters; the order values 10 to 60 fix their
      * sequence, and each may be null because nullable is true.
      */
     @ParameterDescriptor(
    name = "Working Directory",
    description = "The MySQL working directory.",
    out = false, 
    in = true, 
    nullable = true,
    order = 10,
    defaultValueAsString = ""
  )
  private String workingdirectory1;
  
   @ParameterDescriptor(
    name = "Username",
    description = "The username to authenticate with the database.",
    out = false, 
    in = true, 
    nullable = true,
    order = 20,
    defaultValueAsString = ""
  )
  private String username2;
  
   @ParameterDescriptor(
    name = "Password",
    description = "The password to authenticate with the database.",
    out = false, 
    in = true, 
    nullable = true,
    order = 30,
    defaultValueAsString = ""
  )
  private String password3;
  
   @ParameterDescriptor(
    name = "Options",
    description = "Additional options that will be added to the command line invocation.",
    out = false, 
    in = true, 
    nullable = true,
    order = 40,
    defaultValueAsString = ""
  )
  private String options4;
  
   @ParameterDescriptor(
    name = "Database Name",
    description = "The name of the database to use for this action.",
    out = false, 
    in = true, 
    nullable = true,
    order = 50,
    defaultValueAsString = ""
  )
  private String databasename5;
  
   @ParameterDescriptor(
    name = "File Path",
    description = "The full path to the file to use.",
    out = false, 
    in = true, 
    nullable = true,
    order = 60,
    defaultValueAsString = ""
  )
  private String filepath6;
  
  
  /**
   * Output field, written only by populateOutputParameters when the command produced non-empty
   * standard output; otherwise it keeps its earlier value.
   */
  @ParameterDescriptor(
    name = "Execution Output",
    description = "Standard out from the command execution.",
    out = true, 
    in = false
  )
  private String executionoutput1;
  

  /**
   * Accessors keep the field names as they stand; a value set after getInput has run does not
   * reach the cached input list.
   */
  public String getworkingdirectory1() {
		return workingdirectory1;
		}

  public void setworkingdirectory1(String workingdirectory1) {
		this.workingdirectory1 = workingdirectory1;
		}

  public String getusername2() {
		return username2;
		}

  public void setusername2(String username2) {
		this.username2 = username2;
		}

  public String getpassword3() {
		return password3;
		}

  public void setpassword3(String password3) {
		this.password3 = password3;
		}

  public String getoptions4() {
		return options4;
		}

  public void setoptions4(String options4) {
		this.options4 = options4;
		}

  public String getdatabasename5() {
		return databasename5;
		}

  public void setdatabasename5(String databasename5) {
		this.databasename5 = databasename5;
		}

  public String getfilepath6() {
		return filepath6;
		}

  public void setfilepath6(String filepath6) {
		this.filepath6 = filepath6;
		}

  public String getexecutionoutput1() {
		return executionoutput1;
		}

  public void setexecutionoutput1(String executionoutput1) {
		this.executionoutput1 = executionoutput1;
		}


    /**
     * Any exception while building the command, or while running it in the waiting case, ends the
     * action with a failed result that carries the exception message. Otherwise, output population
     * and the success result follow.
     */
    @Override
    public ActionResult execute() {
        try {
            final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
            // Both scripts in getScripts request waiting, so this is the branch their settings ask
            // for.
            if (cliCommand.getWaitForProcessToFinish()) {
                execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
            } else {
                // not waiting: the result is filled in later by the background thread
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
        // Reached only when no exception escaped. In the non-waiting case this runs right after
        // the thread starts, so it sees whatever execResult holds at that moment.
        populateOutputParameters(execResult);

        return getActionResult();
    }

    /**
     * Three guards run in order: a null result, an empty result, then null or empty standard
     * output. Only when all three pass is executionoutput1 overwritten.
     */
    private void populateOutputParameters(ExecutionResult result) {
        if (result == null) {
            return;
        }

        if (result.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        String value;
        if (StringUtils.isNotEmpty(result.getStandardOutput())) {
            value = result.getStandardOutput();
            try {
                // matches the whole standard output
                Pattern pattern = Pattern.compile("[\\s\\S]*");
                // For standard output "Query OK\n", find() matches at index 0 and group() returns
                // the whole "Query OK\n", so the field receives the text unchanged.
                Matcher matcher = pattern.matcher(value);
                value = null;
                if (matcher.find()) {
                    value = matcher.group();
                }
                executionoutput1 = String.valueOf(value);
            } catch (PatternSyntaxException pse) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
            } catch (Exception e) {
                log.error("Caught exception during populating output parameter: Execution Output", e);
            }
        }
    }
    

    /**
     * Passes the fixed success text through input replacement and then output replacement, and
     * wraps the outcome in a success result. If either replacement throws, the error is logged and
     * null is returned instead.
     */
    private ActionResult getActionResult() {
        ActionResult actionResult = null;
        try {
            actionResult = new ActionResult(true, ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution succeeded.", this.getInput()), getOutput()));
        } catch (Exception e) {
            log.error("There was an error on the replacement of parameters", e);
        }
        return actionResult;
    }

    /**
     * Writes data to rdkScriptOutput.txt inside outputLocation, creating the directory tree first
     * when it is missing. overwriteSaveOutput is unboxed, so it must not be null. A
     * SecurityException from mkdirs or an IOException from writing is logged and rethrown as
     * ActionException.
     */
    private void createOutputLocationFile(String outputLocation, String data, Boolean overwriteSaveOutput) throws ActionException {
        File outputDir = new File(outputLocation);
        if (!outputDir.exists())
            try {
                outputDir.mkdirs();
            } catch (SecurityException se) {
                log.error("Caught security exception while creating output location: " + outputLocation);
                throw new ActionException("Security exception while creating output location: " + se.getMessage(), se);
            }
        String output = outputLocation + File.separator + SCRIPT_OUTPUT;
        try {
            // The append flag is the inverse of overwrite: TRUE truncates the file, while FALSE
            // appends to it.
            FileWriter out = new FileWriter(output, !overwriteSaveOutput.booleanValue());
            out.write(data);
            out.flush();
            out.close();
        } catch (IOException ioe) {
            log.error("Caught IO exception during writing to file");
            throw new ActionException("IO exception during writing to file: " + ioe.getMessage(), ioe);
        }
    }
    
    

    /**
     * Builds the six string inputs once, pairing each display name with a lowercase variable name.
     * Each value is read from its field at that moment, so a null field gives a null value.
     */
    private List<InputParam> getInput() {
        if (inputParameters == null) {
            inputParameters = new ArrayList<InputParam>();
            InputParam inputParameter = null;
             inputParameter = new InputParam();
      inputParameter.setName("Working Directory");
      inputParameter.setVariableName("workingdirectory");
      inputParameter.setType(VarType.String);
      inputParameter.setValue(workingdirectory1);
      inputParameters.add(inputParameter);

       inputParameter = new InputParam();
      inputParameter.setName("Username");
      inputParameter.setVariableName("username");
      inputParameter.setType(VarType.String);
      inputParameter.setValue(username2);
      inputParameters.add(inputParameter);

       inputParameter = new InputParam();
      inputParameter.setName("Password");
      inputParameter.setVariableName("password");
      inputParameter.setType(VarType.String);
      inputParameter.setValue(password3);
      inputParameters.add(inputParameter);

       inputParameter = new InputParam();
      inputParameter.setName("Options");
      inputParameter.setVariableName("options");
      inputParameter.setType(VarType.String);
      inputParameter.setValue(options4);
      inputParameters.add(inputParameter);

       inputParameter = new InputParam();
      inputParameter.setName("Database Name");
      inputParameter.setVariableName("databasename");
      inputParameter.setType(VarType.String);
      inputParameter.setValue(databasename5);
      inputParameters.add(inputParameter);

       inputParameter = new InputParam();
      inputParameter.setName("File Path");
      inputParameter.setVariableName("filepath");
      inputParameter.setType(VarType.String);
      inputParameter.setValue(filepath6);
      inputParameters.add(inputParameter);

        }
        return inputParameters;
    }

    /**
     * Builds the single Execution Output parameter once, with a REGEX filter whose value is
     * executionoutput1 as it stands on the first call.
     */
    private List<OutputParam> getOutput() {
        if (outputParameters == null) {
            outputParameters = new ArrayList<>();
            OutputParam outputParameter = null;
             outputParameter = new OutputParam();
      outputParameter.setName("Execution Output");
      outputParameter.setVariableName("executionoutput");
      outputParameter.setType(VarType.String);
      outputParameter.setFilterType(FilterType.REGEX);
      outputParameter.setFilterValue(executionoutput1);
      outputParameters.add(outputParameter);
        }
        return outputParameters;
    }

    /**
     * Returns a Windows script and a Linux script. Both run in the Working Directory placeholder
     * with timeout 30, and both overwrite output and wait for the process. The Windows script puts
     * the placeholders straight into its command line, while both pass the password only through
     * MYSQL_PWD.
     */
    private List<Script> getScripts() {
        List<Script> list = new ArrayList<>();
        Script script_win = null;
        Script script_nix = null;
        List<Object[]> envVariables = null;
        script_win = new Script();
        script_win.setOsType(OS.WINDOWS);
        // Nothing is quoted here, so a database name, user or path containing spaces splits into
        // separate words.
        script_win.setContent("mysql ${Database Name} -u ${Username} ${Options} < ${File Path}");
        script_win.setExecDir("${Working Directory}");
        script_win.setTimeout(30);
        script_win.setOverwriteOutput(true);
        script_win.setWaitForProcess(true);
        envVariables = new ArrayList<Object[]>();
        envVariables.add(new Object[] {"MYSQL_PWD", "${Password}"});
        script_win.setEnvVariables(envVariables);
        list.add(script_win);
        script_nix = new Script();
        script_nix.setOsType(OS.LINUX);
        // Options stays a bare ${...} placeholder with no quotes and no environment entry, unlike
        // the other values.
        script_nix.setContent("mysql \"$databasename\" -u \"$username\" ${Options} < \"$filepath\"");
        script_nix.setExecDir("${Working Directory}");
        script_nix.setTimeout(30);
        script_nix.setOverwriteOutput(true);
        script_nix.setWaitForProcess(true);
        // the values reach the script as environment variables, quoted there, and the password as MYSQL_PWD, off the command line
        envVariables = new ArrayList<Object[]>();
        envVariables.add(new Object[] {"MYSQL_PWD", "${Password}"});
        envVariables.add(new Object[] {"databasename", "${Database Name}"});
        envVariables.add(new Object[] {"username", "${Username}"});
        envVariables.add(new Object[] {"filepath", "${File Path}"});
        script_nix.setEnvVariables(envVariables);
        list.add(script_nix);
        return list;
    }

    /**
     * Assembles what the helper needs. Its calls to getInput and getOutput are the first ones
     * during execute, so the cached parameters capture the values set before execute ran.
     */
    private ScriptAction getScriptAction() {
        ScriptAction sa = new ScriptAction();
        sa.setShellType(Shell.DEFAULT_OS);
        sa.setScripts(getScripts());
        sa.setInputParamList(getInput());
        sa.setOutputParamList(getOutput());
        sa.setName("MySQL - Run File");
        sa.setDescription("Specify a script to be executed against the MySQL database.");
        sa.setCategory("");
        sa.setSuccessMessage("Execution succeeded.");
        return sa;
    }
}
