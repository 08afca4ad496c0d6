/*
 * Licence variant built on BaseUser that always reports an "ACTIVE" licence expiring 300 days
 * after the call and ignores every setter. It can also show a dialog that offers the full version
 * or leaves the screen, and that the user cannot dismiss without choosing a button.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalreza.de.full.R;

import java.util.Calendar;
import java.util.Date;

public class DemoLicense extends BaseUser
{
	
	public DemoLicense (Context con) 
	{
		super(con);
	}
	public void showDemoDialog(Context con)
	{
        // The dialog is built on the inherited context field, not the con argument;
        // setCancelable(false) stops the back key and outside taps from closing it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        builder.setMessage(R.string.cALERT_DEMO100)
               .setCancelable(false)
               .setPositiveButton(R.string.cBUY_FULLVERSION, new DialogInterface.OnClickListener() 
               {
                   @Override
				public void onClick(DialogInterface dialog, int id) 
                   {
                   }
               })
               .setNegativeButton(R.string.cCANCEL, new DialogInterface.OnClickListener() 
               {
                   @Override
				public void onClick(DialogInterface dialog, int id) 
                   {
                   	// After dismissing, the screen is finished through a cast, so context must be
                   	// an Activity or this throws ClassCastException.
                   	dialog.dismiss();
                   	((Activity)context).finish();
                   }
               });
        
        AlertDialog alert = builder.create();
        
        alert.show();
	}
	@Override
	public String getLicence() 
	{
		return "ACTIVE";
	}
	
	@Override
	public void resetState() 
	{
		//Do nothing
	}
	
	@Override
	public Date getLicenceExpiry() 
	{
	    // The expiry is recomputed on each call as the current time plus 300 days, so it moves
	    // forward with the clock.
	    Date expirydate = new Date();
	    
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(expirydate);
	    cal.add(Calendar.DAY_OF_MONTH, 300);
	    return cal.getTime();
	}
	public void setDemoMode(boolean demo) {}
	@Override
	public void setLicenceType(String type) {}
	@Override
	public void setLicence(String licence) {}
	public void onCreated(Context con) {}
}
