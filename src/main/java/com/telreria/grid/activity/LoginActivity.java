package com.telreria.grid.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telreria.grid.R;
import com.telreria.grid.globals.Globals;
import com.telreria.grid.sharePrefrences.UserPreference;
import com.telreria.grid.utils.GirdDialog;
import com.telreria.grid.utils.Utility;
import com.telreria.grid.webServices.parsers.ForgotPasswordParser;
import com.telreria.grid.webServices.parsers.UserParser;
import com.telreria.grid.webServices.rest.ApiClient;
import com.telreria.grid.webServices.rest.ApiInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher: a stored user goes straight to Home, anyone else gets the sign-in form, which also
 * signs up and asks for a forgotten password.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText edt_mobile, edt_password, edt_firstName, edt_lastName;
    private Button btn_signIn, btn_signUp, btn_forgotPassword;
    private ProgressDialog progressDialog;
    private String TAG = "Akeel";
    ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserPreference.getCurrentUser(this) != null) {
            Utility.isAlreadyLoggedIn = true;
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        xmlViews();
        RegisterListenerOnViews();
    }

    private void xmlViews() {
        edt_mobile = (EditText) findViewById(R.id.login_edt_mobile);
        edt_password = (EditText) findViewById(R.id.login_edt_password);
        edt_firstName = (EditText) findViewById(R.id.login_edt_firstName);
        edt_lastName = (EditText) findViewById(R.id.login_edt_lastName);
        btn_signIn = (Button) findViewById(R.id.login_btn_signIn);
        btn_signUp = (Button) findViewById(R.id.login_btn_signUp);
        btn_forgotPassword = (Button) findViewById(R.id.login_btn_forgotPassword);
    }

    private void RegisterListenerOnViews() {
        btn_signIn.setOnClickListener(this);
        btn_signUp.setOnClickListener(this);
        btn_forgotPassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile_num", edt_mobile.getText().toString());
        params.put("device_type", Globals.DEVICE_TYPE);
        switch (v.getId()) {
            case R.id.login_btn_signIn:
                params.put("password", edt_password.getText().toString());
                send(apiService.authenticate(params), false);
                break;
            case R.id.login_btn_signUp:
                params.put("password", edt_password.getText().toString());
                params.put("first_name", edt_firstName.getText().toString());
                params.put("last_name", edt_lastName.getText().toString());
                send(apiService.registration(params), false);
                break;
            case R.id.login_btn_forgotPassword:
                send(apiService.forgotPassword(params), true);
                break;
        }
    }

    /**
     * A user's answer goes to UserParser, which opens Home; a forgotten password's to
     * ForgotPasswordParser.
     */
    private void send(Call<ResponseBody> call, final boolean isForgotPassword) {
        progressDialog = GirdDialog.show(this, "Please Wait", "Connecting...", false);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                try {
                    String result = response.body().string();
                    Log.v(TAG, "User Response : " + result);
                    if (isForgotPassword)
                        ForgotPasswordParser.parseData(LoginActivity.this, result);
                    else
                        UserParser.parseData(LoginActivity.this, result);
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, "Unable to get response.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                progressDialog.dismiss();
                Toast.makeText(LoginActivity.this, "Failed to send request: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
