package com.brinetec.key8a84329e.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * An action string of the configuration, "type:param0:param1:...": the type is the text before
 * the first ':', the parameters follow, separated by ':' and percent-encoded where they hold one.
 * A parameter that is a URL scheme keeps the "//host:port/..." part that follows it, so plain URLs
 * can be written as they are.
 */
public class Action {
	private String type;
	private final List<String> params = new ArrayList<String>();

	public Action(String actionUrl) {
		// Null, empty or "null" leaves the type null, which makes the action invalid.
		if (actionUrl == null || actionUrl.equals("") || actionUrl.equals("null"))
			return;
		// A limit of -1 keeps trailing empty parameters: "a:b:" gives "b" and "".
		String[] parts = actionUrl.split(":", -1);
		// Only the type is trimmed. Parameters keep their spaces.
		type = parts[0].trim();
		for (int i = 1; i < parts.length; i++) {
			String param = parts[i];
			// a URL parameter such as http://host/page was cut after its scheme
			if (i + 1 < parts.length && parts[i + 1].startsWith("//") && param.matches("[a-zA-Z][a-zA-Z0-9+.-]*")) {
				param += ":" + parts[++i];
				// and its port, as in http://host:8080/page
				if (i + 1 < parts.length && parts[i + 1].matches("\\d+(/.*)?") && !param.substring(2 + param.indexOf("//")).contains("/")) {
					param += ":" + parts[++i];
				}
			}
			// Decoding comes after joining, so an encoded ':' stays inside its parameter.
			params.add(Uri.decode(param));
		}
	}

	/** @return the action type, or null for an invalid action */
	public String type() {
		return (type == null || type.equals("")) ? null : type;
	}

	/** @return the zero-based parameter, or null past the last one */
	public String param(int i) {
		return i < params.size() ? params.get(i) : null;
	}

	public boolean isValidAction() {
		return type() != null;
	}
}
