/*
 * Lists the status codes used by the native layer, each paired with a name that native string
 * results use, and converts in both directions between names, codes and constants. Names are
 * matched without regard to case. A lookup that finds nothing falls back to CI_EUNKNOWN, or to its
 * code or name, except that a null or empty name means CI_SOK.
 */
package com.soldalio.cipl;

public enum CiplError {
	CI_SOK("CI_SOK",								0x00000000),
	CI_SFALSE("CI_SFALSE",							0x00000001),
	CI_EPENDING("CI_EPENDING",						0x8000000a),
	CI_ENOTIMPL("CI_ENOTIMPL",						0x80004001),
	CI_ENOINTERFACE("CI_ENOINTERFACE",				0x80004002),
	CI_EPOINTER("CI_EPOINTER",						0x80004003),
	CI_EABORT("CI_EABORT",							0x80004004),
	CI_EFAIL("CI_EFAIL",							0x80004005),
	CI_EHANDLE("CI_EHANDLE",						0x80004006),
	CI_EUNEXPECTED("CI_EUNEXPECTED",				0x8000ffff),
	CI_EACCESSDENIED("CI_EACCESSDENIED",			0x80070005),
	CI_EOUTOFMEMORY("CI_EOUTOFMEMORY",				0x8007000e),
	CI_EINVALIDARG("CI_EINVALIDARG",				0x80070057),
	CI_EPROPSETUNSUPPORTED("CI_EPROPSETUNSUPPORTED",0x80070492),
	CI_EPROPIDUNSUPPORTED("CI_EPROPIDUNSUPPORTED",	0x80070490),
	CI_ELICENSE("CI_ELICENSE",						0x80040fff),				//  license setting failed
	CI_EINPBUFTOOSMALL("CI_EINPBUFTOOSMALL",		0x80041200),				//  input buffer too small
	CI_EOUTBUFTOOSMALL("CI_EOUTBUFTOOSMALL",		0x80041201),				//  output buffer too small
	CI_EMODENOTSUPPORTED("CI_EMODENOTSUPPORTED",	0x80041202),				//  unsupported interaction mode
	CI_EBITSTREAM("CI_EBITSTREAM",					0x80041203),				//  error from bitstream filter
	CI_EUNKNOWN("CI_EUNKNOWN",						0xffffffff),				//  unknown error
	;
	
	private final String errname;
	private final int errcode;
	CiplError(String name, int code)
	{
		errname = name;
		errcode = code;
	}
	public int errcode()
	{
		return errcode;
	}
	public String errname()
	{
		return errname;
	}
	public boolean succeeded()
	{
		// Only the top bit counts, so CI_SFALSE (1) succeeds while CI_EPENDING and every other
		// 0x8... code fails, as does CI_EUNKNOWN.
		return 0 == (errcode & 0x80000000);
	}
	public boolean failed()
	{
		return !succeeded();
	}
	
	public static int getCode(String _name)
	{
		for (CiplError se : values()) {
			if (se.errname.equalsIgnoreCase(_name)) {
				return se.errcode;
			}
		}
		return CI_EUNKNOWN.errcode();
	}
	public static String getName(int _code)
	{
		for (CiplError se : values()) {
			if (se.errcode == _code) {
				return se.errname;
			}
		}
		return CI_EUNKNOWN.errname();
	}
	public static CiplError getError(String _name)
	{
		// An empty name is success because native results leave the error field empty when nothing
		// failed.
		if (null == _name || 0 == _name.length()) {
			return CI_SOK;
		}
		for (CiplError se : values()) {
			if (se.errname.equalsIgnoreCase(_name)) {
				return se;
			}
		}
		return CI_EUNKNOWN;
	}
	public static CiplError getError(int _code)
	{
		// Hex codes above 0x7fffffff are negative ints, so getError(-1) finds CI_EUNKNOWN itself,
		// and an unlisted code such as 0x80000001 falls back to it.
		for (CiplError se : values()) {
			if (se.errcode == _code) {
				return se;
			}
		}
		return CI_EUNKNOWN;
	}
}
