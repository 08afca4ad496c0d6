/*
 * An EditText that opens a NumberKeyboardDialog attached to itself whenever a touch starts on it.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class EditTextDecimal extends EditText {

    private Context context;

    public EditTextDecimal(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        attachTouchListener();
        Log.d("DEBUG", "CONSTRUCTOR");
    }

    private void attachTouchListener() {
        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Reacting only to ACTION_DOWN opens one dialog per touch gesture instead of one
                // per move event.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    NumberKeyboardDialog dialog = new NumberKeyboardDialog(context);
                    dialog.attach((EditText) view);
                    dialog.show();
                }
                // Returning false leaves the event unconsumed, so normal EditText touch handling
                // such as focus still runs.
                return false;
            }
        });
    }
}
