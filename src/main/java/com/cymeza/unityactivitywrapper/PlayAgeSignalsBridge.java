/*
 * Exposes the Play age-signals check to Unity: checkAgeSignals asks an AgeSignalsManager for a
 * result and sends it through UnityPlayer.UnitySendMessage to a named game object and method. A
 * result becomes a JSON string, and a failure becomes an errorCode/message JSON object. The static
 * managerOverride is state shared by every call. When setManagerForTesting or a setupFake helper
 * has set it, it replaces the manager built from the application context. A fake must therefore be
 * installed before checkAgeSignals runs, and it stays in effect until clearFakeManager. Status and
 * error names are converted between strings and Play integer constants in both directions.
 */
package com.cymeza.unityactivitywrapper;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsErrorCode;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.unity3d.player.UnityPlayer;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayAgeSignalsBridge {

	private static final String TAG = "PlayAgeSignalsBridge";

	/**
	 * Read on each checkAgeSignals call. Null means a new Play-backed manager is created for that
	 * call.
	 */
	private static AgeSignalsManager managerOverride = null;

	/**
	 * The private constructor leaves only static members in use.
	 */
	private PlayAgeSignalsBridge() {}

	/**
	 * Lets tests or other internal callers provide their own AgeSignalsManager,
	 * such as the Play testing fake, instead of the real Play-backed manager.
	 */
	public static void setManagerForTesting(AgeSignalsManager manager) {
		managerOverride = manager;
	}

	/**
	 * Installs a fake manager whose next check succeeds with the given fields. A negative age or a
	 * null or empty string leaves that field unset. For example, setupFakeResult("SUPERVISED", 13,
	 * -1, null) sets ageLower 13 and no ageUpper or installId, and checkAgeSignals then reports
	 * those two as JSON null.
	 */
	public static void setupFakeResult(String userStatus, int ageLower, int ageUpper, String installId) {
		FakeAgeSignalsManager fake = new FakeAgeSignalsManager();
		AgeSignalsResult.Builder builder = AgeSignalsResult.builder();
		// An unrecognized status name maps to UNKNOWN instead of failing.
		if (userStatus != null && !userStatus.isEmpty()) {
			builder.setUserStatus(mapStringToStatus(userStatus));
		}
		if (ageLower >= 0) {
			builder.setAgeLower(ageLower);
		}
		if (ageUpper >= 0) {
			builder.setAgeUpper(ageUpper);
		}
		if (installId != null && !installId.isEmpty()) {
			builder.setInstallId(installId);
		}
		// Replaces any earlier override, so only the most recent setup applies.
		fake.setNextAgeSignalsResult(builder.build());
		managerOverride = fake;
	}

	/**
	 * Installs a fake manager whose next check fails with the mapped error code. errorCodeName
	 * must be non-null, because switching on a null String throws NullPointerException. An unknown
	 * name becomes INTERNAL_ERROR.
	 */
	public static void setupFakeError(String errorCodeName) {
		FakeAgeSignalsManager fake = new FakeAgeSignalsManager();
		fake.setNextAgeSignalsException(new AgeSignalsException(mapStringToErrorCode(errorCodeName)));
		managerOverride = fake;
	}

	public static void clearFakeManager() {
		managerOverride = null;
	}

	/**
	 * Reverses mapStatusToString for the five named statuses. Any other text, such as "UNKNOWN" or
	 * "UNRECOGNIZED_STATUS_9", falls to UNKNOWN.
	 */
	private static int mapStringToStatus(String status) {
		switch (status) {
			case "VERIFIED": return AgeSignalsVerificationStatus.VERIFIED;
			case "SUPERVISED": return AgeSignalsVerificationStatus.SUPERVISED;
			case "SUPERVISED_APPROVAL_PENDING": return AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING;
			case "SUPERVISED_APPROVAL_DENIED": return AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED;
			case "DECLARED": return AgeSignalsVerificationStatus.DECLARED;
			default: return AgeSignalsVerificationStatus.UNKNOWN;
		}
	}

	/**
	 * NO_ERROR and INTERNAL_ERROR have no case of their own, so both names, like any unknown name,
	 * produce INTERNAL_ERROR.
	 */
	private static int mapStringToErrorCode(String errorCode) {
		switch (errorCode) {
			case "API_NOT_AVAILABLE": return AgeSignalsErrorCode.API_NOT_AVAILABLE;
			case "PLAY_STORE_NOT_FOUND": return AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND;
			case "NETWORK_ERROR": return AgeSignalsErrorCode.NETWORK_ERROR;
			case "PLAY_SERVICES_NOT_FOUND": return AgeSignalsErrorCode.PLAY_SERVICES_NOT_FOUND;
			case "CANNOT_BIND_TO_SERVICE": return AgeSignalsErrorCode.CANNOT_BIND_TO_SERVICE;
			case "PLAY_STORE_VERSION_OUTDATED": return AgeSignalsErrorCode.PLAY_STORE_VERSION_OUTDATED;
			case "PLAY_SERVICES_VERSION_OUTDATED": return AgeSignalsErrorCode.PLAY_SERVICES_VERSION_OUTDATED;
			case "CLIENT_TRANSIENT_ERROR": return AgeSignalsErrorCode.CLIENT_TRANSIENT_ERROR;
			case "APP_NOT_OWNED": return AgeSignalsErrorCode.APP_NOT_OWNED;
			case "SDK_VERSION_OUTDATED": return AgeSignalsErrorCode.SDK_VERSION_OUTDATED;
			default: return AgeSignalsErrorCode.INTERNAL_ERROR;
		}
	}

	/**
	 * Calls Play's age-signals API and forwards the result over UnitySendMessage.
	 * 
	 * Success: the JSON result payload is sent to successMethod.
	 * Error: a JSON object with errorCode and message is sent to errorMethod.
	 */
	public static void checkAgeSignals(
		final String unityGameObject,
		final String successMethod,
		final String errorMethod) {

		// The activity is dereferenced only in the factory branch, so checks through an override
		// still work when currentActivity is null.
		Activity activity = UnityPlayer.currentActivity;
		AgeSignalsManager manager = managerOverride != null
			? managerOverride
			: AgeSignalsManagerFactory.create(activity.getApplicationContext());

		// Sends a default request. The listeners run asynchronously when the task completes, so
		// checkAgeSignals returns before either callback fires, and only one of the two runs for a
		// given task.
		manager
			.checkAgeSignals(AgeSignalsRequest.builder().build())
			.addOnSuccessListener(new OnSuccessListener<AgeSignalsResult>() {
				@Override
				public void onSuccess(AgeSignalsResult result) {
					try {

						// Build a small Unity-friendly JSON payload from the Play result.
						JSONObject obj = new JSONObject();

						// userStatus is boxed, so a missing status becomes JSON null instead of a
						// number.
						Integer status = result.userStatus();
						obj.put("userStatus", status == null ? JSONObject.NULL : mapStatusToString(status));
						// orJsonNull keeps absent values as explicit null keys, because
						// JSONObject.put with a Java null removes the key instead of storing it.
						obj.put("ageLower", orJsonNull(result.ageLower()));
						obj.put("ageUpper", orJsonNull(result.ageUpper()));
						obj.put("installId", orJsonNull(result.installId()));

						Date mostRecentApprovalDate = result.mostRecentApprovalDate();
						// A missing approval date is encoded as -1 rather than null. Otherwise the
						// value is milliseconds since the epoch, so a date one second after the
						// epoch gives 1000.
						obj.put("mostRecentApprovalDateMs", mostRecentApprovalDate == null ? -1L : mostRecentApprovalDate.getTime());

						UnityPlayer.UnitySendMessage(unityGameObject, successMethod, obj.toString());
					} catch (JSONException jse) {
						// A failure while building the payload goes to errorMethod with the code
						// "JSON error" rather than a Play error name.
						sendError(unityGameObject, errorMethod, "JSON error", "JSON error: " + jse.getMessage());
					} catch (Exception e) {
						sendError(unityGameObject, errorMethod, "Unexpected Error", "Unexpected error: " + e.getMessage());
					}
				}
			})
			.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					// Play exceptions get readable names, such as NETWORK_ERROR. Any other
					// exception gets the code UNEXPECTED_EXCEPTION.
					String str = (e instanceof AgeSignalsException)
						? mapErrorToString(((AgeSignalsException) e).getErrorCode())
						: "UNEXPECTED_EXCEPTION";

					Log.w(TAG, "checkAgeSignals failed: " + str + ", " + e.getMessage(), e);
					// A null exception message becomes "Unknown error", so the JSON message field
					// is always filled.
					sendError(unityGameObject, errorMethod, str, e.getMessage() == null ? "Unknown error" : e.getMessage());
				}
			});
	}

	/**
	 * Sends a JSON object with errorCode and message to the Unity error callback.
	 */
	private static void sendError(String unityGameObject, String errorMethod, String code, String message) {

		// If building the object fails, a fixed literal string is sent so the Unity callback still
		// receives something. In that fallback, errorCode is the number 0, not a name string.
		try {
			JSONObject eObj = new JSONObject();
			eObj.put("errorCode", code);
			eObj.put("message", message);
			UnityPlayer.UnitySendMessage(unityGameObject, errorMethod, eObj.toString());
		} catch (JSONException e2) {
			// sendError is already the best-effort fallback path.
			UnityPlayer.UnitySendMessage(
					unityGameObject,
					errorMethod,
					"{\"errorCode\":0,\"message\":\"JSON error in sendError\"}");
		}
	}

	/**
	 * Maps a Play user-status value to its readable name.
	 */
	private static String mapStatusToString(int status) {
		// An unknown integer keeps its value in the name, so 9 gives "UNRECOGNIZED_STATUS_9" and
		// new statuses stay distinguishable.
		switch (status) {
			case AgeSignalsVerificationStatus.VERIFIED: return "VERIFIED";
			case AgeSignalsVerificationStatus.SUPERVISED: return "SUPERVISED";
			case AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING: return "SUPERVISED_APPROVAL_PENDING";
			case AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED: return "SUPERVISED_APPROVAL_DENIED";
			case AgeSignalsVerificationStatus.DECLARED: return "DECLARED";
			case AgeSignalsVerificationStatus.UNKNOWN: return "UNKNOWN";
			default: return "UNRECOGNIZED_STATUS_" + status;
		}
	}

	/**
	 * Preserves Java nulls as JSON nulls.
	 */
	private static Object orJsonNull(Object value) {
		return value == null ? JSONObject.NULL : value;
	}

	/**
	 * Maps Play's integer error codes to their readable names.
	 */
	private static String mapErrorToString(int errorCode) {
		// Includes NO_ERROR, which mapStringToErrorCode never produces. An unknown value gives,
		// for example, "UNRECOGNIZED_ERROR_CODE_42".
		switch (errorCode) {
			case AgeSignalsErrorCode.NO_ERROR: return "NO_ERROR";
			case AgeSignalsErrorCode.INTERNAL_ERROR: return "INTERNAL_ERROR";
			case AgeSignalsErrorCode.API_NOT_AVAILABLE: return "API_NOT_AVAILABLE";
			case AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND: return "PLAY_STORE_NOT_FOUND";
			case AgeSignalsErrorCode.NETWORK_ERROR: return "NETWORK_ERROR";
			case AgeSignalsErrorCode.PLAY_SERVICES_NOT_FOUND: return "PLAY_SERVICES_NOT_FOUND";
			case AgeSignalsErrorCode.CANNOT_BIND_TO_SERVICE: return "CANNOT_BIND_TO_SERVICE";
			case AgeSignalsErrorCode.PLAY_STORE_VERSION_OUTDATED: return "PLAY_STORE_VERSION_OUTDATED";
			case AgeSignalsErrorCode.PLAY_SERVICES_VERSION_OUTDATED: return "PLAY_SERVICES_VERSION_OUTDATED";
			case AgeSignalsErrorCode.CLIENT_TRANSIENT_ERROR: return "CLIENT_TRANSIENT_ERROR";
			case AgeSignalsErrorCode.APP_NOT_OWNED: return "APP_NOT_OWNED";
			case AgeSignalsErrorCode.SDK_VERSION_OUTDATED: return "SDK_VERSION_OUTDATED";
			default: return "UNRECOGNIZED_ERROR_CODE_" + errorCode;
		}
	}
}
