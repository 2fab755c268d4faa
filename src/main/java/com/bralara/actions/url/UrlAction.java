/*
 * Configures an action that builds a URL and calls it when triggered. It starts from a saved base
 * address and adds optional query parameters for the device id, the trigger type and the location.
 * It then either opens the URL in a browser through an ACTION_VIEW intent, or POSTs to it in the
 * background with Volley. Five fields hold the configuration. loadConfiguration and
 * saveConfiguration move them to and from a Bundle, and the nested view holder moves them to and
 * from its form controls. The POST repeats the query parameters as a JSON body and carries a
 * User-Agent built from the system agent and the app's package and version.
 */
package com.bralara.actions.url;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bralara.actions.Action;
import com.bralara.actions.ActionsAdapter;
import com.bralara.actions.R;
import com.bralara.common.logging.PbLog;
import com.bralara.common.network.PbWebAddress;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.util.PbStringUtils;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlAction extends Action {
	public static final String ID = "UrlAction";
	private static final String TAG = PbLog.TAG(ID);

	/**
	 * Receives the outcome of a POST made by urlRequest. Volley delivers it on the main thread.
	 * Success always carries 200, because the success listener gets only the body. Failure carries
	 * the server's status, or -1 when no response arrived.
	 */
	public interface UrlCallbacks {
		/**
		 * @param isSuccess true if the request succeeded
		 * @param httpResponseStatus HTTP response status (e.g. 200 for "OK")
		 */
		void onResult(boolean isSuccess, int httpResponseStatus);
	}

	/**
	 * Shared by every UrlAction and every urlRequest call, and never reset once created.
	 */
	private static RequestQueue sRequestQueue;

	private static final String KEY_REQUEST_URL = "RequestUrl";
	private static final String KEY_SEND_DEVICE_ID = "SendDeviceId";
	private static final String KEY_SEND_TRIGGER_TYPE = "SendTriggerType";
	private static final String KEY_SEND_LOCATION = "SendLocation";
	private static final String KEY_LAUNCH_BROWSER = "LaunchBrowser";

	/**
	 * Configuration state. loadConfiguration reads it from a Bundle and saveConfiguration writes
	 * it back. UrlActionViewHolder copies it to and from the form, and as a nested class it reads
	 * and writes these private fields directly.
	 */
	private String mRequestUrl;
	private boolean mSendDeviceId;
	private boolean mSendTriggerType;
	private boolean mSendLocation;
	private boolean mLaunchBrowser;

	public UrlAction(PbPlatformManager platformManager) {
		super(platformManager, ID,
				R.string.action_url_title,
				R.string.action_url_subtitle,
				R.drawable.button_action_url,
				R.string.action_url_information);
	}

	@NonNull
	@Override
	protected Bundle loadConfiguration(@NonNull Bundle args) {
		super.loadConfiguration(args);

		// Defaults for a fresh action are an empty URL, all three parameters sent, and a
		// background request rather than a browser. An empty URL makes buildUri throw, so the
		// action needs a saved URL before it is triggered.
		mRequestUrl = args.getString(KEY_REQUEST_URL, "");
		mSendDeviceId = args.getBoolean(KEY_SEND_DEVICE_ID, true);
		mSendTriggerType = args.getBoolean(KEY_SEND_TRIGGER_TYPE, true);
		mSendLocation = args.getBoolean(KEY_SEND_LOCATION, true);
		mLaunchBrowser = args.getBoolean(KEY_LAUNCH_BROWSER, false);

		return args;
	}

	@NonNull
	@Override
	protected Bundle saveConfiguration(@NonNull Bundle args) {
		// The keys written here must match those read in loadConfiguration, or a saved option
		// falls back to its default on reload.
		super.saveConfiguration(args);
		
		args.putString(KEY_REQUEST_URL, mRequestUrl);
		args.putBoolean(KEY_SEND_DEVICE_ID, mSendDeviceId);
		args.putBoolean(KEY_SEND_TRIGGER_TYPE, mSendTriggerType);
		args.putBoolean(KEY_SEND_LOCATION, mSendLocation);
		args.putBoolean(KEY_LAUNCH_BROWSER, mLaunchBrowser);

		return args;
	}

	@Override
	@NonNull
	protected ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks callbacks, Bundle args) {
		// The URI is built before the branch, so the browser and the POST see the same parameters.
		// The POST runs asynchronously with no callback, so the result below reports success and
		// shows the toast without waiting for the server.
		Uri uri = buildUri(args);
		if (mLaunchBrowser)
			callbacks.startActivity(getBrowserIntent(uri));
		else
			urlRequest(callbacks.getContext(), uri, null);
		String toastText = mPlatformManager.getString(R.string.action_url_toast);
		return new ActionTriggerResult(this, args, null, true, toastText);
	}

	@Override
	public ActionViewHolder onCreateViewHolder(ViewGroup parent) {
		return new UrlActionViewHolder(parent);
	}

	/**
	 * Picks the values to send from the trigger extras. Each value is taken only when its switch
	 * is on; otherwise it stays at the -1 or null that the static overload treats as "omit". With
	 * null args nothing is added, and only the saved URL is used.
	 */
	public Uri buildUri(Bundle args) {
		PbLog.i(TAG, "buildUri(extras=" + PbPlatformUtils.toString(args) + ")");
		long deviceId = -1;
		int triggerType = -1;
		String latitudeLongitude = null;
		if (args != null) {
			if (mSendDeviceId)
				deviceId = args.getLong("Action.EXTRA_DEVICE_ID", -1);
			if (mSendTriggerType)
				triggerType = args.getInt("Action.EXTRA_TRIGGER_TYPE", -1);
			if (mSendLocation)
				latitudeLongitude = args.getString("Action.EXTRA_LATITUDE_LONGITUDE", null);
		}
		return buildUri(mRequestUrl, deviceId, triggerType, latitudeLongitude);
	}

	/**
	 * Throws IllegalArgumentException for a null or empty string. For example, a deviceId of 255,
	 * triggerType 3 and latitudeLongitude "1.5,2.5" add d=ff, t=3 and ll, in that order, after any
	 * query already in the URL. The builder encodes each value.
	 */
	public static Uri buildUri(String urlString, long deviceId, int triggerType, String latitudeLongitude) {
		if (PbStringUtils.isNullOrEmpty(urlString))
			throw new IllegalArgumentException("urlString must not be null");
		// The string goes through PbWebAddress, and its toString form is parsed, instead of
		// urlString being parsed directly.
		PbWebAddress webAddress = new PbWebAddress(urlString);
		Uri uri = Uri.parse(webAddress.toString());
		Uri.Builder b = uri.buildUpon();
		if (deviceId != -1) {
			b.appendQueryParameter("d", Long.toHexString(deviceId));
		}
		if (triggerType != -1)
			b.appendQueryParameter("t", String.valueOf(triggerType));
		if (latitudeLongitude != null)
			b.appendQueryParameter("ll", latitudeLongitude);
		uri = b.build();
		PbLog.i(TAG, "buildUri: uri=" + uri);
		return uri;
	}

	/**
	 * The intent is implicit, so whichever app handles the URI's scheme opens it.
	 */
	public Intent getBrowserIntent(Uri uri) {
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * Used by the test button. It builds the URI from the UI's current action extras with the
	 * saved flags, and always opens a browser whatever mLaunchBrowser says.
	 */
	public void urlBrowse(ActionUiCallbacks callbacks) {
		Bundle extras = callbacks.getActionExtras();
		PbLog.i(TAG, "urlBrowse: extras=" + PbPlatformUtils.toString(extras));
		Intent intent = getBrowserIntent(buildUri(extras));
		callbacks.startActivity(intent);
	}

	public static void urlRequest(Context context, Uri uri, UrlCallbacks callbacks) {
		// The agent becomes "<http.agent>; <package> <version>", or just "<package> <version>"
		// when the system property is unset or empty.
		String userAgent = System.getProperty("http.agent", null);
		String packageName = PbPlatformUtils.getPackageName(context);
		String packageVersion = PbPlatformUtils.getVersionName(context, "0.0.1");
		StringBuilder sb = new StringBuilder();
		if (!PbStringUtils.isNullOrEmpty(userAgent))
			sb.append(userAgent).append("; ");
		sb.append(packageName).append(' ').append(packageVersion);
		userAgent = sb.toString();

		urlRequest(context, uri, userAgent, callbacks);
	}

	/**
	 * Returns the request as the queue accepted it, so a caller can keep or cancel it.
	 */
	public static Request<String> urlRequest(Context context, Uri uri, String userAgent, UrlCallbacks callback) {
		final JSONObject payload;
		Set<String> queryParameterNames = uri.getQueryParameterNames();
		// Each query parameter becomes a JSON field: one value maps to a string and repeated
		// values map to an array. So ?t=3&t=4&d=ff becomes {"t":["3","4"],"d":"ff"}. The
		// parameters also stay in the URL that is posted. With no query, payload is null and
		// getBody sends no body.
		if (queryParameterNames != null && queryParameterNames.size() > 0) {
			payload = new JSONObject();
			for (String key : queryParameterNames) {
				List<String> values = uri.getQueryParameters(key);
				Object o;
				if (values.size() == 1) {
					o = values.get(0);
				}
				else {
					JSONArray jsonArray = new JSONArray();
					for (String v : values)
						jsonArray.put(v);
					o = jsonArray;
				}
				try {
					payload.put(key, o);
				} catch (JSONException ignored) {}
			}
		}
		else {
			payload = null;
		}

		// POST the query parameters as a JSON body
		StringRequest request = new StringRequest(
				Request.Method.POST,
				uri.toString(),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) 
					{
						PbLog.i(TAG, "onResponse: response=" + PbStringUtils.quote(response));
						if (callback != null) {
							callback.onResult(true, 200);
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						PbLog.e(TAG, "onErrorResponse: error=" + error);
						if (callback != null) {
							// A network error has no response, and so no status: -1.
							callback.onResult(false, error.networkResponse != null ? error.networkResponse.statusCode : -1);
						}
					}
				})
		{
			@Override
			public byte[] getBody() {
				try {
					return payload == null ? null : payload.toString().getBytes("utf-8");
				}
				catch (UnsupportedEncodingException uee) {
					PbLog.e(TAG, "Unsupported Encoding while trying to get the bytes of payload using utf-8");
					return null;
				}
			}

			// The body is the JSON payload
			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}

			// Sets the User-Agent header
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = super.getHeaders();

				// Volley's base getHeaders returns Collections.emptyMap(), which is immutable. A
				// fresh HashMap is therefore needed before the header can be added.
				if (headers == null || headers.equals(Collections.emptyMap())) {
					headers = new HashMap<String, String>();
				}

				headers.put("User-Agent", userAgent);

				return headers;
			}
		};
		// Created from the context of the first call; later calls reuse it whatever context they
		// pass.
		if (sRequestQueue == null)
			sRequestQueue = Volley.newRequestQueue(context);
		return sRequestQueue.add(request);
	}

	/**
	 * Binds the action's configuration to the action_config_url form. onBind fills the controls
	 * from the action, and actionSave copies them back.
	 */
	public static class UrlActionViewHolder extends ActionViewHolder {
		private EditText mEditRequestUrl;
		private SwitchCompat mSwitchSendDeviceId;
		private SwitchCompat mSwitchSendTriggerType;
		private SwitchCompat mSwitchSendLocation;
		private SwitchCompat mSwitchLaunchBrowser;

		public UrlActionViewHolder(ViewGroup parent) {
			super(parent);
		}

		@Override
		@NonNull
		protected UrlAction getAction() {
			return (UrlAction) super.getAction();
		}

		@Override
		public void onBind(@NonNull ActionsAdapter adapter, 
				@NonNull LayoutInflater inflater, @NonNull Action action, 
				@NonNull ActionUiCallbacks actionUiCallbacks) {
			super.onBind(adapter, inflater, action, actionUiCallbacks);
			UrlAction urlAction = getAction();

			// Inflate our layout into our content frame
			View layoutActionConfig = inflateContent(inflater, R.layout.action_config_url);

			mEditRequestUrl = layoutActionConfig.findViewById(R.id.editTextUrl);
			mSwitchSendDeviceId = layoutActionConfig.findViewById(R.id.switchDeviceId);
			mSwitchSendTriggerType = layoutActionConfig.findViewById(R.id.switchTriggerType);
			mSwitchSendLocation = layoutActionConfig.findViewById(R.id.switchLocation);
			mSwitchLaunchBrowser = layoutActionConfig.findViewById(R.id.switchLaunchBrowser);
			// The launch-browser switch is shown only when that option is already on. Otherwise it
			// stays hidden until a long press on the test button reveals it.
			mSwitchLaunchBrowser.setVisibility(urlAction.mLaunchBrowser ? View.VISIBLE : View.GONE);

			Button buttonTest = layoutActionConfig.findViewById(R.id.buttonTest);
			buttonTest.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Validation runs before saving, and saving runs before browsing. This way
					// urlBrowse builds from the URL and switches just entered, not the previously
					// saved ones.
					if (UrlActionViewHolder.this.actionValidate()) {
						UrlActionViewHolder.this.actionSave();
						urlAction.urlBrowse(actionUiCallbacks);
					}
				}
			});
			buttonTest.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// Toggles the switch between visible and gone. Returning true consumes the
					// long press, so no click follows it.
					boolean visible = mSwitchLaunchBrowser.getVisibility() == View.VISIBLE;
					mSwitchLaunchBrowser.setVisibility(visible ? View.GONE : View.VISIBLE);
					return true;
				}
			});

			// Initialize our Action Configuration options
			mEditRequestUrl.setText(urlAction.mRequestUrl);
			mSwitchSendDeviceId.setChecked(urlAction.mSendDeviceId);
			mSwitchSendTriggerType.setChecked(urlAction.mSendTriggerType);
			mSwitchSendLocation.setChecked(urlAction.mSendLocation);
			mSwitchLaunchBrowser.setChecked(urlAction.mLaunchBrowser);
		}

		@Override
		protected boolean actionSave() {
			UrlAction urlAction = getAction();

			// Copy the configuration options to our Action
			String url = mEditRequestUrl.getText().toString();
			urlAction.mRequestUrl = url;
			urlAction.mSendDeviceId = mSwitchSendDeviceId.isChecked();
			urlAction.mSendTriggerType = mSwitchSendTriggerType.isChecked();
			urlAction.mSendLocation = mSwitchSendLocation.isChecked();
			urlAction.mLaunchBrowser = mSwitchLaunchBrowser.isChecked();

			// The fields are filled before super.actionSave() runs, so that call sees the edited
			// configuration.
			return super.actionSave();
		}

		@Override
		protected boolean actionValidate() {
			String url = mEditRequestUrl.getText().toString();
			// Patterns.WEB_URL must match the whole text, and it also accepts addresses without a
			// scheme, such as "example.com". On a mismatch a toast explains the problem and the
			// base validation is skipped.
			if (!Patterns.WEB_URL.matcher(url).matches()) {    
				PbPlatformUtils.toastLong(getContext(), R.string.please_enter_a_valid_url);
				return false;
			}
			return super.actionValidate();
		}
	}
}
