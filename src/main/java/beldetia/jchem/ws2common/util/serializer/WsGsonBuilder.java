package beldetia.jchem.ws2common.util.serializer;

import com.google.gson.Gson;

/**
 * Holds the one Gson the web services share.
 */
public final class WsGsonBuilder {

	/**
	 * Gson instances are thread-safe, so all callers share this one.
	 */
	private static final Gson GSON = new Gson();

	private WsGsonBuilder() {
		// no-op
	}

	public static Gson getGson() {
		return GSON;
	}
}
