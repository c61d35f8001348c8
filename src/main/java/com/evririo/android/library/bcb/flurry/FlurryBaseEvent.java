/*
 * Base type for analytics events. The constructor fixes an event name and flattens the given
 * parameter objects into a name-to-value map. send() logs both and passes them to
 * FlurryAgent.logEvent, and each subclass's isTimed() decides whether the event is logged as
 * timed.
 */
package com.evririo.android.library.bcb.flurry;

import com.evririo.android.library.app.BcbApplication;
import com.evririo.android.library.bcb.flurry.params.base.FlurryBaseParam;
import com.evririo.android.library.log.Logger;
import com.flurry.android.FlurryAgent;

import java.io.Serializable;
import java.util.HashMap;

import mobi.valdalia.R;

public abstract class FlurryBaseEvent implements Serializable {

	private HashMap<String, String> params;
	private String                  eventName;

	public FlurryBaseEvent(String eventName, FlurryBaseParam... params) {
		this.eventName = eventName;
		this.params = convertParamsArrayToMap(params);
		Logger.i("FLURRY :: constructor call for event :: " + eventName);
	}

	public void send() {
		// The flag is read but not checked; events are always sent
		boolean flurryEnabled = BcbApplication.getContext().getResources().
				getBoolean(R.bool.flurryEnabled);

		Logger.i("FLURRY :: sending event");
		Logger.i("FLURRY :: event name :: " + eventName);
		Logger.i("FLURRY :: event params :: " + params.toString());

		// With no parameters the overload without a map is used, so an event built from zero
		// params is logged by its name alone.
		if (params.isEmpty()) {
			FlurryAgent.logEvent(eventName, isTimed());
		} else {
			FlurryAgent.logEvent(eventName, params, isTimed());
		}
	}

	/**
	 * Returns the same map that send() uses, so changes made through it alter what is later sent.
	 */
	public HashMap<String, String> getParams() {
		return params;
	}

	public String getEventName() {
		return eventName;
	}

	protected abstract boolean isTimed();

	/**
	 * A null varargs array yields an empty map, but a null element would throw on getName().
	 * Params sharing a name overwrite earlier ones: two params named "type" keep only the last
	 * value.
	 */
	private HashMap<String, String> convertParamsArrayToMap(FlurryBaseParam... flurryParams) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (flurryParams != null) {
			for (FlurryBaseParam param : flurryParams) {
				params.put(param.getName(), param.getValue());
			}
		}
		return params;
	}

}
