/*
 * A web view that treats a confirmed single tap as a dismiss-and-advance gesture. On that tap it
 * flips the view switcher, clicks the button and closes the dialog, each only if one was set
 * through its setter. Touches the gesture detector does not consume fall through to normal web
 * view handling.
 */
package com.jalreza.de.units;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ViewSwitcher;

public class CustomWebView extends WebView {

    private ViewSwitcher viewSwitcher;
    private Context webContext;
    private Dialog dialog;
    private Button button;
    private GestureDetector gestureDetector;
    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
             if(viewSwitcher != null) {
               viewSwitcher.showNext();
            }
            if(button != null) {
                button.performClick();
            }
            if(dialog != null) {
                dialog.dismiss();
            }
            // The tap counts as consumed even when none of the three targets has been set.
            return true;
        }
    };

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.webContext = context;
        this.gestureDetector = new GestureDetector(context, gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        // Because || short-circuits, the web view's own handling runs only when the detector
        // returns false for the event.
        return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    public void setViewSwitcher(ViewSwitcher viewSwitcher) {
        this.viewSwitcher = viewSwitcher;
    }

    public void setButton(Button button) {
        this.button = button;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }
}
