package com.jalreza.de.units;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Login button of the settings login form: sends the typed login and password to the login
 * server, with messages shown and the form closed on success.
 */
public class LoginClickListener implements View.OnClickListener {

	private Activity activity;
	private DemoLicense userRecord;
	private EditText loginField, passwordField;
	private Button loginButton;

	public LoginClickListener(Activity activity, DemoLicense userRecord, EditText loginField, EditText passwordField, Button loginButton) {
		this.activity = activity;
		this.userRecord = userRecord;
		this.loginField = loginField;
		this.passwordField = passwordField;
		this.loginButton = loginButton;
	}

	@Override
	public void onClick(View v) {
		new LoginLauncher(userRecord, activity, loginField.getText().toString(), passwordField.getText().toString(), true, loginButton).startLogin(0);
	}
}
