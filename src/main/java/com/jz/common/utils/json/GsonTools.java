/*
 * Shares one default Gson instance across callers; Gson instances are thread-safe.
 */
package com.jz.common.utils.json;

import com.google.gson.Gson;

public class GsonTools {
	public static Gson gson = new Gson();
}
