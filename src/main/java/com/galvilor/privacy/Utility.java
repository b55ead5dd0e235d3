package com.galvilor.privacy;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class Utility {

	static String fixedURLencode(String s) {
		String encoded = "";
		try {
			encoded = URLEncoder.encode(s, "UTF-8");

			// URLEncoder produces form encoding; this changes "*" and "+" into percent escapes so
			// spaces become %20, e.g. "a b*" gives "a%20b%2A".
			encoded = encoded.replaceAll("\\*", "\\%2A");
			encoded = encoded.replaceAll("\\+", "\\%20");
		} catch (UnsupportedEncodingException uee) {
			SolnodorPrivacyManager.errorLog(uee);
		}

		return encoded;
	}

	/**
	 * Always starts with "&", e.g. ("x","1") gives "&x=1"; callers strip it for the first
	 * parameter.
	 */
	static String addParam(String param, String value) {
		String fenc = fixedURLencode(value);
		String penc = fixedURLencode(param);

		StringBuilder sb = new StringBuilder();
		sb.append("&");
		sb.append(penc);
		sb.append("=");
		sb.append(fenc);

		return sb.toString();

	}

	static String readStream(DataInputStream in) throws IOException {
		int ch;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
	
		try {
			// The bytes are decoded as UTF-8 once the whole body is read.
			while ((ch = in.read()) != -1) {
				b.write(ch);
			}

			in.close();
		} catch (Exception e) {
			SolnodorPrivacyManager.errorLog(e);
			// A failed read is passed on, so no partial body is taken as the whole.
			throw e;
		}
		return b.toString("UTF-8");
	}
}
