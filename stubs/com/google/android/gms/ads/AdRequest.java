package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad service's request, which is not rebuilt here. It only carries the test
 * devices its builder was given.
 */
public class AdRequest {

	final List<String> testDevices;

	AdRequest(List<String> testDevices) {
		this.testDevices = testDevices;
	}

	public static class Builder {
		private final List<String> testDevices = new ArrayList<String>();

		/** Adds a test device. */
		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		/** Builds the request. */
		public AdRequest build() {
			return new AdRequest(testDevices);
		}
	}
}
