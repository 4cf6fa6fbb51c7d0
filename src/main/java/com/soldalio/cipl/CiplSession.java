package com.soldalio.cipl;

/**
 * Each call sends one text command, the verb followed by space-separated arguments, to m_cipl
 * under this session's name. Arguments are joined as given, so a value that contains a space
 * reaches the engine as several arguments.
 */
public class CiplSession {

	private Cipl m_cipl;
	private String m_session;
	private char m_escape;
	private String m_cachePath;

	public CiplSession(String name, Cipl ciplObj, char escape) {
		m_cipl = ciplObj;
		m_session = name;
		m_escape = escape;

		// The cache path starts unset, so every scan, store and restore call returns
		// CI_EACCESSDENIED until setCachePath is called.
		m_cachePath = null;
	}

	// Function Name:openSource
	// Parameter:
	//   type - the decoder type
	//   source - url go to
	// Return:
	//   result during execution
	public CiplError openSource(String type, String source) {
		return m_cipl.convertReturnToError(
			m_cipl.execute(m_session, "open " + type + " " + source));
	}

	// Function Name:closeSource
	// Parameter: None
	// Return:
	//   result during execution
	public CiplError closeSource() {

		// Closing forgets the cache path, so after the next openSource the caller must call
		// setCachePath again before scanning.
		m_cachePath = null;

		return m_cipl.convertReturnToError(
			m_cipl.execute(m_session, "close"));
	}

	// Function Name:setSurface
	// Parameter:
	//   surface - surface holder object
	//
	// Return:
	//   result during execution
	//
	public CiplError setSurface(Object surface) {
		// The surface is handed to m_cipl.setWindow directly because an object cannot be sent
		// inside a text command.
		return m_cipl.setWindow(m_session, surface);
	}

	// Function Name:play
	// Parameter: None
	public CiplError play() {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "play"));
	}; 

	// Function Name:pause
	// Parameter: None
	public CiplError pause() {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "pause"));
	};

	// Function Name:resume
	// Parameter: None
	public CiplError resume() {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "resume"));
	};

	// Function Name:stop
	// Parameter: None
	public CiplError stop() {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "stop"));
	};

	// Function Name:start
	// Parameter: param - the valid param can get by the command of list and show
	// Return:
	//   result during execution
	public CiplError start(String param) {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "start " + param));
	};

	// Function Name:start
	// Parameter: 
	//   name - the valid feature can get by the command of list and show
	//   option - the valid option can get by the command of list and show
	// Return: value descript result during execution
	public CiplError start(String name, String option) {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "start " + name + " " + option));
	};

	// Function Name:stop
	// Parameter: param - the previous value get by start api
	// Return:
	//   result during execution
	public CiplError stop(String param) {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "stop " + param));
	};

	// Function Name:setCachePath
	// Parameter:
	//   path - the path want to store scan database value
	// Description:
	//   Always call setCachePath API before call startScanFrequency
	//   or startScanRegion then call storeScan to save the scan 
	//   result.
	public CiplError setCachePath(String path) {
		// The path is kept even if the engine rejects the command, so later scans still pass the
		// null check.
		m_cachePath = path;
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "set syscachepath " + path));
	};

	// Function Name:startScanFrequency
	// Parameter:
	//   num, startFreq, endFreq - passed to the scan command in this order
	// Return:
	//  	result during execution
	public CiplError startScanFrequency(int num, int startFreq, int endFreq) {
		if (m_cachePath == null)
			return CiplError.CI_EACCESSDENIED;

		// The stored path is sent again before each scan. Its result is discarded, so only the
		// scan command's result reaches the caller.
		m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "set syscachepath " + m_cachePath));

		// Arguments are sent in call order, e.g. (1, 474000, 858000) sends "startscan 1 474000
		// 858000".
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "startscan " + num + " " + startFreq + " " + endFreq));	
	}

	// Function Name:startReScanFrequency
	// Parameter:
	//   num, startFreq, endFreq - passed to the rescan command in this order
	// Return:
	//  	result during execution
	public CiplError startReScanFrequency(int num, int startFreq, int endFreq) {
		if (m_cachePath == null)
			return CiplError.CI_EACCESSDENIED;

		m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "set syscachepath " + m_cachePath));

		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "startrescan " + num + " " + startFreq + " " + endFreq));	
	}

	// Function Name:startScanRegion
	// Parameter:
	//   startFreq, endFreq - passed to the region scan command in this order
	// Return:
	//  result during execution
	public CiplError startScanRegion(int startFreq, int endFreq) {
		if (m_cachePath == null)
			return CiplError.CI_EACCESSDENIED;

		m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "set syscachepath " + m_cachePath));

		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "startscan region " + startFreq + " " + endFreq));	
	}

	// Function Name:startReScanRegion
	// Parameter:
	//   startFreq, endFreq - passed to the region rescan command in this order
	// Return:
	//  result during execution
	public CiplError startReScanRegion(int startFreq, int endFreq) {
		if (m_cachePath == null)
			return CiplError.CI_EACCESSDENIED;

		m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "set syscachepath " + m_cachePath));

		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "startrescan region " + startFreq + " " + endFreq));	
	}

	// Function Name:startScanFile
	// Parameter: none
	// Return:
	//  result during execution
	public CiplError startScanFile() {
		return m_cipl.convertReturnToError(
					m_cipl.execute(m_session, "startscan file"));
	}
	
	// Function Name:stopScan
	// Parameter: None
	// Return:
	//  result during execution
	public CiplError stopScan() {

		return m_cipl.convertReturnToError(
					m_cipl.execute(m_session, "stopscan"));
	}	

	/**
	 * The cache path is sent both as syscachepath and as the storescan argument. Without
	 * setCachePath this returns CI_EACCESSDENIED.
	 */
	public CiplError storeScan() {
		if (m_cachePath == null)
			return CiplError.CI_EACCESSDENIED;

		m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "set syscachepath " + m_cachePath));

		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "storescan " + m_cachePath));
	}
	
	public CiplError restoreScan() {
		if (m_cachePath == null)
			return CiplError.CI_EACCESSDENIED;

		m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "set syscachepath " + m_cachePath));

		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "restorescan " + m_cachePath));
	}
	
	// Function Name:waitFor
	// Parameter:
	//   event - the specific event descriped by string
	// 
	// Return:
	//  	result during execution
	public CiplError waitFor(String event) {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "wait " + event));
	}

	// Function Name:waitFor
	// Parameter: 
	//   event - the specific event descriped by string
	//   timeout - the timeout for waiting specific event
	// 
	// Return:
	//  	result during execution
	public CiplError waitFor(String event, int timeout) {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "wait " + event + " " + timeout));
	}
	
	public CiplError	select(String scope, int index) {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "select " + scope + " " + index));
	}
	
	// Function Name:getValue
	// Parameter: 
	//   scope - get specific value by input string. the scope means teletext,
	//           etc.
	// 
	// Return: the value, or 0 when the command fails
	public Integer getValue(String scope) {

		// The engine's reply puts the status in element 0 and the payload in element 1.
		String []returnArray = null;		

		returnArray = m_cipl.execute(m_session, "get " + scope);
		// A failed command returns 0, which cannot be told apart from a real value of 0. A
		// non-numeric payload makes parseInt throw NumberFormatException.
		if (CiplError.getError(returnArray[0]).failed()) 
			return 0;
		return Integer.parseInt(returnArray[1]);
	}
	
	// Function Name:setValue
	// Parameter: 
	//   scope - set specific value by which you input. 
	//   value - value what you set
	// Return:
	//   result during execution
	public CiplError setValue(String scope, int value) {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "set " + scope + " " + value));
	}

	// Function Name:getString
	// Parameter: 
	//   scope - get specific value by input string. the scope means teletext,
	//           etc.
	// 
	// Return: the unescaped string, or null when the command fails
	public String getString(String scope) {

		String []returnArray = null;		

		returnArray = m_cipl.execute(m_session, "get " + scope);
		if (CiplError.getError(returnArray[0]).failed()) 
			return null;

		// The payload is escaped with this session's escape character, so it must be unescaped
		// before use.
		return CSplitBlob.unescapeString(returnArray[1], m_escape);
	}

	// Function Name:setString
	// Parameter: 
	//   scope - set specific value by which you input. 
	//   path - path what you set
	public CiplError setString(String scope, String path) {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "set " + scope + " " + path));
	}
	
	// Function Name:getRange
	// Parameter: 
	//   scope - get specific range by input string. the scope means scan range,
	//           etc.
	// 
	// Return: three tab separated values, or null on failure
	public int[] getRange(String scope) {
		
		String []returnArray = null;
		int []rangeArray = new int[3];

		returnArray = m_cipl.execute(m_session, "getrange " + scope);		
		if (CiplError.getError(returnArray[0]).failed()) 
			return null;
		
		// split drops trailing empty fields, so "1\t2\t" gives two fields and returns null.
		// "0\t100\t1" gives {0, 100, 1}.
		String []rangeString = returnArray[1].split("\t");
		if (rangeString.length != 3)
			return null;
		
		rangeArray[0] = Integer.parseInt(rangeString[0]);
		rangeArray[1] = Integer.parseInt(rangeString[1]);
		rangeArray[2] = Integer.parseInt(rangeString[2]);
		
		return rangeArray;
	}

	// Function Name:getArray
	// Parameter: 
	//	 scope - the scope we want to list, e.g. teletext
	// Return:
	// 	 the unescaped array string, or null when the command fails
	public String getArray(String scope) {
		String []returnArray = null;		

		returnArray = m_cipl.execute(m_session, "getarray " + scope);
		if (CiplError.getError(returnArray[0]).failed()) 
			return null;

		return CSplitBlob.unescapeString(returnArray[1], m_escape);
	}

	public CiplError setArray(String scope, String array) {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "setarray " + scope + " " + array));
	}

	// Function Name:setObject
	// Parameter: 
	//   scope - set specific object by input string. the scope means
	//   session object use
	//   o - the object is used to set.
	// Return: null for an unsupported scope
	public CiplError setObject(String scope, Object o) {
		// Only this exact, case-sensitive scope is handled. Any other scope returns null rather
		// than a CiplError.
		if (scope.equals("ginga display window"))
			return m_cipl.setDisplayWindow("ginga", m_session, o);

		return null;
	}

	// Function Name:adjustValue
	// Parameter:
	//   scope - specific value want to adjust by input string.
	//   adjust - the adjust value, range by adjust action, eg. audio volume
	// 
	// Return:
	//   result during execution
	public CiplError adjustValue(String scope, int adjust) {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "adjust " + scope + " " + adjust));
	}	

	// Function Name:snapshot
	// Parameter:
	//   path - snapshot storage path.
	// 
	// Return:
	//   result during execution
	public CiplError snapshot(String path) {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "snapshot " + path));
	}

	// Function Name:snapshot
	// Parameter:
	//   path - snapshot storage path.
	//   id - the id under window when snapshot.
	//
	// Return:
	//   result during execution
	public CiplError snapshot(String path, String id) {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "snapshot " + path + " " + id));
	}
	
	// Function Name:show
	// Parameter:
	//   event - the item to show
	//
	// Return: the split result, or null on failure or empty output
	public CSplitBlob show(String event) {
		String []returnArray = null;
	
		returnArray = m_cipl.execute(m_session, "show " + event);
		// Besides failure, an empty payload also returns null, so callers never receive a blob
		// built from nothing.
		if (m_cipl.convertReturnToError(returnArray).failed())
			return null;
		if (returnArray[1].length() <= 0)
			 return null;

		return new CSplitBlob(returnArray[1], m_escape);
	}

	public CSplitBlob show(String event, String param) {
		String []returnArray = null;
	
		returnArray = m_cipl.execute(m_session, "show " + event + " " + param);
		if (m_cipl.convertReturnToError(returnArray).failed())
			return null;

		// Unlike show(event), an empty payload is not checked here and is passed on to CSplitBlob.
		return new CSplitBlob(returnArray[1], m_escape);
	}

	public CiplError startSignalTest(int startFreq, int endFreq)   {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "startsignaltest " + startFreq + " " + endFreq));
	}  

	public CiplError stopSignalTest() {
		return m_cipl.convertReturnToError(
				m_cipl.execute(m_session, "stopsignaltest"));
	}  

	// Get the operation feedback, return value descript by string
	public String[] execute(String command) {
		// The raw reply array is returned without conversion, so the caller must read the status
		// in element 0 itself.
		return m_cipl.execute(m_session, command);
	}
}
