/*
 * Login screen that collects a GAPN and an account name, then starts a connection through the
 * app's GAPN client. If Google Play services is available, accounts come from one of two paths.
 * Above API 25, Google sign-in runs: connect, sign out, launch the sign-in intent, then
 * onActivityResult, handleSignInResult and populateAccounts with the signed-in email. Otherwise
 * device Google accounts are read through AccountManager once GET_ACCOUNTS is held or granted.
 * populateAccounts fills the shared accountNames, selectedAccount and accountIds, and a successful
 * login writes them to preferences before MainActivity opens.
 */
package com.solravex.phonegps;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.solravex.app.TheApp;
import com.solravex.callback.StatusCallback;
import com.solravex.dialog.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen that pairs a Google account with a GAPN.
 */
public class LoginActivity extends Activity {

	private GoogleApiClient apiClient;
	private GoogleSignInOptions signInOptions;
	private ProgressDialog progressDialog;
	private EditText gapnField;
	private Spinner accountSpinner;
	private Button loginButton;
	private SharedPreferences prefs;
	/**
	 * Set to the first account by populateAccounts, then updated by the spinner listener;
	 * attemptLogin rereads it from the spinner before connecting.
	 */
	private String selectedAccount;
	private String gapn;
	String[] accountNames = null;
	private int index = 0;
	/**
	 * Maps each normalized account name to 1; on a successful login it is saved as JSON under
	 * "pref_google_account_ids".
	 */
	private JSONObject accountIds = null;

	/**
	 * A successful sign-in with an account narrows the list to that one email. A success without
	 * an account toasts the status message, and a failure toasts the numeric status code.
	 */
	private void handleSignInResult(GoogleSignInResult result) {
		if (result.isSuccess()) {
			GoogleSignInAccount account = result.getSignInAccount();
			if (account != null) {
				populateAccounts(account.getEmail());
			} else {
				Toast.makeText(this, getString(R.string.signInError) + " - " +
						result.getStatus().getStatusMessage(), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.signInError) + " : " +
					result.getStatus().getStatusCode(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * With null, it lists every Google account on the device and replaces accountIds; with an
	 * email, it uses only that account and merges it into the ids already stored in preferences.
	 */
	private void populateAccounts(String defaultAccount) {
		if (defaultAccount == null) {
			AccountManager accountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
			Account[] accounts = accountManager.getAccountsByType("com.google");

			// With zero accounts the array stays empty and selectedAccount is not set, so the
			// login button is not enabled here.
			accountNames = new String[accounts.length];
			if (accounts.length > 0) {
				accountIds = new JSONObject();
				for (int i = 0; i < accounts.length; i++) {
					Account account = accounts[i];
					accountNames[i] = account.name.replace("@gmail.com", "").replace(".", "");
					try {
						accountIds.put(accountNames[i], 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				selectedAccount = accountNames[0];
			}
		} else {
			accountNames = new String[1];
			accountNames[0] = defaultAccount.replace("@gmail.com", "").replace(".", "");
			selectedAccount = accountNames[0];

			String accountIdsPref = TheApp.getPrefs().getString("pref_google_account_ids", "");
			if (accountIdsPref.isEmpty()) {
				accountIds = new JSONObject();
			} else {
				// If the stored JSON fails to parse, accountIds keeps its previous value, which is
				// null on a fresh activity, and the null check below then skips recording this
				// account.
				try {
					accountIds = new JSONObject(accountIdsPref);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (accountIds != null) {
				try {
					accountIds.put(selectedAccount, 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		if (selectedAccount != null) {
			loginButton.setEnabled(true);
		}

		ArrayAdapter<String> emailAddressAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, accountNames);
		emailAddressAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountSpinner.setAdapter(emailAddressAdapter);
		// Keeps selectedAccount in step with the spinner when the user picks a different entry.
		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				selectedAccount = adapterView.getItemAtPosition(position).toString();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * When already connected, it signs out first so the sign-in intent asks for an account again.
	 * Otherwise it connects, and the onConnected callback registered in onCreate runs the same
	 * sign-out-then-sign-in sequence.
	 */
	private void startSignIn() {
		if (apiClient.isConnected()) {
			Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status status) {
					if (status.isSuccess()) {
						Intent intent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
						// This request code is the one onActivityResult matches to route the
						// result to handleSignInResult.
						startActivityForResult(intent, 5264);
					}
				}
			});
		} else {
			apiClient.connect();
		}
	}

	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Invalid input leaves the button enabled. Valid input disables it and shows a non-cancellable
	 * progress dialog so the login cannot be submitted twice while the callback is pending.
	 */
	public void attemptLogin() {
		Log.d("LoginActivity", "Login");

		if (!validateInput()) {
			loginButton.setEnabled(true);
		} else {
			loginButton.setEnabled(false);

			progressDialog = ProgressDialog.show(this, getString(R.string.PleaseWait), getString(R.string.Connecting), true);
			progressDialog.setCancelable(false);

			gapn = gapnField.getText().toString();
			selectedAccount = accountSpinner.getSelectedItem().toString();

			TheApp.getGapnClient().disconnect();
			TheApp.getGapnClient().initializeConnection(gapn, selectedAccount, new StatusCallback() {
				@Override
				public void onSuccess(boolean status) {
					// The driver id key includes the GAPN, e.g. GAPN "ABCD" stores the account
					// under "pref_driver_idABCD". commit() writes synchronously before
					// MainActivity starts.
					SharedPreferences.Editor editor = prefs.edit();
					if (accountIds != null) {
						editor.putString("pref_google_account_ids", accountIds.toString());
					}
					editor.putString("pref_driver_id" + gapn, selectedAccount);
					editor.putString("pref_gapn", gapn);
					editor.commit();

					hideProgress();

					Intent homeIntent = new Intent(LoginActivity.this, MainActivity.class);
					startActivity(homeIntent);
				}

				@Override
				public void onFailure() {
					DialogHelper.showAlertDialog(LoginActivity.this, getString(R.string.Warning), getString(R.string.AuthenticationFailed), 0, null);
					hideProgress();
					loginButton.setEnabled(true);
				}
			});
		}
	}

	public boolean hasPermission(String permission) {
		// API 22 and lower grant permissions at install time, so no runtime check is made.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			return true;
		} else {
			return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
		}
	}

	public boolean validateInput() {
		boolean valid = true;

		String gapn = gapnField.getText().toString();
		// Accepts 4 to 16 characters inclusive: "abc" fails and a 16-character value passes. The
		// isEmpty test is already covered by the length check.
		if (gapn.isEmpty() || gapn.length() < 4 || gapn.length() > 16) {
			gapnField.setError("between 4 and 16 characters");
			valid = false;
		} else {
			gapnField.setError(null);
		}

		return valid;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 5264:
				handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
				break;
		}
	}

	@Override
	public void onBackPressed() {
		String gapn = prefs.getString("pref_gapn", "");
		if (gapn.length() == 0) {
			moveTaskToBack(true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		prefs = TheApp.getPrefs();
		loginButton = findViewById(R.id.btnConnect);
		gapnField = findViewById(R.id.edtGAPN);
		accountSpinner = findViewById(R.id.spnEmailIds);

		GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
		// Any non-zero result shows Play services' error dialog and skips the rest of setup, so
		// the login button gets no click listener.
		int status = googleApi.isGooglePlayServicesAvailable(this);
		// 0 means Google Play services is available
		if (status != 0) {
			googleApi.getErrorDialog(this, status, 10).show();
		} else {
			signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestId()
					.build();

			apiClient = new GoogleApiClient.Builder(this)
					.addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
					.build();

			apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle bundle) {
					if (apiClient.isConnected()) {
						Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
							@Override
							public void onResult(Status status) {
								if (status.isSuccess()) {
									Intent intent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
									startActivityForResult(intent, 5264);
								}
							}
						});
					}
				}

				@Override
				public void onConnectionSuspended(int i) {
				}
			});

			// API 26 and above use Google sign-in; older versions read device accounts, asking for
			// GET_ACCOUNTS at runtime if it is not held.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
				startSignIn();
			} else {
				if (hasPermission("android.permission.GET_ACCOUNTS")) {
					populateAccounts(null);
				} else {
					String[] permissions = {"android.permission.GET_ACCOUNTS"};
					// On API 22 and lower hasPermission already returned true, so this guard only
					// limits requestPermissions to API 23 and up.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
						requestPermissions(permissions, 200);
					}
				}
			}

			// Prefills the last GAPN that was saved on a successful login.
			String gapn = prefs.getString("pref_gapn", "");
			gapnField.setText(gapn);
			loginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					attemptLogin();
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		// apiClient stays null when Play services was unavailable in onCreate.
		if (apiClient != null) {
			apiClient.disconnect();
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 200:
				// An empty result array, as when the request is interrupted, is treated like a
				// denial and closes the screen.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					populateAccounts(null);
				else
					finish();
				break;

		}
	}
}
