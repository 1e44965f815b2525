/*
 * Runs one custom step for a task named on the command line: it loads the task's requirements,
 * resolves and checks the program file, runs it on an input file to make an output file, and
 * optionally sends emails. All state lives in static fields that main fills in order and that
 * requestFailureEmailService reads, so that method relies on main having stored the ids first.
 * When a step fails, failure emails go out first, then the task is recorded as Failure with the
 * error message and main returns; Success is recorded only at the very end.
 */
package com.draberia;

import com.edm.internal.JsonToMapConveter;

import java.util.LinkedList;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomExecution {

	/**
	 * Task id and attempt number from the arguments; every Services call and status update is
	 * keyed by them.
	 */
	static int task_id, attemptno;
	static String loggerlevel;
	
	/**
	 * String form of the service number; the status updates below pass the int literal 5901
	 * instead.
	 */
	static String service_no = "5901";
	/**
	 * Every progress and error message is written to both loggers: the one named timeBased and the
	 * class logger.
	 */
	protected static Logger filelogger = LoggerFactory.getLogger("timeBased");
	protected static Logger jdbclogger = LoggerFactory.getLogger(CustomExecution.class);
	static String inputfilename,outputfilename,filepath;
	static int customstepid,bditableid;
	/**
	 * This class only reads these six fields; left at their initial values, the program is
	 * resolved from a null path and name, and both email branches are skipped.
	 */
	static String source_code = null, program_path = null, program_name = null;
	static int attach_result_email = 0;
	static String customstep_name = null;
	static int email_to_notify = 0;
	static String inputfilepath = null, outputfilepath = null, programfilepath=null;
	public static void main(String args[]) throws Exception{
		filelogger.info(task_id+", "+attemptno+", Getting arguments passed into the program");
		jdbclogger.info(task_id+", "+attemptno+", Getting arguments passed into the program");
		// Exactly three arguments are required: task id, attempt number and logger level; the
		// first two must parse as ints, or parseInt throws out of main with no status update.
		if(args.length!=3) {
			throw new Exception(task_id+"Check arguments for the program");
		}
		task_id = Integer.parseInt(args[0]);
		attemptno = Integer.parseInt(args[1]);
		loggerlevel = args[2];
		JSONObject requirements = Services.getrequirements(task_id,attemptno);
		// org.json getters throw when a key is missing or has the wrong type, so any absent
		// requirement lands in the catch below.
		try {
			inputfilename=requirements.getString("file_name");
			outputfilename = requirements.getString("outputfilename");
			filepath=requirements.getString("file_path");
			customstepid = requirements.getInt("bdi_attrib_1600");
			bditableid = requirements.getInt("bdi_attrib_1100");
		}
		catch(Exception e) {
			requestFailureEmailService();
			JsonToMapConveter.updateTaskDetails(filelogger,"Failure",task_id,"Ingestion" ,"Could not parse all the requirements for task id", 5901);
			return;
		}
		try {
			Services.getInformation(customstepid,bditableid,task_id,attemptno);
		}
		catch(Exception e) {
			requestFailureEmailService();
			JsonToMapConveter.updateTaskDetails(filelogger,"Failure",task_id,"Ingestion" ,e.getMessage(), 5901);
			return;
		}
		// Paths are plain concatenation, so file_path must end with a separator: "/data/" +
		// "out.csv" gives "/data/out.csv", but "/data" would give "/dataout.csv".
		outputfilepath = filepath + outputfilename;
		filelogger.info("Output file will be located at " + outputfilepath);
		jdbclogger.info("Output file will be located at " + outputfilepath);
		inputfilepath = filepath + inputfilename;
		filelogger.info("Input file will be located at " + inputfilepath);
		jdbclogger.info("Input file will be located at " + inputfilepath);
		try {
			programfilepath= Services.getProgramfilePath(program_path,program_name,task_id,attemptno);
		}
		catch(Exception e) {
			requestFailureEmailService();
			JsonToMapConveter.updateTaskDetails(filelogger,"Failure",task_id,"Ingestion" ,e.getMessage(), 5901);
			return;
		}
		//Check whether the file exists or not
		try {
			Services.checkIfFileExist(programfilepath,task_id,attemptno);
		}
		catch(Exception e) {
			requestFailureEmailService();
			JsonToMapConveter.updateTaskDetails(filelogger,"Failure",task_id,"Ingestion" ,e.getMessage(), 5901);
			return;
		}
		try {
			// Runs the program with the input and output paths; any exception it throws becomes
			// the task's failure message.
			Services.executetheprogram(source_code,inputfilepath,outputfilepath,programfilepath);
		}
		catch(Exception e) {
			requestFailureEmailService();
			JsonToMapConveter.updateTaskDetails(filelogger,"Failure",task_id,"Ingestion" ,e.getMessage(), 5901);
			return;
		}
		// The program has already run here, yet a failed success notice still marks the task
		// Failure, and no failure email is sent for it.
		if(email_to_notify==1) {
			try {
			LinkedList<String> emailinfo = Services.getNotifyEmailAddress(task_id, attemptno, customstepid);
			StringBuilder bodycontent = new StringBuilder();
			bodycontent.append("Dear "+emailinfo.get(0)+ " " +emailinfo.get(1)+",\n\n");
			bodycontent.append(customstep_name+ " step execution has been successful. \n\n");
			bodycontent.append("Thank you.\n");
			bodycontent.append("\n\nNote: This email has been sent from an automated system. Do not reply. \n");
			// Passes null as the attachment path; only the result email below attaches the output
			// file.
			boolean success = Services.sendEmail(filelogger,jdbclogger,task_id, attemptno,0, emailinfo.get(2), customstep_name+ " Executed sucessfully", bodycontent.toString(), null,outputfilename);
			// A false return is turned into an exception so it reaches the same catch that records
			// the failure.
			if(success==false) {
				throw new Exception("Could not send success email for the custom step name " + customstep_name);
			}
			}
			catch(Exception e) {
				filelogger.info("Could not send an success email for the custom step name " + customstep_name);
				jdbclogger.info("Could not send an success email for the custom step name " + customstep_name);
				JsonToMapConveter.updateTaskDetails(filelogger,"Failure",task_id,"Ingestion" ,e.getMessage(), 5901);
				return;
			}
		}
		// Independent of the notice above: with both flags at 1, two emails go out, this one to
		// the address from getEmailAddress.
		if(attach_result_email==1) {
			try {
			LinkedList<String> emailinfo= Services.getEmailAddress(task_id, attemptno, customstepid);
			StringBuilder bodycontent = new StringBuilder();
			bodycontent.append("Dear "+emailinfo.get(0)+ " " +emailinfo.get(1)+",\n\n");
			bodycontent.append(customstep_name+" step has been executed successfully. ");
			bodycontent.append("Please find the attached result for "+customstep_name+".\n\n");
			bodycontent.append("Thank you.\n");
			bodycontent.append("\n\nNote: This email has been sent from an automated system. Do not reply. \n");
			boolean success= Services.sendEmail(filelogger,jdbclogger,task_id, attemptno,0, emailinfo.get(2), customstep_name+" result attached", bodycontent.toString(), outputfilepath, outputfilename);
			if(success==false) {
				throw new Exception("Could not send any attachement success email for the custom step name"+customstep_name);
			}
			}
			catch(Exception e){
				filelogger.info("Could not send any attachment for the custom step name " + customstep_name);
				jdbclogger.info("Could not send any attachment for the custom step name " + customstep_name);
				System.out.println("Exception Occured " + e);
				JsonToMapConveter.updateTaskDetails(filelogger,"Failure",task_id,"Ingestion" ,e.getMessage(), 5901);
				return;
			}
		}
		// Reached only when the program ran and every enabled email was sent.
		JsonToMapConveter.updateTaskDetails(filelogger,"Success",task_id,"Ingestion" ,null, 5901);
	}
	/**
	 * Sends failure notices for whichever of the two flags is 1, using the ids main has stored; it
	 * catches and logs every error, so the caller can still record the failure status.
	 */
	public static void requestFailureEmailService() {
		if(email_to_notify==1) {
			try {
				LinkedList<String> emailinfo = Services.getNotifyEmailAddress(task_id, attemptno, customstepid);
				StringBuilder bodycontent = new StringBuilder();
				// Entries 0 and 1 of the lookup fill the greeting and entry 2 goes to sendEmail; a
				// list with fewer than three entries throws, which is logged like a send failure.
				bodycontent.append("Dear "+emailinfo.get(0)+ " " +emailinfo.get(1)+",\n\n");
				bodycontent.append(customstep_name+ " step execution has failed. \n\n");
				bodycontent.append("Thank you.\n");
				bodycontent.append("\n\nNote: This email has been sent from an automated system. Do not reply. \n");
				boolean success = Services.sendEmail(filelogger,jdbclogger,task_id, attemptno,0, emailinfo.get(2), customstep_name+ " Execution Failed", bodycontent.toString(), null,outputfilename);
				if(success==false) {
					filelogger.info("Could not send failure email for the custom step name " + customstep_name);
					jdbclogger.info("Could not send failure email for the custom step name " + customstep_name);
				}
				}
				catch(Exception e) {
					filelogger.info("Could not send failure email for the custom step name " + customstep_name);
					jdbclogger.info("Could not send failure email for the custom step name " + customstep_name);
				}
		}
		if(attach_result_email==1) {
			try {
				LinkedList<String> emailinfo= Services.getEmailAddress(task_id, attemptno, customstepid);
				StringBuilder bodycontent = new StringBuilder();
				bodycontent.append("Dear "+emailinfo.get(0)+ " " +emailinfo.get(1)+",\n\n");
				bodycontent.append(customstep_name+" step execution has been failed. Therefore, could not attach any result.\n\n");
				bodycontent.append("Thank you.\n");
				bodycontent.append("\n\nNote: This email has been sent from an automated system. Do not reply.\n");
				// This result-list email passes null as its attachment path, so no output file is
				// sent on failure.
				boolean success= Services.sendEmail(filelogger,jdbclogger,task_id, attemptno,0,emailinfo.get(2), customstep_name+" file attachment fail.", bodycontent.toString(), null, outputfilename);
				if(success==false) {
					filelogger.info("Could not send failure email for the custom step name " + customstep_name);
					jdbclogger.info("Could not send failure email for the custom step name " + customstep_name);
				}
				}
				catch(Exception e){
					filelogger.info("Could not send failure email for the custom step name " + customstep_name);
					jdbclogger.info("Could not send failure email for the custom step name " + customstep_name);
				}
		}
		
		
	}
}
