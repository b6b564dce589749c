package com.solravex.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solravex.app.TheApp;

/**
 * Hands the push token to the connector.
 */
public class MyFirebaseInstanceIDService {

	public static void sendToken() {
		String token = FirebaseInstanceId.getInstance().getToken();
		TheApp.getGapnClient().sendToken(token);
	}
}
