package com.soldalio.verificationlibrary;

import android.util.Base64;

/**
 * URL-safe Base64 on one line ('-' and '_' for '+' and '/'), so the text can go into a form
 * body or a query unescaped.
 */
public class CiBase64 {

	public static String base64Encode(byte[] _data) {
		return Base64.encodeToString(_data, Base64.URL_SAFE | Base64.NO_WRAP);
	}

	/**
	 * Throws IllegalArgumentException when the text is not Base64.
	 */
	public static byte[] base64Decode(String _text) {
		return Base64.decode(_text, Base64.URL_SAFE);
	}
}
