/*
 * Shows a dialog with no title, holding an on-screen number keyboard that types digits and at most
 * one comma into the dialog's own field. Each insert and delete is repeated on an external
 * EditText bound through attach. Both key callbacks share the same mapping and editing logic, and
 * the button closes the dialog. Call attach before the first key press, because every edit also
 * touches the external field.
 */
package com.jalreza.de.units;

import android.app.Dialog;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.jalreza.de.full.R;

import java.util.HashMap;

public class NumberKeyboardDialog extends Dialog implements KeyboardView.OnKeyboardActionListener, View.OnKeyListener {


    /**
     * Text of the last key looked up in keyCodeMap, or null when the code has no entry.
     */
    public String currentKey;
    private Button button;
    public EditText decimalInput;

    /**
     * Set by attach; every append and delete is repeated on this field.
     */
    private EditText mirrorInput;
    /**
     * Maps key codes to the text they insert: 48 to 57 give the digits 0 to 9, and 47 gives the
     * comma.
     */
    HashMap<Integer, String> keyCodeMap;

    public NumberKeyboardDialog(Context context) {
        super(context);
        // Must come before setContentView, because window features can only be requested before
        // the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.number_decimal_dialog);

        decimalInput = (EditText) findViewById(R.id.decimalInput);

        button = (Button) findViewById(R.id.btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss ();
            }
        });



        KeyboardView keyboardView = (KeyboardView)findViewById(R.id.keyboardView);
        Keyboard keyboard = new Keyboard(context, R.layout.number_decimal_keyboard);

        keyboardView.setKeyboard(keyboard);
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(true);
        // Registered for both raw key events and keyboard actions; taps on the keyboard view
        // arrive through onKey(int, int[]).
        keyboardView.setOnKeyListener(this);
        keyboardView.setOnKeyboardActionListener(this);

        // the keyboard layout uses character codes as key codes
        keyCodeMap = new HashMap<>();
        keyCodeMap.put(48, "0");
        keyCodeMap.put(49, "1");
        keyCodeMap.put(50, "2");
        keyCodeMap.put(51, "3");
        keyCodeMap.put(52, "4");
        keyCodeMap.put(53, "5");
        keyCodeMap.put(54, "6");
        keyCodeMap.put(55, "7");
        keyCodeMap.put(56, "8");
        keyCodeMap.put(57, "9");
        keyCodeMap.put(47, ",");

    }

    @Override
    public void onPress(int i) {

    }

    @Override
    public void onRelease(int i) {

    }

    /**
     * Appends a mapped key to both fields, except a comma when decimalInput already holds one.
     * With "3,5", a comma is ignored and a 7 gives "3,57". Codes without a mapping go to the
     * switch.
     */
    @Override
    public void onKey(int key, int[] ints) {
        currentKey = keyCodeMap.get(key);
        if (currentKey != null){
            if (!currentKey.equals(",") || ! decimalInput.getText().toString().contains(",")){
                decimalInput.append(currentKey);
                mirrorInput.append(currentKey);
            }
        } else
            switch(key){
                // Delete drops the last character of both fields. attach copies the external text
                // into decimalInput, so both start equal and the two cuts stay in step.
                case Keyboard.KEYCODE_DELETE: // back 	   -5
                    if(decimalInput.getText().toString().length()>0){
                        decimalInput.setText(decimalInput.getText().toString().substring(0, decimalInput.getText().toString().length()-1));
                        mirrorInput.setText(mirrorInput.getText().toString().substring(0, mirrorInput.getText().toString().length()-1));
                    }

                    break;



                // Rest of the cases.
                default:
                    break;
            }
        // Moves the caret to the end of the text after every key.
        decimalInput.setSelection(decimalInput.getText().toString().length());
    }

    @Override
    public void onText(CharSequence charSequence) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }

    /**
     * Handles key events from the keyboard view through the same comma and delete logic; returning
     * false reports the event as not consumed.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        Log.d("KEYBOARD", "on key");
        currentKey = keyCodeMap.get(String.valueOf(keyCode));
        if (currentKey != null){
            if (!currentKey.equals(",") || ! decimalInput.getText().toString().contains(",")){
                decimalInput.append(currentKey);
                mirrorInput.append(currentKey);
            }

        } else
            switch(keyCode){
                case Keyboard.KEYCODE_DELETE: // back 	   -5
                    if(decimalInput.getText().toString().length()>0){
                        decimalInput.setText(decimalInput.getText().toString().substring(0, decimalInput.getText().toString().length()-1));
                        mirrorInput.setText(mirrorInput.getText().toString().substring(0, mirrorInput.getText().toString().length()-1));
                    }

                    break;



                // Rest of the cases.
                default:
                    break;
            }
        decimalInput.setSelection(decimalInput.getText().toString().length());
            return false;
    }

    /**
     * Binds the external field and copies its current text into decimalInput, so editing continues
     * from the value the field already holds.
     */
    public void attach(EditText input) {
        this.mirrorInput = input;

        decimalInput.setText(input.getText());
    }
}
