/*
 * Static helpers that carry one custom step of a task from setup to result: they read the step's
 * settings and requirements from the metadata database through JsonToMapConveter, work out where
 * the program file lives, check that it exists, run it through bash with a command chosen by its
 * language, and record success or error against the task. getInformation writes its results into
 * CustomExecution's static fields rather than returning them, and most methods log through
 * CustomExecution's two shared loggers. The mail helpers look up recipients and the mail host,
 * then send either through a mail command in the shell or over SMTP.
 */
package com.draberia;

import com.edm.internal.CommonLib;
import com.edm.internal.Decrypt;
import com.edm.internal.JsonToMapConveter;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Has no fields of its own; any shared state is kept in CustomExecution's static fields.
 */
public class Services {
	
	/**
	 * Runs GETALLATTRIBUTES with the task id and parses the first row's bdi_attrib_562 text as a
	 * JSON object. An empty result fails at get(0), a null column fails at toString, and text that
	 * is not valid JSON makes the JSONObject constructor throw.
	 */
	public static JSONObject getrequirements(int task_id,int attemptno) throws JsonProcessingException {
		// Query parameters are keyed by number from 1, and the LinkedHashMap keeps them in the
		// order they were added.
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		params.put(1, task_id);
		List<Map<String, Object>> res1=JsonToMapConveter.getQueryResult(CustomExecution.jdbclogger,CustomExecution.filelogger,task_id,attemptno,0,"Getting all the requirements",CONSTANTS.GETALLATTRIBUTES ,params , 5901);
		String inputs=res1.get(0).get("bdi_attrib_562").toString();
		return new JSONObject(inputs);
	}
	
	/**
	 * Looks up the custom step by step id and table id and copies its columns into
	 * CustomExecution's static fields. With no rows nothing is assigned, so the fields keep
	 * whatever values they held before.
	 */
	public static void getInformation(int customstepid,int bditableid,int taskid,int attemptno) throws Exception {
		// Getting the customstep information
		CustomExecution.filelogger.info("Getting information about the custom step");
		CustomExecution.jdbclogger.info("Getting information about the custom step");
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		params.put(1, customstepid);
		params.put(2, bditableid);
		List<Map<String,Object>> output=JsonToMapConveter.getQueryResult(CustomExecution.jdbclogger,CustomExecution.filelogger, taskid, attemptno,1, "Querying for the information of the custom step", CONSTANTS.GETCUSTOMSTEPSINFO,params,5901);
		// More than one row means the pair of ids is ambiguous, so the method stops here before
		// any field is changed.
		if(output.size()>1) {throw new Exception("Found custom step with more than one id");}
		else if(output.size()>0){
			// Because of the size check above, this loop runs at most once.
			for(Map<String,Object> res1:output) {
				CustomExecution.source_code=(res1.get("bdi_attrib_1604") != null)?res1.get("bdi_attrib_1604").toString():null;
				CustomExecution.program_name=(res1.get("bdi_attrib_1611")!=null)?res1.get("bdi_attrib_1611").toString():null;
				CustomExecution.program_path=(res1.get("bdi_attrib_1605") != null)?res1.get("bdi_attrib_1605").toString():null;
				// The column is read as text and parsed, so "1" becomes 1, a null column stays
				// null, and non-numeric text throws NumberFormatException.
				CustomExecution.attach_result_email=(res1.get("bdi_attrib_1608") != null)?Integer.parseInt(res1.get("bdi_attrib_1608").toString()):null;
				CustomExecution.customstep_name=(res1.get("bdi_attrib_1601")!=null)?res1.get("bdi_attrib_1601").toString():null;
				CustomExecution.email_to_notify=(res1.get("bdi_attrib_1612")!=null)?Integer.parseInt(res1.get("bdi_attrib_1612").toString()):null;
			}
		}
		
	}
	
	/**
	 * Records a failed step in three places: the full stack trace goes to standard error and the
	 * file log, the task row is updated with custom_message, and a comma-separated status line
	 * goes to both loggers.
	 */
	public static void erroroccured(String bditbdbtableid, int taskid, int attemptno, Exception step_error, String custom_message) throws JsonProcessingException {
		step_error.printStackTrace();
		StringWriter stackTrace = new StringWriter();
		step_error.printStackTrace(new PrintWriter(stackTrace));
		CustomExecution.filelogger.error(step_error.getMessage()+"\n"+stackTrace.toString()+"\n");
		//update the table
		LinkedHashMap<Integer, Object> parmas = new LinkedHashMap<Integer, Object>();
		parmas.put(1, custom_message);
		parmas.put(2, taskid);
		// The first parameter is the message text and the second is the task id, in the order
		// UPDATE_ERROR_TASKS expects them.
		JsonToMapConveter.execUpdateSQL(CustomExecution.jdbclogger, CustomExecution.filelogger, taskid, attemptno,0,custom_message,CONSTANTS.UPDATE_ERROR_TASKS,parmas, 5901);
		// The exception's toString gives its class and message. For task 12, attempt 1 and an
		// IOException "x", this logs "12,1,0,,java.io.IOException: x,0,41000,1". The file line
		// below is the same without the empty field.
		CustomExecution.jdbclogger.error(taskid+","+attemptno+","+0+",,"+step_error+",0,41000,1");
		CustomExecution.filelogger.error(taskid+","+attemptno+","+0+","+step_error+",0,41000,1");
		
	}
	
	/**
	 * Exactly one of program_path and program_name must be non-null. A path is returned unchanged,
	 * while a name is joined to the upload base read from the database. If both are null or both
	 * are set, the method throws.
	 */
	public static String getProgramfilePath(String program_path,String program_name,int task_id,int attemptno) throws Exception {
		// These log lines take their ids from CustomExecution's static fields, not from the
		// parameters.
		CustomExecution.filelogger.info(CustomExecution.task_id+","+CustomExecution.attemptno+",Getting the program file path");
		CustomExecution.jdbclogger.info(CustomExecution.task_id+","+CustomExecution.attemptno+",Getting the program file path");
		String programfilepath=null;
		System.out.println(program_name+" "+program_path);
		if(program_path==null && program_name!=null ) {
			String prg_path=null;
			List<Map<String, Object>> result2 = JsonToMapConveter.getQueryResult(CustomExecution.jdbclogger,CustomExecution.filelogger, task_id,attemptno,1, "Getting Code upload path", "SELECT bdi_attrib_215 FROM bdi_tbl_1019 a left outer join bdi_tbl_1018 b on a.bdi_attrib_170=b.bdi_attrib_170 where a.bdi_attrib_170=3", null, 5901);
			for (Map<String, Object> flowmap : result2) { 
				// If several rows come back, the last one read supplies the base path.
				prg_path=(String) flowmap.get("bdi_attrib_215");
			}
			// No separator is added, so a base of "/opt/app/" and the name "job.py" give
			// "/opt/app/upload/DI/job.py". The stored base therefore has to end with "/".
			programfilepath=prg_path+"upload/DI/"+program_name;
		}
		else if (program_name==null && program_path!=null) programfilepath=program_path;
		else {throw new Exception("Could not find the program file path");}
		return programfilepath;
	}
	
	
	/**
	 * Throws if nothing exists at the path. File.exists is also true for a directory.
	 */
	public static void checkIfFileExist(String programpath,int task_id,int attemptno) throws Exception {
		CustomExecution.jdbclogger.info(task_id+","+attemptno +", Checking if the program is downloaded or not in path "+programpath);
		CustomExecution.filelogger.info(task_id+","+attemptno +", Checking if the program is downloaded or not in path "+programpath);
		File file = new File(programpath);
		if(!file.exists()) {throw new Exception("The program does not exists");}
	}
	
	/**
	 * Picks a command for prg_lang, ignoring case, and runs it under bash. It waits for the
	 * command to finish and throws on a non-zero exit. If prg_lang is null or not one of the
	 * listed languages, comm stays null and ProcessBuilder.start throws NullPointerException.
	 */
	public static void executetheprogram(String prg_lang,String inputfilepath,String outputfilepath,String programfilepath) throws Exception {
		CustomExecution.jdbclogger.info("Executing the program for the file"+outputfilepath);
		CustomExecution.filelogger.info("Executing the program for the file"+outputfilepath);
		Process p=null;int exitStatus=0;
		String comm=null;
		// Same command with the values filled in and the database password hidden, used for logging
		String comm_for_log=null;
		// Paths and connection values are handed to the shell as environment variables so they are not parsed as commands
		Map<String, String> commandEnv = new LinkedHashMap<String, String>();
		// The process environment map rejects null values, so each value passes through
		// String.valueOf, which turns a null path into the text "null".
		commandEnv.put("PROGRAM_FILE", String.valueOf(programfilepath));
		commandEnv.put("INPUT_FILE", String.valueOf(inputfilepath));
		commandEnv.put("OUTPUT_FILE", String.valueOf(outputfilepath));
		// In Java these are literal $NAME references, and bash replaces them with the environment
		// values when it runs.
		String command_arguments="\"$PROGRAM_FILE\" \"$INPUT_FILE\" \"$OUTPUT_FILE\"";
		// Only used for log text; the values are joined by plain spaces.
		String log_arguments=programfilepath+" "+inputfilepath+" "+outputfilepath;
		if(prg_lang!=null) {
			if(prg_lang.toLowerCase().equals("java")) {
				comm="java -jar "+ command_arguments;
				comm_for_log="java -jar "+ log_arguments;
			}
			else if(prg_lang.equalsIgnoreCase("python")) {
				comm="python3 "+ command_arguments;
				comm_for_log="python3 "+ log_arguments;
			}
			else if(prg_lang.equalsIgnoreCase("sql")) {
				// The SQL branch needs the five connection values, which are read by key from this
				// properties file.
				String file = "metadatabase.properties";  
				CommonLib library = new CommonLib();  
				String host=library.getMDBProperty("host", file);          
				String port=library.getMDBProperty("port", file);           
				String login=library.getMDBProperty("username", file);          
				String pwd=library.getMDBProperty("password", file); 
				String dbname= library.getMDBProperty("database", file);
				commandEnv.put("DB_USER", String.valueOf(login));
				// mysql reads the password from MYSQL_PWD, so it stays out of the argument list
				commandEnv.put("MYSQL_PWD", String.valueOf(pwd));
				commandEnv.put("DB_NAME", String.valueOf(dbname));
				commandEnv.put("DB_HOST", String.valueOf(host));
				commandEnv.put("DB_PORT", String.valueOf(port));
				// The program file is fed to mysql on standard input and its output goes to the
				// output file, so INPUT_FILE is not used in this branch.
				comm = "mysql -u \"$DB_USER\" -D \"$DB_NAME\" -h \"$DB_HOST\" -P \"$DB_PORT\" < \"$PROGRAM_FILE\" > \"$OUTPUT_FILE\"";
				comm_for_log = "mysql -u "+login+" -D "+dbname+" -h "+host+" -P "+port+" < "+programfilepath+" > "+outputfilepath;
			}
			else if(prg_lang.equalsIgnoreCase("pyspark") || prg_lang.equalsIgnoreCase("scala")) {
				// Like the java and python branches, spark-submit receives the program, input and
				// output files as three positional arguments.
				comm="spark-submit "+command_arguments;
				comm_for_log="spark-submit "+log_arguments;
			}
			else if(prg_lang.equalsIgnoreCase("hive")) {
				// The program file follows -f, and the input and output paths are passed after it
				// as extra arguments.
				comm = "hive -f "+command_arguments;
				comm_for_log = "hive -f "+log_arguments;
			}
		}
		
		CustomExecution.filelogger.info("Command to be executed: "+(comm_for_log!=null?comm_for_log:comm));
		CustomExecution.jdbclogger.info("Command to be executed: "+(comm_for_log!=null?comm_for_log:comm));
		// bash -c takes the whole command as one string, which lets the redirections and $
		// references work.
		String[] cmd = new String[] {"bash","-c",comm};
		ProcessBuilder commandBuilder = new ProcessBuilder(cmd);
		commandBuilder.environment().putAll(commandEnv);
		// The command runs under "bash -c", so the $VAR references are expanded by the shell from
		// the environment set on the line before; the values are never spliced into the command
		// text, and the quoting keeps paths with spaces as single arguments.
		// The child writes to this program's own output, so a long output cannot fill a pipe.
		commandBuilder.inheritIO();
		p = commandBuilder.start();
		// Only the exit code is checked.
		p.waitFor();
		// Exit status 0 is the only result treated as success; any other value throws below.
		exitStatus =p.exitValue();
		System.out.println("The exitStatus of the program :"+exitStatus);
		if (exitStatus==0) {
			CustomExecution.filelogger.info("Sucessfully ran the file,,1,0,0");
			CustomExecution.jdbclogger.info("Sucessfully ran the file,,1,0,0");
		}
		else {
			throw new Exception("Could not execute the file, error occured");
		}	 
	}
	
	/**
	 * Each result row adds three entries in a fixed order (primary, secondary, tertiary), and a
	 * null column is kept as a null entry so the positions stay the same. With no rows the list is
	 * empty, and get(0) throws IndexOutOfBoundsException instead of the message below.
	 */
	public static LinkedList<String> getEmailAddress(int taskid,int attemptno,int customstepid) throws Exception {
		//Method to get the email address of the contact person
		LinkedList<String> toreturn=new LinkedList<String>();
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		params.put(1, customstepid);
		List<Map<String,Object>> output=JsonToMapConveter.getQueryResult(CustomExecution.jdbclogger,CustomExecution.filelogger, taskid, attemptno,0, "Querying the email address for sending data", CONSTANTS.GETEMAILADDRESS,params,5901);
		for(Map<String,Object> res1:output) {
			toreturn.add((res1.get("bdi_attrib_5800") != null)?res1.get("bdi_attrib_5800").toString():null); //primary email
			toreturn.add((res1.get("bdi_attrib_5801")!= null)? res1.get("bdi_attrib_5801").toString():null); // secondary
			toreturn.add((res1.get("bdi_attrib_5802")!= null)? res1.get("bdi_attrib_5802").toString():null); // tertiary
		}
		// Only the first row's primary address is checked; the other entries may be null.
		if(toreturn.get(0)==null) {throw new Exception("Could not find the email address to send result");}
		return toreturn;
	}
	
	/**
	 * Looks up the mail host first, so a database failure throws before anything is sent. A
	 * non-null toEmail goes through mailx or mutt in the shell and returns false on a non-zero
	 * exit without throwing. Otherwise the message is built and sent over SMTP.
	 */
	protected static boolean sendEmail(Logger filelogger,Logger jdbcLogger,int task_id, int attempt_no, int step_no,String toEmail,String subject, String content,String attachement,String fileName) throws Exception {
		//Method to send email
		boolean success = false;

		EmailHost emailHost = getEmailHost(filelogger, jdbcLogger, task_id, attempt_no, step_no);
		if(toEmail!=null) {
			int exitStatus=0;
			String [] mailCommand = null;
			// Mail values are handed to the shell as environment variables so they are not parsed as commands
			if(attachement == null) {
				filelogger.info("Sending mail without attachement, "+task_id+", "+attempt_no);
				jdbcLogger.info("Sending mail without attachement, "+task_id+", "+attempt_no);
				// As in the attachment branch, $MAIL_TO is unquoted, and echo writes the body
				// followed by a newline into mailx.
				mailCommand = new String[] {"bash","-c","echo  \"$MAIL_CONTENT\" | mailx  -s \"$MAIL_SUBJECT\" $MAIL_TO"};
			}
			else {
				filelogger.info("Sending mail with attachement with the email, "+task_id+", "+attempt_no);
				jdbcLogger.info("Sending mail with attachement with the email, "+task_id+", "+attempt_no);
				// $MAIL_TO is unquoted, so the shell splits it on spaces; several recipients
				// separated by spaces become separate arguments.
				mailCommand = new String[] {"bash","-c","echo \"$MAIL_CONTENT\" | mutt -s \"$MAIL_SUBJECT\" -a \"$MAIL_ATTACHMENT\" -- $MAIL_TO"};
			}
			System.out.println("Mail "+ Arrays.toString(mailCommand));
			ProcessBuilder processBuilder = new ProcessBuilder(mailCommand);
			// The environment map rejects nulls, so String.valueOf turns a null subject, body or
			// attachment into "null". toEmail is known to be non-null in this branch.
			processBuilder.environment().put("MAIL_CONTENT", String.valueOf(content));
			processBuilder.environment().put("MAIL_SUBJECT", String.valueOf(subject));
			processBuilder.environment().put("MAIL_TO", toEmail);
			processBuilder.environment().put("MAIL_ATTACHMENT", String.valueOf(attachement));
			Process process = processBuilder.start();
			process.waitFor();
			exitStatus=process.exitValue();
			if (exitStatus==0) {
				success=true;
			}
		}
		else {
		String from =  emailHost.getId();
		// These are the JVM-wide system properties, so the SMTP settings stay in place for the
		// rest of the process.
		Properties properties = System.getProperties();
		properties.setProperty("mail.smtp.from", from);			
		properties.setProperty("mail.smtp.host", emailHost.getHost());
		// Fixed port 587 with authentication and STARTTLS turned on.
		properties.setProperty("mail.smtp.port", "587");
		properties.setProperty("mail.smtp.auth", "true");
		properties.setProperty("mail.smtp.starttls.enable", "true");
		String emailUserNm = emailHost.getId();
		String emailPassword = emailHost.getPwd();
		// The Authenticator gives back the stored id and password whenever the session asks for
		// credentials.
		Session session = Session.getInstance(properties, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(emailUserNm, emailPassword);
			}
		});
		try { 
			MimeMessage message = new MimeMessage(session);  
			message.setFrom(new InternetAddress(from)); 
			message.addRecipient(Message.RecipientType.TO,new InternetAddress(toEmail));  
			message.setSubject(subject);
			if(attachement==null) {
				message.setText(content);
			}
			else {
				Multipart multipart = new MimeMultipart();
				MimeBodyPart textBodyPart = new MimeBodyPart();
				textBodyPart.setText(content);
				MimeBodyPart attachmentBodyPart = new MimeBodyPart();
				// The attachment is read from the file path, and fileName sets the name the
				// recipient sees, which can differ from that path.
				DataSource source = new FileDataSource(attachement);
				attachmentBodyPart.setDataHandler(new DataHandler(source));
				attachmentBodyPart.setFileName(fileName);
				multipart.addBodyPart(textBodyPart);
				multipart.addBodyPart(attachmentBodyPart);
				message.setContent(multipart);
			}
			Transport.send(message);   
			success=true;
		} catch (MessagingException mex) {
			StringWriter stackTrace = new StringWriter();
			mex.printStackTrace(new PrintWriter(stackTrace));		
			filelogger.error("Get an error when sending email:\n"+mex.getMessage()+"\n"+stackTrace.toString());
			throw new Exception("Email Host Unavaiable.");
		}
	}
	return success;
	}
	
	/**
	 * Reads the first row of FIND_EMAIL_HOST and trims the host and id. The password is passed
	 * through Decrypt.getDeciphered. If the host or id is missing, it returns an EmailHost with
	 * all three values null.
	 */
	public static EmailHost getEmailHost(Logger fileloger, Logger jdbcLogger, int task_id, int attempt_no, int step) throws Exception{
		fileloger.info("Getting info about the Email Host for taskid "+task_id+","+attempt_no);
		// Start marker ",,0,0,0"; the matching line below ends in ",,1,0,0" once the lookup
		// succeeds.
		jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attempt_no) + ","
				+ Integer.toString(step) + "," + "Getting Email Host Info" + ",,0,0,0");
		EmailHost emailHost=null;
		try{
			List<Map<String,Object>>rs1=JsonToMapConveter.getQueryResult(jdbcLogger,fileloger,task_id,attempt_no,step,"Getting Email Host Info",CONSTANTS.FIND_EMAIL_HOST,null,5901);        
			String host = (rs1.get(0).get("bdi_attrib_115")!=null)? rs1.get(0).get("bdi_attrib_115").toString():null ; 
			String id = (rs1.get(0).get("bdi_attrib_116")!=null)? rs1.get(0).get("bdi_attrib_116").toString():null; 
			String pwd = (rs1.get(0).get("bdi_attrib_117")!=null)? rs1.get(0).get("bdi_attrib_117").toString(): null;
			if (host!=null && id!=null){
				emailHost = new EmailHost(host.trim(),id.trim(),Decrypt.getDeciphered(pwd));
			}
			else{
				emailHost = new EmailHost(null,null,null);
			}
			jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attempt_no) + ","
					+ Integer.toString(step) + "," +  "Getting Email Host Info" + ",,1,0,0");
			return emailHost;
		}catch(Exception e){
			jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attempt_no) + ","
					+ Integer.toString(step) + "," +  "Getting Email Host Info" + "," + "UMDH DB Access error,0,53550,1");
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));		
			fileloger.error(e.getMessage()+"\n"+stackTrace.toString());
			throw new Exception("Getting Email Host Info: Failed to get email host info from metadata DB.");
		}
	}

/**
 * Works like getEmailAddress but runs GETNOTIFYEMAILADDRESS, filling the list from columns 5805,
 * 5806 and 5804 in that order.
 */
public static LinkedList<String> getNotifyEmailAddress(int taskid,int attemptno,int customstepid) throws Exception {
	//Method to get the email address of the contact person
	LinkedList<String> toreturn=new LinkedList<String>();
	LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
	params.put(1, customstepid);
	List<Map<String,Object>> output=JsonToMapConveter.getQueryResult(CustomExecution.jdbclogger,CustomExecution.filelogger, taskid, attemptno,0, "Querying the email address for sending data", CONSTANTS.GETNOTIFYEMAILADDRESS,params,5901);
	for(Map<String,Object> res1:output) {
		toreturn.add((res1.get("bdi_attrib_5805") != null)?res1.get("bdi_attrib_5805").toString():null); //primary email
		toreturn.add((res1.get("bdi_attrib_5806")!= null)? res1.get("bdi_attrib_5806").toString():null); // secondary
		toreturn.add((res1.get("bdi_attrib_5804")!= null)? res1.get("bdi_attrib_5804").toString():null); // tertiary
	}
	// As in getEmailAddress, an empty result throws IndexOutOfBoundsException here, and only the
	// first entry is checked.
	if(toreturn.get(0)==null) {throw new Exception("Could not find the email address to send result");}
	return toreturn;
}
/**
 * Marks the task as finished by running UPDATE_SUCCESS_TASKS with the task id as its only
 * parameter.
 */
public static void success(int taskid,int attemptno,String bditbdbtableid) throws JsonProcessingException {
	LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
	params.put(1, taskid);
	JsonToMapConveter.execUpdateSQL(CustomExecution.jdbclogger, CustomExecution.filelogger, taskid, attemptno,0,"Updating the table after sucess",CONSTANTS.UPDATE_SUCCESS_TASKS,params, 5901);
}
}
