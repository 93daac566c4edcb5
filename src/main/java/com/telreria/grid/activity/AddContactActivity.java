package com.telreria.grid.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telreria.grid.R;
import com.telreria.grid.adapters.SimpleContactAdapter;
import com.telreria.grid.database.GridDBHelper;
import com.telreria.grid.model.Contact;
import com.telreria.grid.model.User;
import com.telreria.grid.sharePrefrences.UserPreference;
import com.telreria.grid.utils.GirdDialog;
import com.telreria.grid.webServices.parsers.ContactParser;
import com.telreria.grid.webServices.rest.ApiClient;
import com.telreria.grid.webServices.rest.ApiInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The phone's contacts, checked with the server for who uses the app and kept in GridDBHelper.
 * A user's row opens a chat; the row button invites anyone by SMS.
 */
public class AddContactActivity extends BaseActivity {

    /**
     * Set when a chat may have started a conversation, so the chats list reloads on its return.
     */
    public static boolean isRefresh = false;

    static final Integer READ_CONTACTS = 3;
    private ListView ls_contacts;
    private List<Contact> contacts = new ArrayList<>();
    private ProgressDialog progressDialog;
    private String TAG = "Akeel";
    ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        getSupportActionBar().setTitle("Contacts");
        xmlViews();
        RegisterListenerOnViews();
        showContacts();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            verifyContacts();
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACTS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            verifyContacts();
        else
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
    }

    private void xmlViews() {
        ls_contacts = (ListView) findViewById(R.id.addContact_ls_contacts);
    }

    private void RegisterListenerOnViews() {
        ls_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = contacts.get(position);
                if (SimpleContactAdapter.STATUS_YES.equalsIgnoreCase(contact.getStatus())) {
                    Intent intent = new Intent(AddContactActivity.this, MessagesActivity.class);
                    intent.putExtra("contact", contact);
                    intent.putExtra("isContact", true);
                    startActivity(intent);
                }
            }
        });
    }

    private void showContacts() {
        contacts = new GridDBHelper(this).getAllContacts();
        ls_contacts.setAdapter(new SimpleContactAdapter(this, contacts));
    }

    /**
     * The phone's numbers with their names, as the JSON array verifyContacts takes.
     */
    private String readContacts() throws JSONException {
        JSONArray array = new JSONArray();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0) == null ? "" : cursor.getString(0).trim();
                int space = name.indexOf(' ');
                JSONObject contact = new JSONObject();
                contact.put("mobile_num", cursor.getString(1));
                contact.put("first_name", space < 0 ? name : name.substring(0, space));
                contact.put("last_name", space < 0 ? "" : name.substring(space + 1));
                array.put(contact);
            }
            cursor.close();
        }
        return array.toString();
    }

    private void verifyContacts() {
        User user = UserPreference.getCurrentUser(this);
        Map<String, String> params = new HashMap<>();
        params.put("user_id", user.getUserId());
        params.put("access_token", user.getAccess_token());
        try {
            params.put("contacts", readContacts());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        progressDialog = GirdDialog.show(this, "Please Wait", "Checking contacts...", false);
        apiService.verifyContacts(params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                try {
                    String responseBody = response.body().string();
                    Log.v(TAG, "Contacts Response : " + responseBody);
                    List<Contact> verified = ContactParser.parseData(AddContactActivity.this, responseBody);
                    if (verified != null) {
                        GridDBHelper dbHelper = new GridDBHelper(AddContactActivity.this);
                        for (Contact contact : verified) {
                            Cursor stored = dbHelper.getContact(contact.getMobileNumber());
                            if (stored.getCount() > 0)
                                dbHelper.updateContact(contact);
                            else
                                dbHelper.insertContactVerified(contact);
                            stored.close();
                        }
                        showContacts();
                    }
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                progressDialog.dismiss();
                Toast.makeText(AddContactActivity.this, "Try again", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
