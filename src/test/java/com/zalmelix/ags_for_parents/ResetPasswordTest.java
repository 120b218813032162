package com.zalmelix.ags_for_parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ResetPasswordTest extends ServerTestBase
{
    static ResetPassword generate(String cnic, String mobile)
    {
        ResetPassword reset = Robolectric.buildActivity(ResetPassword.class).setup().get();
        type(reset, R.id.etCnicNo, cnic); type(reset, R.id.etMobileNo, mobile);
        reset.findViewById(R.id.btnGenerate).performClick();
        return reset;
    }

    static String error(ResetPassword reset, int id) { CharSequence error = ((TextInputLayout) reset.findViewById(id)).getError(); return error == null ? null : error.toString(); }

    ResetPassword atPasswordStep() throws InterruptedException
    {
        ResetPassword reset = generate("3520112345671", "03001234567");
        await(() -> reset.iStep == 3);
        type(reset, R.id.etPinCode, api.pinRequests.get(reset.sCode).pin); reset.findViewById(R.id.btnVerify).performClick();
        await(() -> reset.iStep == 4);
        return reset;
    }

    @Test public void resetPasswordLetsTheAccountLogInWithTheNewOne() throws Exception
    {
        ResetPassword reset = atPasswordStep();
        assertEquals(View.VISIBLE, reset.findViewById(R.id.llPassword).getVisibility()); assertEquals("03001234567", ((TextView) reset.findViewById(R.id.etUsername)).getText().toString());

        type(reset, R.id.etPassword, "fresh99"); type(reset, R.id.etConfirmPassword, "fresh99"); reset.findViewById(R.id.btnPassword).performClick();
        await(reset::isFinishing);
        assertEquals("Your Account Password has been Reset successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Father", AppTest.prefs().getString("Type", "")); assertEquals("03001234567", AppTest.prefs().getString("Username", ""));
        assertEquals("Father", App.sType); assertEquals("03001234567", App.sUsername);

        App app = AppTest.login("03001234567", "fresh99");
        await(app::isFinishing);
        assertEquals(Home.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void setupAccountOpensTheSameFlow()
    {
        App app = Robolectric.buildActivity(App.class).setup().get();
        app.setupAccount(null);
        assertEquals(ResetPassword.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void generatingAPinChecksTheAccountAndCountsTheDaysTries() throws Exception
    {
        Spinner types = Robolectric.buildActivity(ResetPassword.class).setup().get().findViewById(R.id.spnrAccountType);
        assertEquals(2, types.getAdapter().getCount()); assertEquals("Father", types.getAdapter().getItem(0)); assertEquals("Mother", types.getAdapter().getItem(1));

        assertEquals("Please enter your valid CNIC Number", error(generate("352011234567", "03001234567"), R.id.tilCnicNo));
        assertEquals("Please enter your valid Mobile Number", error(generate("3520112345671", "04001234567"), R.id.tilMobileNo));

        ResetPassword unknown = generate("3520112345671", "03009999999");
        await(() -> snackbar(unknown) != null);
        assertEquals("No account found with this CNIC and Mobile Number", snackbar(unknown)); assertTrue(unknown.findViewById(R.id.btnGenerate).isEnabled());

        // Tries two to five end with the button enabled again; their snackbars queue behind one another.
        for (int i = 0; i < 4; i++)
        {
            ResetPassword reset = generate("3520112345671", "03009999999");
            await(() -> reset.findViewById(R.id.btnGenerate).isEnabled());
        }
        letSnackbarsGo();
        ResetPassword refused = generate("3520112345671", "03009999999");
        await(() -> snackbar(refused) != null);
        assertEquals("You cannot re-try more, please contact school office.", snackbar(refused));

        letSnackbarsGo(); goOffline();
        ResetPassword offline = generate("3520112345671", "03001234567");
        assertEquals("Please connect to Internet first", ShadowToast.getTextOfLatestToast()); assertTrue(offline.isFinishing());
        await(() -> snackbar(offline) != null);
        assertEquals("Please connect to Internet first", snackbar(offline));
    }

    @Test public void thePinAndPasswordStepsCheckTheirFields() throws Exception
    {
        ResetPassword reset = generate("3520112345671", "03001234567");
        await(() -> reset.iStep == 3);
        type(reset, R.id.etPinCode, "12345"); reset.findViewById(R.id.btnVerify).performClick();
        assertEquals("Please enter the correct PIN Code", error(reset, R.id.tilPinCode));

        String pin = api.pinRequests.get(reset.sCode).pin;
        type(reset, R.id.etPinCode, pin.equals("000000") ? "111111" : "000000"); reset.findViewById(R.id.btnVerify).performClick();
        await(() -> snackbar(reset) != null);
        assertEquals("Invalid PIN Code", snackbar(reset)); assertTrue(reset.findViewById(R.id.btnVerify).isEnabled());

        reset.onBackPressed();
        assertEquals(2, reset.iStep); assertEquals(View.VISIBLE, reset.findViewById(R.id.llAccount).getVisibility()); assertEquals(View.GONE, reset.findViewById(R.id.llVerify).getVisibility());
        assertTrue(reset.findViewById(R.id.btnGenerate).isEnabled());

        ResetPassword passwords = atPasswordStep();
        type(passwords, R.id.etPassword, "abcd"); passwords.findViewById(R.id.btnPassword).performClick();
        assertEquals("The Password length should be minimum 5 characters", error(passwords, R.id.tilPassword));
        type(passwords, R.id.etPassword, "abcde"); type(passwords, R.id.etConfirmPassword, "abcdf"); passwords.findViewById(R.id.btnPassword).performClick();
        assertEquals("Invalid Password, please re-type your password to confirm", error(passwords, R.id.tilConfirmPassword));
    }
}
