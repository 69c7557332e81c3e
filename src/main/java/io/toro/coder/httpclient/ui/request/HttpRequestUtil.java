/*
 * Finds every {name} placeholder in a URL and turns each into a path parameter with an empty
 * value.
 */
package io.toro.coder.httpclient.ui.request;

import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HttpRequestUtil {

	private HttpRequestUtil() {
	}

	public static List<NameValuePair> getPathParameters(String url) {
		List<NameValuePair> pathParameters = new ArrayList<>();

		// Each {name} placeholder in the URL becomes an empty path parameter.
		Matcher pathParamMatcher = Pattern.compile("\\{(.*?)\\}").matcher(url);
		// The lazy match makes /users/{id}/posts/{postId} yield id and postId rather than one
		// span; duplicates are kept and {} gives an empty name.
		while (pathParamMatcher.find()) {
			String pathParam = pathParamMatcher.group(1);
			pathParameters.add(new NameValuePair(pathParam, "", NameValuePair.PairType.PATH));
		}

		return pathParameters;
	}

}
