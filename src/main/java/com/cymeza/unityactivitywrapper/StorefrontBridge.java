/*
 * Fetches the Play billing store country for Unity. getStoreCountry creates a short-lived
 * BillingClient, connects it, requests the billing config, and sends the country code to
 * successMethod. On failure it sends a "CODE: message" string to errorMethod. Each call builds its
 * own client, and each path that reports to Unity ends that client's connection first.
 */
package com.cymeza.unityactivitywrapper;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public final class StorefrontBridge {

	private static final String TAG = "StorefrontBridge";

	private StorefrontBridge() {}

	public static void getStoreCountry(String unityGameObject, String successMethod, String errorMethod) {
		Activity activity = UnityPlayer.currentActivity;
		// Purchase updates are ignored; this client only exists to fetch
		// the billing config country.
		BillingClient billingClient = BillingClient
			.newBuilder(activity.getApplicationContext())
			.setListener(new PurchasesUpdatedListener() {
				@Override
				public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
				}
			})
			.enablePendingPurchases(PendingPurchasesParams
				.newBuilder()
				.enableOneTimeProducts()
				.build())
			.build();
		billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					// A failed setup reports SETUP_FAILED_ followed by the numeric response code.
					// A code of 3, for example, gives "SETUP_FAILED_3: " followed by the debug
					// message.
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						finishWithError(
							billingClient,
							unityGameObject,
							errorMethod,
							"SETUP_FAILED_" + billingResult.getResponseCode(),
							billingResult.getDebugMessage());
						return;
					}
					billingClient.getBillingConfigAsync(
						GetBillingConfigParams.newBuilder().build(),
						new BillingConfigResponseListener() {
							@Override
							public void onBillingConfigResponse(BillingResult configResult, BillingConfig billingConfig) {
								// A null config counts as a failure even when the response code is
								// OK.
								if (configResult.getResponseCode() != BillingClient.BillingResponseCode.OK
									|| billingConfig == null) {
									finishWithError(
										billingClient,
										unityGameObject,
										errorMethod,
										"CONFIG_FAILED_" + configResult.getResponseCode(),
										configResult.getDebugMessage());
									return;
								}
								String countryCode = billingConfig.getCountryCode();
								Log.v(TAG, "store country=" + countryCode);
								// The connection is ended before Unity is messaged, because this
								// client is never reused.
								billingClient.endConnection();
								UnityPlayer.UnitySendMessage(
									unityGameObject,
									successMethod,
									countryCode == null ? "" : countryCode);
							}
						});
				}

				@Override
				public void onBillingServiceDisconnected() {
					// This path only logs and sends no Unity callback.
					Log.w(TAG, "billing service disconnected");
				}
			});
	}

	/**
	 * Shared error exit: it logs, closes the client, then sends "errorCode: message". A null
	 * message is treated as empty, so a config failure with code 6 and no message gives
	 * "CONFIG_FAILED_6: ".
	 */
	private static void finishWithError(
			BillingClient billingClient,
			String unityGameObject,
			String errorMethod,
			String errorCode,
			String message) {
		Log.w(TAG, "getStoreCountry failed: " + errorCode + ", " + message);
		billingClient.endConnection();
		UnityPlayer.UnitySendMessage(
			unityGameObject,
			errorMethod,
			errorCode + ": " + (message == null ? "" : message));
	}
}
