/*
 * Collects a name, password, age and gender for a new account, validates them, and forwards them
 * to AccountSetupTermsActivity together with the email from the launching intent. onCreate
 * localises every label through listenApp language strings and applies the saved showPassword
 * setting, which onCheckButtonListener later flips and saves. checkPasswordStrength scores the
 * password both for the live strength label and for the Next check, which needs a score above 20.
 * A custom gender box is shown only for the custom option, and its text is limited to letters and
 * hyphens.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bratebex.listen.R;
import com.bratebex.listen.utils.AnalyticsManager;
import com.google.android.material.textfield.TextInputLayout;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.view.TypefaceManager;

public class AccountSetupActivity extends ListenActivity {

    /**
     * This one constant drives three things: the "none" strength label, the short-password message
     * on Next, and the 6–7 versus 8+ length tiers in the scoring.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Kept as a field so onCheckButtonListener can switch its input type after onCreate has run.
     */
    private EditText edtPassword;
    private TextView txtPasswordStrength;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_setup);

        // If the framework is not ready, the method stops right after setting the layout, so no
        // labels are localised and no watchers or filters are attached.
        if (app == null || !app.frameworkInitialised) {
            return;
        }

        findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

        setTitle(listenApp.getLanguageString("access_account_setup_page"));

        AnalyticsManager.getInstance().sendPageView("/login/register/");

        EditText edtName = findViewById(R.id.edtName);
        edtName.setContentDescription(listenApp.getLanguageString("access_account_setup_name_edit"));

        EditText edtAge = findViewById(R.id.edtAge);
        edtAge.setContentDescription(listenApp.getLanguageString("access_account_setup_age_edit"));

        edtPassword = findViewById(R.id.edtPassword);
        edtPassword.setContentDescription(listenApp.getLanguageString("access_account_setup_password_edit"));

        // The stored preference sets the starting visibility. The value read is written back but
        // not saved here; only onCheckButtonListener calls save.
        if (app.settings.getBoolean("showPassword")) {
            app.settings.set("showPassword", true);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // setInputType can change the font for password variations, so the app typeface is
            // reapplied after each input-type change.
            edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
            ((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_hide);
        } else {
            app.settings.set("showPassword", false);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
            edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
            ((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_show);
        }

        edtPassword.addTextChangedListener(passwordWatcher);

        txtPasswordStrength = findViewById(R.id.txtPasswordStrength);

        ((TextView) findViewById(R.id.txtHeadingTitle)).setText(listenApp.getLanguageString("account_setup_header"));

        TextInputLayout lytName = findViewById(R.id.lytName);
        lytName.setHint(listenApp.getLanguageString("account_setup_name_hint"));
        lytName.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
        TextInputLayout lytPassword = findViewById(R.id.lytPassword);
        ((TextView) findViewById(R.id.txtPasswordStrength)).setText(listenApp.getLanguageString("account_setup_password_strength_none"));
        lytPassword.setHint(listenApp.getLanguageString("login_password_hint"));
        lytPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
        TextInputLayout lytAge = findViewById(R.id.lytAge);
        lytAge.setHint(listenApp.getLanguageString("account_setup_age_hint"));
        lytAge.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
        ((TextView) findViewById(R.id.txtAccountSetupGenderInfo)).setText(listenApp.getLanguageString("account_setup_gender_info"));
        ((TextView) findViewById(R.id.txtAccountSetupGenderWhy)).setText(listenApp.getLanguageString("account_setup_gender_why_ask_button"));
        TextView txtAccountSetupGenderWhy = findViewById(R.id.txtAccountSetupGenderWhy);
        txtAccountSetupGenderWhy.setPaintFlags(txtAccountSetupGenderWhy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        ((TextView) findViewById(R.id.txtAccountSetupGenderWhyInfo)).setText(listenApp.getLanguageString("account_setup_gender_why_ask_info"));
        ((RadioButton) findViewById(R.id.radFemale)).setText(listenApp.getLanguageString("account_setup_gender_female"));
        ((RadioButton) findViewById(R.id.radMale)).setText(listenApp.getLanguageString("account_setup_gender_male"));
        ((RadioButton) findViewById(R.id.radNonBinary)).setText(listenApp.getLanguageString("account_setup_gender_nonbinary"));
        ((RadioButton) findViewById(R.id.radCustom)).setText(listenApp.getLanguageString("account_setup_gender_custom"));
        TextInputLayout lytGenderCustom = findViewById(R.id.lytGenderCustom);
        TextView txtGenderCustomNoSpecialChars = findViewById(R.id.txtGenderCustomNoSpecialChars);
        txtGenderCustomNoSpecialChars.setText(listenApp.getLanguageString("account_setup_gender_special_characters_warning"));
        lytGenderCustom.setHint(listenApp.getLanguageString("account_setup_gender_custom_specify"));
        EditText edtGenderCustom = findViewById(R.id.edtGenderCustom);
        edtGenderCustom.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
        edtGenderCustom.addTextChangedListener(customGenderWatcher);
        // The filter only shows or hides the warning text. Any character can still be typed, and
        // the real rejection happens in onNextButtonListener.
        edtGenderCustom.setFilters(new InputFilter[]{filter});
        ((Button) findViewById(R.id.btnNext)).setText(listenApp.getLanguageString("login_next_button"));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen directly and does not pass the key to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                AccountSetupActivity.this.finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public void onBackButtonListener(View v) {
        finish();
    }

    /**
     * Flips between hidden and visible password entry, swaps the eye icon to match, and reapplies
     * the typeface for the same reason as in onCreate.
     */
    public void onCheckButtonListener(View v) {
        Log.d("onCheckButtonListener()");
        Log.d("showPassword: " + app.settings.getBoolean("showPassword"));
        if (app.settings.getBoolean("showPassword")) {
            app.settings.set("showPassword", false);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
            edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
            ((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_show);
        } else {
            app.settings.set("showPassword", true);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
            ((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_hide);
        }
        // Only this toggle saves the setting, so the choice carries over to the next time the
        // screen opens.
        app.settings.save();
    }

    public void onWhyAskButtonListener(View v) {
        Log.d("onWhyAskButtonListener()");
        TextView txtWhyAskInfo = findViewById(R.id.txtAccountSetupGenderWhyInfo);
        if (txtWhyAskInfo.getVisibility() == View.VISIBLE) {
            txtWhyAskInfo.setVisibility(View.GONE);
        } else {
            txtWhyAskInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each click clears the two buttons of the other pair (female/male versus non-binary/custom)
     * and never touches the other button in its own pair. Only the custom option shows the
     * free-text container.
     */
    public void onGenderButtonClicked(View v) {
        boolean checked = ((RadioButton) v).isChecked();
        switch (v.getId()) {
            case R.id.radFemale:
                ((RadioButton) findViewById(R.id.radNonBinary)).setChecked(false);
                ((RadioButton) findViewById(R.id.radCustom)).setChecked(false);
                findViewById(R.id.lytGenderCustomContainer).setVisibility(View.GONE);
                break;
            case R.id.radMale:
                ((RadioButton) findViewById(R.id.radNonBinary)).setChecked(false);
                ((RadioButton) findViewById(R.id.radCustom)).setChecked(false);
                findViewById(R.id.lytGenderCustomContainer).setVisibility(View.GONE);
                break;
            case R.id.radNonBinary:
                ((RadioButton) findViewById(R.id.radFemale)).setChecked(false);
                ((RadioButton) findViewById(R.id.radMale)).setChecked(false);
                findViewById(R.id.lytGenderCustomContainer).setVisibility(View.GONE);
                break;
            case R.id.radCustom:
                ((RadioButton) findViewById(R.id.radFemale)).setChecked(false);
                ((RadioButton) findViewById(R.id.radMale)).setChecked(false);
                findViewById(R.id.lytGenderCustomContainer).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The checks run in a fixed order, and the first failure shows a toast and keeps the user
     * here. The order is: non-empty name, then password length and strength, then a whole-number
     * age from 16 to 120, then a selected gender, where custom text must be letters or hyphens.
     */
    public void onNextButtonListener(View v) {
        String name = ((EditText) findViewById(R.id.edtName)).getText().toString();
        if (name.length() > 0) {
            String password = ((EditText) findViewById(R.id.edtPassword)).getText().toString();
            // A score above 20 is required, so "abcdef" is refused (10 for length plus 10 for
            // lowercase = 20). "abcdef1" passes (10 + 10 + 10 for one digit + 2 for digits with
            // letters = 32).
            if (password.length() >= MIN_PASSWORD_LENGTH && checkPasswordStrength(password) > 20) {
                try {
                    // Empty or non-numeric text makes parseInt throw, which the catch below turns
                    // into the age-format toast.
                    int age = Integer.parseInt(((EditText) findViewById(R.id.edtAge)).getText().toString());
                    if (age < 16) {
                        Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_age_warning2"), Toast.LENGTH_SHORT).show();
                    } else if (age > 120) {
                        Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_age_warning3"), Toast.LENGTH_SHORT).show();
                    } else {
                        if (((RadioButton) findViewById(R.id.radFemale)).isChecked()) {
                            // Gender is sent as a code: "f", "m", "n", or "o" followed by the
                            // custom text. For example, "Agender" becomes "oAgender". Empty custom
                            // text passes the check and sends just "o".
                            startAccountSetupTermsActivity(name, password, String.valueOf(age), "f");
                        } else if (((RadioButton) findViewById(R.id.radMale)).isChecked()) {
                            startAccountSetupTermsActivity(name, password, String.valueOf(age), "m");
                        } else if (((RadioButton) findViewById(R.id.radNonBinary)).isChecked()) {
                            startAccountSetupTermsActivity(name, password, String.valueOf(age), "n");
                        } else if (((RadioButton) findViewById(R.id.radCustom)).isChecked()) {
                            EditText txtGender = findViewById(R.id.edtGenderCustom);
                            if (!containsSpecialCharacters(txtGender.getText().toString())) {
                                startAccountSetupTermsActivity(name, password, String.valueOf(age), "o" + txtGender.getText().toString());
                            } else {
                                Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_gender_warning"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_gender_warning"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the try block ends here, not only a bad age number, and
                    // shows the same age-format message.
                    Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_age_warning1"), Toast.LENGTH_SHORT).show();
                }
            } else if (password.length() < MIN_PASSWORD_LENGTH) {
                Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_create_password_minimum"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_password_warning"), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(AccountSetupActivity.this, listenApp.getLanguageString("account_setup_name_warning"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The email is taken from this activity's own intent and forwarded unchanged. It is null if
     * the launcher did not supply it.
     */
    private void startAccountSetupTermsActivity(String name, String password, String age, String gender) {
        Intent intent = new Intent(thisActivity, AccountSetupTermsActivity.class);
        intent.putExtra("email", getIntent().getStringExtra("email"));
        intent.putExtra("name", name);
        intent.putExtra("password", password);
        intent.putExtra("age", age);
        intent.putExtra("gender", gender);
        startActivity(intent);
    }

    /**
     * Each character counts once: as a digit, lowercase, uppercase, or else as "other" if it is a
     * defined Unicode character, which includes spaces, symbols and caseless letters. Passwords
     * shorter than 6 score 0, and the largest possible score is 25 + 10 + 10 + 25 + 25 + 2 + 3 + 5
     * = 105.
     */
    private int checkPasswordStrength(String password) {
        int strength = 0;
        int numDigits = 0;
        int numLower = 0;
        int numUpper = 0;
        int numOther = 0;

        for (int i = 0; i < password.length(); i++) {
            if (Character.isDigit(password.charAt(i))) {
                numDigits++;
            } else if (Character.isLowerCase(password.charAt(i))) {
                numLower++;
            } else if (Character.isUpperCase(password.charAt(i))) {
                numUpper++;
            } else if (Character.isDefined(password.charAt(i))) {
                numOther++;
            }
        }

        if (password.length() >= MIN_PASSWORD_LENGTH) {
            // Lengths 6 and 7 earn 10 and any longer password earns 25.
            if (password.length() <= MIN_PASSWORD_LENGTH + 1) {
                strength += 10;
            } else {
                strength += 25;
            }
            if (numLower > 0) strength += 10;
            if (numUpper > 0) strength += 10;
            // One digit earns 10 and two or more earn 25. Symbols below are scored the same way.
            if (numDigits == 1) {
                strength += 10;
            } else if (numDigits > 1) {
                strength += 25;
            }
            if (numOther == 1) {
                strength += 10;
            } else if (numOther > 1) {
                strength += 25;
            }
            // The bonuses are nested: +2 for digits with letters, +3 more if both cases are
            // present, and +5 more if symbols are also present. For example, "Abcdef1!" scores 25
            // + 10 + 10 + 10 + 10 + 2 + 3 + 5 = 75.
            if (numDigits > 0 && (numLower > 0 || numUpper > 0)) {
                strength += 2;
                if (numLower > 0 && numUpper > 0) {
                    strength += 3;
                    if (numOther > 0) {
                        strength += 5;
                    }
                }
            }
        }

        return strength;
    }

    /**
     * Returns true at the first character that is neither a letter nor '-', so digits and spaces
     * count as special. An empty string returns false.
     */
    private boolean containsSpecialCharacters(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isLetter(s.charAt(i)) && !(s.charAt(i) == '-')) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overrides the base tint hook with only a log call, so this screen applies no tinting of its
     * own.
     */
    @Override
    protected void tint() {
        Log.d("tint()");
    }

    private TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Below the minimum length the label shows "none", matching the 0 that
            // checkPasswordStrength returns for such input.
            if (s.length() < MIN_PASSWORD_LENGTH) {
                txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_none"));
            } else {
                int strength = checkPasswordStrength(s.toString());
                // The bands are up to 25 poor, up to 50 ok, up to 75 good, and above 75 best. So
                // "abcdef" (20) is poor and "Abcdef1!" (75) is good.
                if (strength <= 25) {
                    txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_poor"));
                } else if (strength <= 50) {
                    txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_ok"));
                } else if (strength <= 75) {
                    txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_good"));
                } else {
                    txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_best"));
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    /**
     * All three callbacks are empty, so attaching this watcher has no effect on the custom gender
     * field.
     */
    private TextWatcher customGenderWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    /**
     * Only the inserted text (source) is checked, not the whole field, so the warning reflects the
     * latest edit. A deletion passes an empty source and hides it. Returning null keeps the input
     * as typed.
     */
    private InputFilter filter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The warning view is looked up again on every call instead of being stored in a
            // field.
            TextView txtGenderCustomNoSpecialChars = findViewById(R.id.txtGenderCustomNoSpecialChars);
            if (containsSpecialCharacters(source.toString())) {
                txtGenderCustomNoSpecialChars.setVisibility(View.VISIBLE);
            } else {
                txtGenderCustomNoSpecialChars.setVisibility(View.GONE);
            }
            return null;
        }

    };
}
