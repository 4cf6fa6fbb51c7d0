/*
 * Checks how CiplUrl splits a tuning string into a protocol and named fields: frequency and
 * bandwidth segments, the ids after "?", a quoted file path or a channel number. Fields that are
 * absent come back as null.
 */
package com.soldalio.cipltest;

import com.soldalio.cipl.CiplUrl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CiplUrlTest {
public CiplUrlTest(){
	System.out.println("CiplUrlTest Start");
}

/**
 * Both ids equal 32592, which is also the unique id's high half: 32592*65536 + 10624 = 2135959936.
 */
final String testCase1 = "ISDB-T://485143KHz/6000KHz/?32592/32592/2135959936";

/**
 * The path is quoted so that its backslashes and spaces stay in one field, and the quotes are
 * expected to be stripped.
 */
final String testCase2 = "DVB-T://\"C:\\Program Files (x86)\\Common Files\\Java\\Java Update\\test.ts\"/?1/1/70196";

final String[] testCases = {testCase1,testCase2};

@Test
public void test(){
	CiplUrl url = new CiplUrl(testCase1);
	assertEquals("ISDB-T", url.getProtocol());
	assertEquals("485143KHz", url.getInfo(CiplUrl.STR_FREQUENCY));
	assertEquals("6000KHz", url.getInfo(CiplUrl.STR_BANDWIDTH));
	assertEquals("32592", url.getInfo(CiplUrl.STR_TS_ID));
	assertEquals("32592", url.getInfo(CiplUrl.STR_ON_ID));
	assertEquals("2135959936", url.getInfo(CiplUrl.STR_UNIQUE_ID));
	// no SID in the source: the service id is the unique id's low 16 bits
	assertEquals("10624", url.getInfo(CiplUrl.STR_SERVICE_ID));
	assertNull(url.getInfo(CiplUrl.STR_FILEPATH));
}

@Test
public void testFilePath(){
	CiplUrl url = new CiplUrl(testCase2);
	assertEquals("DVB-T", url.getProtocol());
	assertEquals("C:\\Program Files (x86)\\Common Files\\Java\\Java Update\\test.ts", url.getInfo(CiplUrl.STR_FILEPATH));
	assertNull(url.getInfo(CiplUrl.STR_FREQUENCY));
	assertEquals("70196", url.getInfo(CiplUrl.STR_UNIQUE_ID));
	// 70196 = 65536 + 4660, so its low 16 bits give 4660.
	assertEquals("4660", url.getInfo(CiplUrl.STR_SERVICE_ID));
}

@Test
public void testWithoutInfoAndLargeUniqueId(){
	assertEquals("12", new CiplUrl("CMMB://CH12").getInfo(CiplUrl.STR_CH_NUMBER));
	CiplUrl url = new CiplUrl("ISDB-T://CH12");
	assertEquals("12", url.getInfo(CiplUrl.STR_CH_NUMBER));
	// A channel-only string has no unique id, so no service id is derived.
	assertNull(url.getInfo(CiplUrl.STR_SERVICE_ID));
	url = new CiplUrl("ISDB-T://485143KHz/6000KHz/?32592/32592/4294967295");
	// 4294967295 is above the int range but is still expected back unchanged, and its low 16 bits
	// are 65535.
	assertEquals("4294967295", url.getInfo(CiplUrl.STR_UNIQUE_ID));
	assertEquals("65535", url.getInfo(CiplUrl.STR_SERVICE_ID));
}

}
