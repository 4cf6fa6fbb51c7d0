package com.soldalio.cipl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a blob of newline-separated rows with tab-separated cells, and unescapes cells when an
 * escape character is given.
 */
public class CSplitBlob {

	public CSplitBlob(String _blob, char _escape)
	{
		split(_blob, _escape);
	}
	/**
	 * An escape of (char)0 turns unescaping off.
	 */
	public CSplitBlob(String _blob)
	{
		split(_blob, (char)0);
	}
	public boolean isArray()
	{
		return m_isArray;
	}
	public int getNumberRows()
	{
		return m_numberRows;
	}
	public int getNumberCols(int i)
	{
		if (null == m_cols) {
			return 0;
		}
		if (i >= m_numberRows) {
			return 0;
		}
		return m_cols[i].length;
	}
	public String getRow(int i)
	{
		if (i >= m_numberRows) {
			return null;
		}
		return m_rows[i];
	}
	public String getItem(int i, int j)
	{
		if (i < m_numberRows && j < m_cols[i].length) {
			return m_cols[i][j];
		}
		return null;
	}
	public void print()
	{
		if (null == m_rows) {
			return;
		}

		for (int i = 0; i < m_numberRows; ++i) {
			if (m_isArray) {
				System.out.print("[" + i + "] ");
			}
			for (int j = 0; j < m_cols[i].length; ++j) {
				if (j != 0) {
					System.out.print(" ");
				}
				System.out.print("\"" + m_cols[i][j] + "\"");
			}
			System.out.print("\n");
		}
	}
	public static String unescapeString(String _s, char _escape)
	{
		// Returns the input unchanged when escaping is off or the escape character never occurs.
		if (((char)0) == _escape || _s.indexOf(_escape) < 0) {
			return _s;
		}
		// regex form of the escape character, e.g. "\u0025"
		String strEscape = String.format("\\u%04x", (long)_escape);
		String strEscTab = strEscape + "t";
		String strEscN = strEscape + "n";
		String strEscEscape = strEscape + strEscape;
		return unescapeOnce(_s, strEscTab, strEscN, strEscEscape, _escape);
	}
	/**
	 * Decodes each escape sequence where it starts, left to right, so no decoded character is read
	 * again as part of another sequence.
	 */
	private static String unescapeOnce(String _s, String _escTab, String _escN, String _escEscape, char _escape)
	{
		Matcher m = Pattern.compile(_escTab + "|" + _escN + "|" + _escEscape).matcher(_s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			char c = m.group().charAt(1);
			// Matcher.quoteReplacement is needed because the escape character may be '\\' or '$',
			// which appendReplacement would otherwise treat as special in the replacement.
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf('t' == c ? '\t' : 'n' == c ? '\n' : _escape)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	private int split(String _blob, char _escape)
	{
		m_blob = _blob;
		m_escape = _escape;
		m_rows = null;
		m_cols = null;
		m_isArray = false;
		if (null == _blob) {
			return 0;
		}
		int nLen = _blob.length();
		if (0 == nLen) {
			return 0;
		}
		// Only blobs containing a newline count as arrays, so "a\tb" is one row and not an array.
		m_isArray = (_blob.indexOf('\n') >= 0);
		// A negative limit keeps trailing empty strings and any number of rows: "a\nb\n" gives
		// ["a", "b", ""]. The empty last element is dropped from the count below, so rows = 2.
		m_rows = _blob.split("\n", -1);
		m_numberRows = m_rows.length;
		if ('\n' == _blob.charAt(nLen-1)) {
			--m_numberRows;
		}
		String strEscape = null;
		String strEscTab = null;
		String strEscN = null;
		String strEscEscape = null;
		if (((char)0) != _escape && _blob.indexOf(_escape) >= 0) {
			// regex form of the escape character, e.g. "\u0025"
			strEscape = String.format("\\u%04x", (long)_escape);
			strEscTab = strEscape + "t";
			strEscN = strEscape + "n";
			strEscEscape = strEscape + strEscape;
		}
		m_cols = new String[m_numberRows][];
		for (int i = 0; i < m_numberRows; ++i) {
			// Splitting on tab before unescaping lets an escaped tab stay inside its cell. "x\t"
			// yields two cells, "x" and "".
			m_cols[i] = m_rows[i].split("\t", -1);
			if (null != strEscape && m_rows[i].indexOf(_escape) >= 0) {
				for (int j = 0; j < m_cols[i].length; ++j) {
					if (m_cols[i][j].indexOf(_escape) < 0) {
						continue;
					}
					// Escaped tab, escaped newline and a doubled escape are decoded in one pass from
					// the left, so a doubled escape followed by t or n gives an escape and the letter.
					m_cols[i][j] = unescapeOnce(m_cols[i][j], strEscTab, strEscN, strEscEscape, _escape);
				}
			}
		}
		return m_numberRows;
	}
	private String[][] m_cols;
	private String[] m_rows;
	private int m_numberRows;
	private boolean m_isArray;
	private String m_blob;
	private char m_escape;
}
