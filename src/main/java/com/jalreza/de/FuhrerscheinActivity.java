/*
 * Extends the main menu activity with a licence check and a guard on the learn item. A
 * LicenceChecker is created here. Its first-run expiry check runs on resume, but only once at
 * least one class is selected, and its onFailure runs on every stop. The learn item opens
 * LearnActivity, or the class-selection dialog when no class is chosen.
 */
package com.jalreza.de;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.jalreza.de.full.R;
import com.jalreza.de.units.LicenceChecker;

public class FuhrerscheinActivity extends MainActivity{

	private LicenceChecker licence;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The exit extra calls finish(), but creation still continues below because finish() does
		// not return early.
		if(this.getIntent().getBooleanExtra("exit", false)){
		    finish();
		}
		super.onCreate(savedInstanceState);
		licence = new LicenceChecker(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		if(userProgress.getSelectedClassNumbers().size()>0)
		{
			Log.e("LICENCE","on resume");
			licence.checkFirstRunExpiry();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		licence.onFailure();
	}

	@Override
	public void refreshMenu() {
		super.refreshMenu();

		buyButton.setVisibility(View.GONE); 

		searchButton.setVisibility(View.VISIBLE);

		// Replaces the click handler that the superclass may have set on the learn item, so the
		// selected-class check applies.
		mainLayout = (LinearLayout) findViewById(R.id.mainMenuLearnItem);
		mainLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (userProgress.getSelectedClassNumbers().size() > 0) {
					Intent jump = new Intent(FuhrerscheinActivity.this, LearnActivity.class);
					startActivity(jump);
				} else {
					showSelectClassesDialog();
				}

			}

		});

	}

}
