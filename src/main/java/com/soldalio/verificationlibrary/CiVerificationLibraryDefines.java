package com.soldalio.verificationlibrary;

public class CiVerificationLibraryDefines {

	/**
	 * Reports the end of an asynchronous command: its task id, the error code as decimal text,
	 * the error text and the command's result ("" when it has none).
	 */
	public interface CommandListener {
		void onCommandFinished(String _taskId, String _errorCode, String _errorString, String _result);
	}
}
