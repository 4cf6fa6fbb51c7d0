package com.soldalio.cipltest;

import com.soldalio.cipl.CiplUrl;

import org.junit.Test;

public class CiplUrlTest {
public CiplUrlTest(){
	System.out.println("CiplUrlTest Start");
}

final String testCase1 = "ISDB-T://485143KHz/6000KHz/?32592/32592/2135959936";

final String testCase2 = "DVB-T://\"C:\\Program Files (x86)\\Common Files\\Java\\Java Update\\test.ts\"/?1/1/70196";

final String[] testCases = {testCase1,testCase2};

@Test
public void test(){
	
	// Nothing is asserted: each case only prints the protocol and info entries, so the test fails
	// only if CiplUrl throws.
	for(String testCase:testCases){
		System.out.println("Test Case: "+testCase);
		CiplUrl url = new CiplUrl(testCase);
		System.out.println("Protocol: "+url.getProtocol());
		String[] infoList = url.getInfoList();
		System.out.println("Info: ");
		for(String info:infoList){
			String infoString = url.getInfo(info);
			System.out.println(info+"="+infoString);
		}
	}
}

}
