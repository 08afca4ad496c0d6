/*
 * Click handler that closes the dialog it was pressed on, whichever button fired.
 */
package com.jalreza.de.units;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
