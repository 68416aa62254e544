/*
 * Builds the request URLs for the backend REST API from four base URLs that ServerConfig supplies
 * for a Context. Each builder starts from one base and adds a slash-separated path made by
 * joinPath. Most of them then add the current user's ugs_token from AppPreferences, in one of two
 * ways: by plain string concatenation in the appendUgsToken helpers, or as an encoded query
 * parameter through Uri.Builder. All methods are static and keep no state, and every call asks
 * ServerConfig and AppPreferences again.
 */
package app.connection;

import android.content.Context;
import android.net.Uri;

import app.core.wearable.device.state.AppPreferences;

import com.welrerio.warecommgr.ServerConfig;
import com.sprint.watchmego.R;

import java.util.HashMap;
import java.util.Map;

public class ServiceUrls {


	/**
	 * The four base getters differ only in which ServerConfig URL they return: the UGS URL here,
	 * then the accounts, files and apps URLs.
	 */
	public static String getDefaultBaseUrl(Context context) {
		return ServerConfig.getUgsUrl(context);
	}

	public static String getSecureBaseUrl(Context context) {
		return ServerConfig.getAccountsUrl(context);
	}

	public static String getBaseUrl(Context context) {
		return ServerConfig.getFilesUrl(context);
	}

	public static String getLocationBaseUrl(Context context) {
		return ServerConfig.getAppsUrl(context);
	}

	// Default base URL + path + current user's ugs_token
	private static String appendUgsToken(Context context, String url) {
		StringBuilder builder = new StringBuilder();
		builder.append(getDefaultBaseUrl(context));
		builder.append(url);
		// The token is concatenated without URL encoding and always after a '?', so the path
		// passed in must carry no query of its own. A null token appears as the literal text
		// "null".
		builder.append("?ugs_token="+AppPreferences.getCurrentUsrToken(context));
		return builder.toString();
	}

	// Secure base URL + path + current user's ugs_token
	private static String appendUgsTokenSecure(Context context, String url) {
		StringBuilder builder = new StringBuilder();
		builder.append(getSecureBaseUrl(context));
		builder.append(url);
		builder.append("?ugs_token="+AppPreferences.getCurrentUsrToken(context));
		return builder.toString();
	}

	// Host base URL + path + current user's ugs_token
	private static String appendUgsTokenHost(Context context, String url) {
		StringBuilder builder = new StringBuilder();
		builder.append(getBaseUrl(context));
		builder.append(url);
		builder.append("?ugs_token="+AppPreferences.getCurrentUsrToken(context));
		return builder.toString();
	}

	/**
	 * Prefixes each segment with '/' and applies no encoding. For example, {"api","users","42"}
	 * gives "/api/users/42". An empty array gives "", a null segment becomes "/null", and a
	 * segment holding '/' or '?' passes through unchanged.
	 */
	private static String joinPath(String[] params) {
		StringBuilder builder = new StringBuilder();
		for (String item : params) {
			builder.append("/" + item);
		}
		return builder.toString();
	}

	public static String buildDeviceStatusesSearchUrl(Context context) {
		String urlPath = ServiceUrls.getDefaultBaseUrl(context);
		urlPath = urlPath + ServiceUrls.joinPath(new String[] { "api", "devicestatuses", "search" });
		Uri.Builder builder = new Uri.Builder();
		// The whole base URL, scheme and host included, is set as an already-encoded path on a
		// builder with no scheme or authority. build().toString() therefore returns it unchanged,
		// followed by '?' and the query, whose values appendQueryParameter does encode.
		builder.encodedPath(urlPath);
		builder.appendQueryParameter("ugs_token", AppPreferences.getCurrentUsrToken(context));
		return builder.build().toString();
	}

	/**
	 * Adds no ugs_token itself, so any auth parameter must be in the caller's map. Parameter order
	 * follows HashMap iteration, which is unspecified, and an empty map gives the bare path with
	 * no '?'.
	 */
	public static String buildMessagesSearchUrl(Context context, HashMap<String, String> queryMap) {
		String urlPath = ServiceUrls.getDefaultBaseUrl(context);
		urlPath = urlPath + ServiceUrls.joinPath(new String[] { "api", "messages", "search" });
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.encodedPath(urlPath);
		for (Map.Entry<String, String> entry : queryMap.entrySet()) {
			String queryParam = entry.getKey();
			String queryValue = entry.getValue();
			uriBuilder.appendQueryParameter(queryParam, queryValue);
		}
		return uriBuilder.build().toString();
	}

	public static String buildTokensUrl(Context context) {
		String urlPath = ServiceUrls.getDefaultBaseUrl(context);
		urlPath = urlPath + ServiceUrls.joinPath(new String[] { "api", "users", "tokens" });
		return urlPath;
	}

	public static String buildVerifyTokenUrl(Context context) {
		String urlPath = ServiceUrls.getDefaultBaseUrl(context);
		urlPath = urlPath + ServiceUrls.joinPath(new String[] { "api", "users", "tokens", "verify" });
		return urlPath;
	}

	public static String buildAppLoginUrl(Context context) {
		String urlPath = ServiceUrls.getLocationBaseUrl(context);
		urlPath = urlPath + ServiceUrls.joinPath(new String[] { "api", "applogin" });
		return urlPath;
	}

	public static String buildEventsSearchUrl(Context context, HashMap<String, String> queryMap) {
		String urlPath = null;
		// The enable_location_event resource picks the host. When it is true, events use the apps
		// base, as app login does; otherwise they use the default base, as messages search does.
		if (context.getResources().getBoolean(R.bool.enable_location_event)){
			urlPath = ServiceUrls.getLocationBaseUrl(context);
		}else{
			urlPath = ServiceUrls.getDefaultBaseUrl(context);
		}
		urlPath = urlPath + ServiceUrls.joinPath(new String[] { "api", "events", "search" });
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.encodedPath(urlPath);
		for (Map.Entry<String, String> entry : queryMap.entrySet()) {
			String queryParam = entry.getKey();
			String queryValue = entry.getValue();
			uriBuilder.appendQueryParameter(queryParam, queryValue);
		}
		return uriBuilder.build().toString();
	}

	public static String buildLoginUrl(Context context) {
		String urlPath = ServiceUrls.getDefaultBaseUrl(context);
		urlPath = urlPath + ServiceUrls.joinPath(new String[] { "api", "users", "login" });
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.encodedPath(urlPath);
		// Five fixed flags, each set to "true", are always appended in this order; no ugs_token is
		// added.
		uriBuilder.appendQueryParameter("isResponseDataAsUser", "true");
		uriBuilder.appendQueryParameter("isPopulateGroup", "true");
		uriBuilder.appendQueryParameter("isPopulateGroupUsers", "true");
		uriBuilder.appendQueryParameter("isPopulateUserDevices", "true");
		uriBuilder.appendQueryParameter("isPopulateUserDevicesAsWearableUsers", "true");
		return uriBuilder.build().toString();
	}

	public static String buildLogoutUrl(Context context) {
		// In this class every singular "user" path uses the secure base, and every plural "users"
		// path uses the default or files base.
		return appendUgsTokenSecure(context,
				joinPath(new String[] { "api", "user", "logout" }));
	}

	/**
	 * Returns the bare URL with no token; buildUserSecureUrl builds the same path on the same base
	 * with ugs_token appended.
	 */
	public static String buildUserUrl(Context context, String userId) {
		String urlPath = ServiceUrls.getDefaultBaseUrl(context);
		urlPath = urlPath + ServiceUrls.joinPath(new String[] { "api", "users", userId });
		return urlPath;
	}

	public static String buildGroupUserUrl(Context context, String groupName) {
		return appendUgsTokenSecure(context,
				joinPath(new String[] { "api", "group", groupName, "user" }));
	}

	public static String buildResetPasswordUrl(Context context) {
		String urlPath = ServiceUrls.getDefaultBaseUrl(context);
		urlPath = urlPath + ServiceUrls.joinPath(new String[] { "api", "users", "resetpassword" });
		return urlPath;
	}

	public static String buildUserMessagesUrl(Context context, String userId) {
		// Uses the files base from getBaseUrl, as buildProfileUserUrl does; the other token
		// helpers use the default or secure base.
		return appendUgsTokenHost(context,
				joinPath(new String[] { "api", "users", userId, "messages" }));
	}

	public static String buildGroupUrl(Context context) {
		return appendUgsTokenSecure(context,
				joinPath(new String[] { "api", "group" }));
	}

	public static String buildAddWearableUrl(Context context) {
		return appendUgsTokenSecure(context,
				joinPath(new String[] { "api", "user", "addwearable" }));
	}

	/**
	 * Same secure-base path as buildUserDetailsUrl, but without the token.
	 */
	public static String buildUserProfileUrl(Context context, String trackerId) {
		String urlPath = ServiceUrls.getSecureBaseUrl(context);
		urlPath = urlPath + ServiceUrls.joinPath(new String[] { "api", "user", trackerId });
		return urlPath;
	}

	public static String buildProfileUserUrl(Context context, String groupId) {
		return appendUgsTokenHost(context,
				joinPath(new String[] { "api", "profiles", "users", groupId }));
	}

	public static String buildUserDetailsUrl(Context context, String usrId) {
		return appendUgsTokenSecure(context,
				joinPath(new String[] { "api", "user", usrId }));
	}

	public static String buildSnsEndpointUrl(Context context) {
		return appendUgsTokenSecure(context,
				joinPath(new String[] { "api", "sns", "endpoint" }));
	}

	/**
	 * Device settings paths nest under /api/devices/{deviceId}/settings on the default base. For
	 * example, deviceId "d1" gives base + "/api/devices/d1/settings/safezones?ugs_token=" + token.
	 */
	public static String buildSafeZonesUrl(Context context, String deviceId) {
		return appendUgsToken(context,
				joinPath(new String[] { "api", "devices", deviceId, "settings", "safezones" }));
	}

	public static String buildDeviceSettingsUrl(Context context, String deviceId) {
		return appendUgsToken(context,
				joinPath(new String[] { "api", "devices", deviceId, "settings" }));
	}

	public static String buildPhonebooksUrl(Context context, String deviceId) {
		return appendUgsToken(context,
				joinPath(new String[] { "api", "devices", deviceId, "settings", "phonebooks" }));
	}

	public static String buildSwUpdateStatusUrl(Context context, String deviceId) {
		return appendUgsToken(context,
				joinPath(new String[] { "api", "devices", deviceId, "status", "swupdate" }));
	}

	public static String buildUserJobsUrl(Context context, String userId) {
		return appendUgsToken(context,
				joinPath(new String[] { "api", "users", userId, "jobs" }));
	}

	/**
	 * No device ID appears in this path: "status" follows "devices" directly, unlike
	 * buildSwUpdateStatusUrl.
	 */
	public static String buildActivationUrl(Context context) {
		return appendUgsToken(context,
				joinPath(new String[] { "api", "devices", "status", "activation" }));
	}

	/**
	 * The deviceId argument fills the segment after "user", the slot that buildUserDetailsUrl
	 * fills with a user ID.
	 */
	public static String buildRefreshTokenUrl(Context context, String deviceId) {
		return appendUgsTokenSecure(context,
				joinPath(new String[] { "api", "user", deviceId, "refreshtoken" }));
	}

	public static String buildUserSecureUrl(Context context, String userId) {
		return appendUgsToken(context,
				joinPath(new String[] { "api", "users", userId }));
	}

	/**
	 * Appends the safe zone ID to the collection path of buildSafeZonesUrl; buildPhonebookUrl
	 * follows the same pattern for phonebooks.
	 */
	public static String buildSafeZoneUrl(Context context, String deviceId, String safeZoneId) {
		return appendUgsToken(context,
				joinPath(new String[] { "api", "devices", deviceId, "settings", "safezones", safeZoneId }));
	}

	public static String buildPhonebookUrl(Context context, String deviceId, String phonebookId) {
		return appendUgsToken(context,
				joinPath(new String[] { "api", "devices", deviceId, "settings", "phonebooks", phonebookId }));
	}
	
}
