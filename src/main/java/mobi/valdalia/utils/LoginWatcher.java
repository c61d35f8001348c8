/*
 * One watcher listens to both fields, so typing in either one re-checks the pair. The constructor
 * also runs the check once so the button starts in the right state.
 */
package mobi.valdalia.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

/**
 * Keeps the button enabled only while both the e-mail and the password are filled in.
 */
public class LoginWatcher implements TextWatcher {

    private final EditText email;
    private final EditText password;
    private final Button button;

    public LoginWatcher(EditText email, EditText password, Button button) {
        this.email = email;
        this.password = password;
        this.button = button;
        email.addTextChangedListener(this);
        password.addTextChangedListener(this);
        // The argument is ignored, so null is allowed here.
        afterTextChanged(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only length is checked, so a lone space counts as filled.
        button.setEnabled(email.length() > 0 && password.length() > 0);
    }
}
