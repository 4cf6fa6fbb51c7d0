package com.soldalio.cipl;

import java.util.HashMap;

public class CiplUrl {
	// Stream format
	private static final String STR_PROT_TS = "TS";
	private static final String STR_PROT_PMP	= "PMP";	
	private static final String STR_PROT_CMMB	= "CMMB";
	
	private static final String STR_PROT_DVBT = "DVB-T";
	private static final String STR_PROT_DVBT2 = "DVB-T2";
	private static final String STR_PROT_DVBC = "DVB-C";
	private static final String STR_PROT_DVBH = "DVB-H";
	private static final String STR_PROT_DAB = "DAB";
	private static final String STR_PROT_ISDBT = "ISDB-T";
	private static final String STR_PROT_TDMB = "TDMB";
	private static final String STR_PROT_DTMB = "DTMB";
	private static final String STR_PROT_ATSC = "ATSC";
	private static final String STR_PROT_ATSCMH = "ATSC-MH";

	private static final String []STR_PROT_SUPPORT_FAMILY = {
		STR_PROT_TS, STR_PROT_DVBT, STR_PROT_DVBT2, STR_PROT_DVBC, 
		STR_PROT_DTMB, STR_PROT_ISDBT, STR_PROT_ATSC
	}; 	

	private static final String []STR_PROT_TS_FAMILY = {
		STR_PROT_TS, STR_PROT_DVBT, STR_PROT_DVBT2, STR_PROT_DVBH,
		STR_PROT_DVBC, STR_PROT_DTMB, STR_PROT_ISDBT,
		STR_PROT_ATSC, STR_PROT_ATSCMH
	};

	// Stream key info
	public static final String STR_FILEPATH	= "filepath";				// Local TS file
	public static final String STR_PROTOCOL = "protocol";
	public static final String STR_FREQUENCY = "frequency";
	public static final String STR_BANDWIDTH = "bandwidth";
	public static final String STR_UNIQUE_ID 	= "unique_id";
	public static final String STR_CH_NUMBER = "channelnum";
	public static final String STR_SERVICE_ID = "service_id";
	public static final String STR_PMT_PID	= "pmt_pid";
	public static final String STR_PLP = "plp";										// Only for DVB-T2
	public static final String STR_MPE = "mpe";										// Only for DVB-H
	public static final String STR_ON_ID = "original_network_id";	// Only for DVB originate from TS
	public static final String STR_TS_ID = "transport_stream_id";	// Only for DVB originate from TS
	
	private final String mProtocol;
	private final String mSource;
	private final String mInfo;
	
	/**
	 * getInfoList follows HashMap order, so key order is not fixed.
	 */
	private HashMap<String, String> mDict= new HashMap<String, String>();
		
	public CiplUrl(String url) {
		String []url_array = null;
		
		url_array = url.split("://|/[?]");
		
		mProtocol = url_array[0];
		mSource = url_array[1];
		// A URL may end after its source, without an info part.
		mInfo = url_array.length > 2 ? url_array[2] : null;
		
		mDict.put(STR_PROTOCOL, mProtocol);
		this.parseSource(mSource);
		this.parseInfo(mInfo);
	}
	
	public String getProtocol() {
		return mProtocol;
	}

	public String[] getInfoList() {
		return mDict.keySet().toArray(new String[0]);
	}
	
	public String getInfo(String key) {
		return mDict.get(key);
	}
	
	/**
	 * Matching ignores case. DVB-H and ATSC-MH are in the TS family but not in this list.
	 */
	private static boolean checkProtocol(String protocol) {
		boolean suppport = false;
		
		for(String str:STR_PROT_SUPPORT_FAMILY) {
			if(str.equalsIgnoreCase(protocol)) {
				suppport = true;
				break;
			}
		}

		return suppport;
	}
	
	private static boolean isTSFamily(String protocol) {
		boolean suppport = false;
		
		for(String str:STR_PROT_TS_FAMILY) {
			if(str.equalsIgnoreCase(protocol)) {
				suppport = true;
				break;
			}
		}
		
		return suppport;
	}

	private void parseSource(String source) {
		String []dataArray = null;
		
		// A double quote anywhere makes the whole source a file path, with every quote removed.
		if (source.contains("\"")) {
			/**
			 * This scope is used for get localfile. When filepath
			 *	represents the local-file, always put path in double
			 *  quote mark, for example "/root/test.ts", "/root/test.pro".
			 *  or "/root/test.ext" 
			 */
			String retString = source.replace("\"", "");
			mDict.put(STR_FILEPATH, retString);
		}
		else {
			dataArray = source.split("/");
			switch(dataArray.length) {
			case 1:
				// Every "CH" is stripped, so "CH12" stores "12". A single segment without "CH"
				// stores nothing.
				if (dataArray[0].contains("CH")) 
					/**
					 * CHdata[0] - channel number, CH[0-9]+
					 * for example "CH12", "CH34", "CH56"
					 */						
					mDict.put(STR_CH_NUMBER, dataArray[0].replace("CH", ""));
				break;

			case 2:
				// Both segments must contain "Hz". Otherwise neither frequency nor bandwidth is
				// stored.
				if (dataArray[0].contains("Hz") && dataArray[1].contains("Hz")) {
					/**
					 * data[0] - frequency MHz/Khz/Hz, data[1] - bandwidth, 
					 * unit is the same as data[0]
					 * for example "123456MHz", "7000KHz", "508000000Hz"
					 */
					mDict.put(STR_FREQUENCY, dataArray[0]);
					mDict.put(STR_BANDWIDTH, dataArray[1]);
				}
				break;

			case 3:
				if (dataArray[0].contains("Hz") && dataArray[1].contains("Hz")) {
					/**
					 * data[0] - frequency MHz/Khz/Hz, 
					 * data[1] - bandwidth, data[2] - PLP[0-9]+ OR Mpe,
					 * the same unit with data[0].
					 * for example "123456MHz/7000KHz/PLP100"
					 */		
					mDict.put(STR_FREQUENCY, dataArray[0]);
					mDict.put(STR_BANDWIDTH, dataArray[1]);
					// A third segment without "PLP" is stored whole as the mpe value.
					if(dataArray[2].contains("PLP"))
						mDict.put(STR_PLP, dataArray[2].replace("PLP", ""));
					else
						mDict.put(STR_MPE, dataArray[2]);
				}
				break;

			case 4:
				if (dataArray[0].contains("Hz") && dataArray[1].contains("Hz")) {
					/**
					 * data[0] - frequency MHz/Khz/Hz, 
					 * data[1] - bandwidth, the same unit with data[0],
					 * data[2] - PMTPID[PID], data[3] - SID[SID]
					 * for example "123456MHz/7000KHz/PMTPID10/SID15"
					 */
					mDict.put(STR_FREQUENCY, dataArray[0]);
					mDict.put(STR_BANDWIDTH, dataArray[1]);
					if(dataArray[2].contains("PMTPID"))
						mDict.put(STR_PMT_PID, dataArray[2].replace("PMTPID", ""));
					if(dataArray[3].contains("SID"))
						mDict.put(STR_SERVICE_ID, dataArray[3].replace("SID", ""));
				}
			// Case 4 falls into an empty default. A source with five or more segments stores
			// nothing.
			default:
			}
		}
	}

	private void parseInfo(String info) {
		// Info is read only for TS-family protocols, when the URL has one. For any other protocol it
		// is ignored.
		if(isTSFamily(mProtocol) && null != info) {
			String []array = null;
			array = info.split("/");
			// TS-family info needs at least three slash-separated fields, in the order TS id,
			// original network id, unique id.
			mDict.put(STR_TS_ID, array[0]);
			mDict.put(STR_ON_ID, array[1]);
			mDict.put(STR_UNIQUE_ID, array[2]);
			
			// Service id defaults to the low 16 bits of the unique id
			if(getInfo(STR_SERVICE_ID) == null) {
				// decode accepts decimal, 0x hex and leading-zero octal, e.g. "70000" gives 4464
				// and "0x12345678" gives 22136. This runs only when the source gave no SID. The
				// unique id may exceed the int range, e.g. "4294967295" gives 65535.
				long sid = Long.decode(array[2])&0xFFFF; 
				mDict.put(STR_SERVICE_ID, String.format("%d", sid));
			}
		}
	}
}
