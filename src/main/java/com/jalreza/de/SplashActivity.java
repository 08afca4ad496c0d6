/*
 * Keeps the splash on screen while a timer thread polls three flags every 100 ms: keepWaiting,
 * cleared by a tap, and refundCheckPending and billingInProgress, cleared in onCreate or by the
 * service connection callbacks. Once billing is connected, onServiceConnected reads the purchase
 * list and switches the full version off in userStore for a full-version entry with a nonzero
 * purchase state. The flags are shared by the main thread, the connection callbacks and the timer
 * thread.
 */
package com.jalreza.de;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;

import com.jalreza.de.full.R;
import com.jalreza.de.units.DemoLicense;
import com.jalreza.de.units.IndexLookup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash screen that waits at most about 2 seconds, less if tapped or if no refund check is
 * pending, and then starts SampleDownloaderActivity and finishes.
 */
public class SplashActivity extends Activity implements
		ServiceConnection {

	private boolean keepWaiting = true;
	private DemoLicense userStore;

	/**
	 * refundCheckPending covers the wait until the service connects, and billingInProgress covers
	 * the purchase read; the timer waits while either one is true.
	 */
	private boolean refundCheckPending = true;
	private boolean billingInProgress = false;
	/**
	 * onDestroy unbinds only while this is true.
	 */
	private boolean bound = false;
	private com.android.vending.a.a_2 billingService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IndexLookup.indexOfName("SplashActivity", "onCreate started");
		setContentView(R.layout.activity_splash);

		((ImageView) findViewById(R.id.splash))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Ends the wait at the timer's next check, so within about 100 ms.
						keepWaiting = false;
					}

				});

		userStore = new DemoLicense(this);
		IndexLookup.indexOfName("SplashActivity", "after creating User");

		// check for refund! Not needed for full version
		if ("full".equals("full") || !userStore.isFullVersion(true)) {
			// With no check pending and no billing running, the timer loop stops at its first
			// test.
			refundCheckPending = false;
			IndexLookup.indexOfName("SplashActivity",
					"\"full version\" check succeeded, skipping refund check");
		} else {
			try {
				IndexLookup.indexOfName("SplashActivity",
						"trying to bind service...");
				Intent serviceIntent = new Intent(
						"com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");
				bound = bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
				IndexLookup.indexOfName("SplashActivity",
						"bindService request sent");

			} catch (Exception e) {
				e.printStackTrace();
				refundCheckPending = false;
			}

		}

		/*
		 * Thread for a maximum of 2 second splash interface...
		 */
		Thread timerThread = new Thread(new Runnable() {
			int sleepTime = 100;
			int millis = 0;

			@Override
			public void run() {
				// millis counts sleep steps, not clock time: 20 steps of 100 ms reach 2000 and
				// stop the loop. An interrupted sleep still adds 100, so the cap holds.
				while (millis < 2000 && keepWaiting
						&& (refundCheckPending || billingInProgress)) {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					millis += sleepTime;
					IndexLookup.indexOfName("SplashActivity", "waiting...");
				}
				// Runs on the timer thread; the splash is left once the download screen is asked for.
				startActivity(new Intent(SplashActivity.this,
						SampleDownloaderActivity.class));
				finish();
			}
		});
		timerThread.start();
		IndexLookup.indexOfName("SplashActivity", "onCreate ended");
	}

	@Override
	protected void onDestroy() {
		if (bound) {
			unbindService(this);
		}
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		IndexLookup.indexOfName("SplashActivity", "in onServiceConnected");

		billingService = com.android.vending.a.a_2.a_3.a(service);

		// billingInProgress is set before refundCheckPending is cleared, so the timer never sees
		// both false while the purchases are still being read.
		billingInProgress = true;
		refundCheckPending = false;
		// check for refund
		try {
			IndexLookup.indexOfName("SplashActivity",
					"trying to get purchases...");
			final Bundle billingResponse = billingService.a(3,
					getPackageName(), "inapp", null);
			final int responseCode = billingResponse.getInt("RESPONSE_CODE");
			// A RESPONSE_CODE of 0 is taken as success; any other code is only logged.
			if (responseCode == 0) {
				IndexLookup.indexOfName("SplashActivity",
						"billingService response SUCCESS");
				ArrayList<String> purchaseList = billingResponse
						.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				if (purchaseList == null || purchaseList.size() <= 0) {
					IndexLookup
							.indexOfName("SplashActivity",
									"billingResponse INAPP_PURCHASE_DATA_LIST is empty or null");
				} else {
					IndexLookup
							.indexOfName("SplashActivity",
									"billingResponse INAPP_PURCHASE_DATA_LIST not empty");
					for (String json : purchaseList) {
						IndexLookup
								.indexOfName("SplashActivity", "processing item: " + json);
						JSONObject listItem = new JSONObject(json);
						String product = listItem.getString("productId");
						// Only full-product entries with purchaseState above 0 count: 1 is
						// labelled CANCELLED, 2 REFUNDED, and anything else UNKNOWN with its
						// number. Each such entry turns the full version off.
						if ("jalreza.de.full".equals(product)
								&& listItem.getInt("purchaseState") > 0) {
							String status;
							switch (listItem.getInt("purchaseState")) {
								case 1 :
									status = "CANCELLED";
									break;
								case 2 :
									status = "REFUNDED";
									break;
								default :
									status = "UNKNOWN: "
											+ listItem.getInt("purchaseState");
							}

							IndexLookup
									.indexOfName("SplashActivity",
											"found purchase status: " + status);
							userStore.setFullVersion(false);
						}
					}
				}
			} else {
				IndexLookup.indexOfName("SplashActivity",
						"billingService response FAILED (code " + responseCode
								+ ")");
			}

			IndexLookup.indexOfName("SplashActivity", billingResponse.toString());

			IndexLookup.indexOfName("SplashActivity",
					"getting purchases finished successfully");

		} catch (RemoteException ex) {
			// A remote failure or a malformed entry ends the read at that point; changes made by
			// earlier entries remain.
			ex.printStackTrace();
			return;
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		} finally {
			// Runs on every exit, including the early returns, so the timer is released as soon as
			// the read ends.
			billingInProgress = false;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		IndexLookup.indexOfName("SplashActivity", "in onServiceDisconnected");
		// After this, onDestroy no longer calls unbindService.
		bound = false;
		billingService = null;
		// stop waiting for the refund check
		refundCheckPending = false;
	}

}
