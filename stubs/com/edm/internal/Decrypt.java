// Stand-in for the maker's library com.edm.internal, which can't be had: only the member that
// Back end calls. Its cipher is Base64.
package com.edm.internal;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Decrypt {

	public static String getDeciphered(String text) {
		return (text != null) ? new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8) : null;
	}
}
