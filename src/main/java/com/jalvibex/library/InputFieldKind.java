/*
 * Sorts a view into one of four kinds for input handling: a caller-flagged container, a
 * non-EditText view, a password EditText, or any other EditText.
 */
package com.jalvibex.library;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

enum InputFieldKind
{
    None,
    GeneralEdit,
    PasswordEdit,
    EditContainer;

    public static InputFieldKind classify(View target, boolean isContainer)
    {
        // The container flag is checked first, so even an EditText flagged as a container yields
        // EditContainer.
        if(isContainer)
            return EditContainer;
        if(!(target instanceof EditText))
            return None;
        EditText textBox = (EditText)target;
        // The input type packs a class and a variation into one int, and masking each out lets
        // them be compared separately; for example, a text-class field with the web-password
        // variation counts as PasswordEdit.
        int inputClass = textBox.getInputType() & InputType.TYPE_MASK_CLASS;
        int variation = textBox.getInputType() & InputType.TYPE_MASK_VARIATION;
        if((inputClass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) ||
                (inputClass == InputType.TYPE_CLASS_TEXT && variation == InputType.TYPE_TEXT_VARIATION_PASSWORD) ||
                (inputClass == InputType.TYPE_CLASS_TEXT && variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
            return PasswordEdit;
        return GeneralEdit;
    }
}
