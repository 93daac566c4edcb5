/*
 * Runs a one-to-one chat screen with a single contact: it loads the stored conversation, sends
 * text, GRID codes and images through the Retrofit ApiInterface, and appends each server-parsed
 * Message to a MessagesAdapter shown in the list. Push messages arrive as local broadcasts
 * registered in onResume and removed in onPause, and only those from the open contact are added. A
 * GoogleApiClient is connected in onStart and disconnected in onStop. Location updates start after
 * a settings check, and the first fix after that check triggers a GRID code lookup that opens map
 * directions from the current position. Each network call stores its progress dialog in one shared
 * field and dismisses it from its callbacks.
 */
package com.telreria.grid.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telreria.grid.R;
import com.telreria.grid.adapters.MessagesAdapter;
import com.telreria.grid.adapters.ReceivedPlacesAdapter;
import com.telreria.grid.application.GridApplication;
import com.telreria.grid.model.Contact;
import com.telreria.grid.model.Message;
import com.telreria.grid.model.Places;
import com.telreria.grid.model.SearchGrid;
import com.telreria.grid.model.User;
import com.telreria.grid.sharePrefrences.UserPreference;
import com.telreria.grid.util.NotificationUtils;
import com.telreria.grid.utils.BitMapHelper;
import com.telreria.grid.utils.GirdDialog;
import com.telreria.grid.utils.ProfileImages;
import com.telreria.grid.webServices.parsers.MessagesParser;
import com.telreria.grid.webServices.parsers.PlacesParser;
import com.telreria.grid.webServices.parsers.SearchGRIDParser;
import com.telreria.grid.webServices.parsers.SendMessageParser;
import com.telreria.grid.webServices.rest.ApiClient;
import com.telreria.grid.webServices.rest.ApiInterface;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity itself implements the Play services connection callbacks and the fused
 * LocationListener. buildGoogleApiClient, startLocationUpdates and stopLocationUpdates therefore
 * all pass this, and removal of updates matches on this same instance.
 */
public class MessagesActivity extends BaseActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private ListView ls_messages;
    private EditText edt_message;
    private Button btn_send;
    private TextView txt_homeGrid, txt_officeGrid, txt_locationGrid;
    private ImageView img_attach;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private ImageLoader imageLoader;
    /**
     * Package-visible, and replaced by showChat when a loaded conversation is non-empty. The push
     * receiver and both send callbacks append to whichever adapter the field holds at that moment.
     */
    MessagesAdapter messagesAdapter;
    private Context context;
    private String TAG = "Akeel";
    /**
     * The other party of the chat, read from the contact extra in onCreate or rebuilt from a
     * messageObject extra when opened from a notification. Its user ID is the receiver of every
     * send and the filter for incoming pushes.
     */
    Contact contact;
    /**
     * Shared by every request: each call stores its own dialog here, and its callbacks dismiss
     * whichever dialog the field holds when they run.
     */
    private ProgressDialog progressDialog;
    /**
     * TAKE_IMAGE and PICK_IMAGE are activity result codes, while LOCATION and WRITE_EXST below are
     * permission request codes. The equal values do not clash because each kind returns through a
     * different callback, onActivityResult or onRequestPermissionsResult.
     */
    private static final int TAKE_IMAGE = 1;
    private static final int PICK_IMAGE = 2;
    static final Integer LOCATION = 1;
    static final Integer WRITE_EXST = 2;
    /**
     * Grid kind last chosen: 1 for home, 2 for office, and 3 for current or any other type string
     * from the launching intent. It goes back to 0 after the text box changes or a text message is
     * sent.
     */
    int gridType = 0;
    /**
     * Path of the last saved picked image. It is set in saveTakenAndSelectedImage and checked in
     * sendMessage to decide whether an image part is attached.
     */
    private String imagePath = null;
    /**
     * Prefix of the saved image file name; saveTakenAndSelectedImage appends a timestamp to it.
     */
    private String certificate = "photo";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    /**
     * Values for the LocationRequest built in settingsrequest: a 2000 ms preferred interval,
     * updates no faster than every 1000 ms, and no update until the device has moved at least 10
     * metres.
     */
    private static int UPDATE_INTERVAL = 2000;
    private static int FATEST_INTERVAL = 1000;
    private static int DISPLACEMENT = 10; // 10 meters
    // bunch of location related apis
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Built in settingsrequest and null before its first call; startLocationUpdates passes
     * whatever it holds.
     */
    protected LocationRequest mLocationRequest;
    /**
     * Current grid code taken from the application object in showGrids.
     */
    String currentGridCode = null;
    /**
     * Inputs to searchByGRIDCodes, sent as user_id, grid_code and country_code. They are public
     * and only read in this class, so the request carries whatever values were set on this
     * instance before the first location fix arrives.
     */
    public String messageGridCode = null, messageUserId = null, countryCode = null;
    /**
     * Latest fix from onLocationChanged; searchByGRIDCodes uses it as the start point of the
     * directions.
     */
    public Location mCurrentLocation = null;
    /**
     * Request code passed to startResolutionForResult in settingsrequest and matched in
     * onActivityResult.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 4386;
    /**
     * One-shot flag. It is set when location settings are confirmed and cleared by the next
     * onLocationChanged, which then runs a single GRID search; later fixes only update
     * mCurrentLocation.
     */
    boolean isMap = false;

    private String conversationId = "";
    /**
     * Becomes true after the first successful sendMessageSimple. When the chat started without a
     * conversation ID, the up button then returns RESULT_OK instead of RESULT_CANCELED.
     */
    boolean isConversationIdCreated;

    /**
     * Read from the isContact extra; Bundle.getBoolean gives false when the extra is absent.
     */
    boolean isContact;
    /**
     * Retrofit service built once per activity instance from ApiClient; every request in this
     * class goes through it.
     */
    ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

    /**
     * Swaps the service used by all later requests. Calls already enqueued keep running on the
     * service they were created from.
     */
    public void SetApiInterface(ApiInterface _apiService) {
        apiService = _apiService;
    }

    /**
     * Order matters here. The adapter and receiver are created first, then the contact is read.
     * The views are bound and listeners set before showGrids writes to them, and only then is the
     * conversation fetched, whose callback calls showChat on the bound list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        context = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        messagesAdapter = new MessagesAdapter(this, new ArrayList<Message>(), imageLoader);

        // Handles both push actions registered in onResume, since both start with
        // pushNotification. A message is added only when its sender ID equals the open contact's
        // user ID; pushes from other users are dropped.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction().startsWith("pushNotification")) {
                    // notification push of new message.
                    Message message = (Message) intent.getSerializableExtra("messageObject");
                    if (messagesAdapter != null) {
                        if (message != null) {
                            // Precondition: contact is non-null. The receiver is registered only
                            // in onResume, after onCreate has tried both ways of setting it.
                            if (contact.getUserID().equals(message.getSenderID())) {
                                messagesAdapter.addMessage(message);
                                // Example: a contact whose conversation ID is null or "" sets
                                // isRefresh to true. One with a non-empty ID sets it to false,
                                // overwriting any earlier true.
                                AddContactActivity.isRefresh = contact.getConversationID() == null ? true : contact.getConversationID().equals("") ? true : false;
                            }
                        }
                    }
                }
            }
        };

        // Any failure here falls back to the generic title, including the NullPointerException on
        // getFirstName when the contact extra is missing. In that case contact stays null for the
        // notification path below.
        try {
            contact = (Contact) getIntent().getSerializableExtra("contact");
            getSupportActionBar().setTitle(Html.fromHtml("<font color='#16CDB8'>" + contact.getFirstName() + " " + contact.getLastName() + " </font>"));
            Log.v(TAG, contact.toString());
        } catch (Exception e) {
            e.printStackTrace();
            getSupportActionBar().setTitle(Html.fromHtml("<font color='#16CDB8'>Chat </font>"));
        }
        // Building the GoogleApi client
        buildGoogleApiClient();
        xmlViews();
        RegisterListenerOnViews();
        ls_messages.setAdapter(messagesAdapter);
        // Optional extras: a gridCode opens the confirm dialog to send that code right away, and
        // gridType sets the gridType field. The local gridType and countryCode shadow the fields
        // of the same name, so the countryCode field read by searchByGRIDCodes is not set here.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String gridCode = bundle.getString("gridCode");
            String gridType = bundle.getString("gridType");
            String countryCode = bundle.getString("country_code");
            isContact = bundle.getBoolean("isContact");
            if (gridCode != null) {
                sendGridDialog(contact.getFirstName() + " " + contact.getLastName(), gridType, gridCode, countryCode);
            }
            // Example: "Home" maps to 1 (case is ignored), "office" to 2, and "current" or any
            // other non-null string to 3. A missing type leaves 0.
            if (gridType != null) {
                if (gridType.equalsIgnoreCase("home"))
                    this.gridType = 1;
                else if (gridType.equalsIgnoreCase("office"))
                    this.gridType = 2;
                else
                    this.gridType = 3;
            }

        }
        // Runs after xmlViews because it writes to the three grid text views.
        showGrids();

        if (contact != null) {
            // Only contacts with a non-empty conversation ID have history to load. A new contact
            // starts with the empty adapter attached above.
            if (!contact.getConversationID().equalsIgnoreCase(""))
                getConversation(contact.getConversationID());

            // contact null when clicking on notification
        } else {
            try {
                // Notification path: the sender of the pushed message becomes the contact, with
                // empty strings for the two middle constructor arguments, and its conversation is
                // loaded unconditionally. getExtras() returns null when there are no extras, and
                // the catch absorbs the resulting exception.
                Message object = (Message) getIntent().getExtras().getSerializable("messageObject");
                if (object != null) {
                    contact = new Contact(object.getSenderID(), object.getFirstName(), object.getLastName(), "", "", object.getConversationID());
                    getConversation(contact.getConversationID());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onStart() {
        super.onStart();

        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // resume location updates once the client is connected
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }

        /**
         * Registering a broadcast receiver to receive push messages.
         * Once we got a push message, broadcast receiver will handle the message
         */
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        // The same receiver is registered for a second action. The single unregisterReceiver call
        // in onPause removes it for both.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification_new"));

        // clearing the notification tray when app reloaded
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    /**
     * Unregister the notification receiver.
     */
    @Override
    protected void onPause() {
        // Pushes that arrive while the screen is paused are not added to the list.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mRegistrationBroadcastReceiver);
        super.onPause();
        // Updates stop on every pause, so an armed isMap search waits until updates run again.
        stopLocationUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Fills the three grid labels from values held by GridApplication. A null value clears the
     * label, and onClick's empty check then blocks sending it.
     */
    private void showGrids() {
        String homeGrid = ((GridApplication) getApplication()).getHomeGrid();
        String officeGrid = ((GridApplication) getApplication()).getOfficeGrid();
        currentGridCode = ((GridApplication) getApplication()).getCurrentGrid();
        if (homeGrid != null)
            txt_homeGrid.setText(homeGrid);
        else
            txt_homeGrid.setText("");
        if (officeGrid != null)
            txt_officeGrid.setText(officeGrid);
        else
            txt_officeGrid.setText("");
        // Upper-casing here means the current grid code is later sent in upper case from onClick,
        // because onClick reads the label text.
        if (currentGridCode != null)
            txt_locationGrid.setText(currentGridCode.toUpperCase());
        else
            txt_locationGrid.setText("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.messages_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens HomeActivity with the places extra set to true; this screen stays on the back
            // stack.
            case R.id.item_messages_GRIDCode:
                Intent intent = new Intent(this, HomeActivity.class);
                intent.putExtra("places", true);
                startActivity(intent);
                break;
            case android.R.id.home:
                // Only chats that began without a conversation ID set a result: RESULT_OK if a
                // message was sent in this session, otherwise RESULT_CANCELED. Chats with an
                // existing ID finish with the default result.
                if (contact.getConversationID().equalsIgnoreCase("")) {
                    if (isConversationIdCreated)
                        setResult(RESULT_OK);
                    else
                        setResult(RESULT_CANCELED);
                }
                if (!isContact) {
                    finish();
                } else {
                    finish();
                }
                break;
        }
        return true;
    }

    /**
     * Must run before RegisterListenerOnViews, showGrids and setAdapter, which all use these
     * fields.
     */
    private void xmlViews() {
        ls_messages = (ListView) findViewById(R.id.messages_ls_messages);
        txt_homeGrid = (TextView) findViewById(R.id.messages_txt_homeGrid);
        txt_officeGrid = (TextView) findViewById(R.id.messages_txt_officeGrid);
        txt_locationGrid = (TextView) findViewById(R.id.messages_txt_CurrentGrid);

        edt_message = (EditText) findViewById(R.id.messages_edt_message);
        btn_send = (Button) findViewById(R.id.messages_btn_send);
        img_attach = (ImageView) findViewById(R.id.messages_img_attachFile);
    }

    private void RegisterListenerOnViews() {
        txt_homeGrid.setOnClickListener(this);
        txt_officeGrid.setOnClickListener(this);
        txt_locationGrid.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        img_attach.setOnClickListener(this);
        // Any edit resets gridType to 0, including clearing the box after a send, so a grid
        // selection lasts only until the text changes.
        edt_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                gridType = 0;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each grid label sets gridType and, when the label is not empty, asks to confirm
            // sending that code. The dialog gets the matching type string and the country stored
            // for that grid in GridApplication.
            case R.id.messages_txt_CurrentGrid:
                gridType = 3;
                if (txt_locationGrid.getText().toString() != null && !txt_locationGrid.getText().toString().isEmpty())
                    sendGridDialog(contact.getFirstName() + " " + contact.getLastName(), "current", txt_locationGrid.getText().toString(), ((GridApplication) getApplication()).getCurrentGirdCountry());

                break;
            case R.id.messages_txt_homeGrid:
                gridType = 1;
                if (txt_homeGrid.getText().toString() != null && !txt_homeGrid.getText().toString().isEmpty())
                    sendGridDialog(contact.getFirstName() + " " + contact.getLastName(), "home", txt_homeGrid.getText().toString(), ((GridApplication) getApplication()).getHomeGridCountry());

                break;
            case R.id.messages_txt_officeGrid:
                gridType = 2;
                if (txt_officeGrid.getText().toString() != null && !txt_officeGrid.getText().toString().isEmpty())
                    sendGridDialog(contact.getFirstName() + " " + contact.getLastName(), "office", txt_officeGrid.getText().toString(), ((GridApplication) getApplication()).getOfficeGridCountry());

                break;
            case R.id.messages_btn_send:
                // Empty text is ignored. The text goes out with data_type 0 and an empty grid type
                // and country. The box is cleared at once, without waiting for the reply, and is
                // not refilled if the send fails.
                if (edt_message.getText().length() != 0) {
                    sendMessageSimple(contact.getUserID(), edt_message.getText().toString(), "", "0", "");
                    edt_message.setText("");
                    gridType = 0;
                }

                break;
            case R.id.messages_img_attachFile:
                // askForPermission returns true only when the permission was already granted.
                // Otherwise the gallery opens later from onRequestPermissionsResult case 2.
                if (askForPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXST))
                    getPictureFromGallary();
                break;
        }

    }

    /**
     * With isPlaces true, shows a full-screen list of received places; with false, shows the
     * dialog's message text. When isPlaces is true, places must be non-null, and an empty list
     * gets an adapter over a fresh empty list. The two trailing adapter arguments are an empty
     * TreeSet and null.
     */
    private void showGridsDialog(final List<Places> places, boolean isPlaces) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_grids);
        LinearLayout layout_list = (LinearLayout) dialog.findViewById(R.id.dialogGrids_layout_list);
        TextView txt_message = (TextView) dialog.findViewById(R.id.dialogGrids_txt_message);
        ImageView img_close = (ImageView) dialog.findViewById(R.id.dialogGrids_img_close);
        ListView ls_GRIDCodes = (ListView) dialog.findViewById(R.id.dialogGrids_ls_GRIDCodes);
        if (isPlaces) {
            txt_message.setVisibility(View.GONE);
            layout_list.setVisibility(View.VISIBLE);
            if (places.size() != 0)
                ls_GRIDCodes.setAdapter(new ReceivedPlacesAdapter(context, places, new TreeSet<>(), null));
            else
                ls_GRIDCodes.setAdapter(new ReceivedPlacesAdapter(context, new ArrayList<Places>(), new TreeSet<>(), null));
        } else {
            layout_list.setVisibility(View.GONE);
            txt_message.setVisibility(View.VISIBLE);

        }
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void sendImageDialog(final String imgPath) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_send_image);

        Button btn_send = (Button) dialog.findViewById(R.id.dialogSendImage_btn_send);
        Button btn_cancel = (Button) dialog.findViewById(R.id.dialogSendImage_btn_cancel);
        ImageView img_selected = (ImageView) dialog.findViewById(R.id.dialogSendImage_img_selected);
        // Loads through the shared ImageLoader initialised in onCreate.
        imageLoader.displayImage("file://" + imgPath, img_selected);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendMessage(contact.getUserID(), edt_message.getText().toString(), "", "2", imgPath);
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * A non-empty list gets a new adapter that replaces the current one. An empty list keeps the
     * existing adapter, so messages already in it stay visible.
     */
    public void showChat(List<Message> messages) {
        if (messages.size() != 0) {
            messagesAdapter = new MessagesAdapter(this, messages, imageLoader);
            ls_messages.setAdapter(messagesAdapter);
        } else {
            ls_messages.setAdapter(messagesAdapter);
        }
    }

    /**
     * Posts a text or grid-code message as form fields. data_type is 0 for plain text and 1 for a
     * grid code, grid_code_type is "" or home, office or current, and the last argument becomes
     * country_code. The reply is parsed into a Message and appended, so the list shows the
     * server's copy rather than the typed text.
     */
    private void sendMessageSimple(String receiverId, String messageText, String grid_code_type, String data_type, String grid_codeCOuntry) {
        progressDialog = GirdDialog.show(context, "Please Wait", "Sending message...", false);
        final User user = UserPreference.getCurrentUser(context);
        Map<String, String> paramsUser = new HashMap<>();
        paramsUser.put("access_token", user.getAccess_token());
        paramsUser.put("sender_id", user.getUserId());
        paramsUser.put("receiver_id", receiverId);
        paramsUser.put("message", messageText);
        paramsUser.put("grid_code_type", grid_code_type);
        paramsUser.put("data_type", data_type);
        paramsUser.put("country_code", grid_codeCOuntry);

        apiService.addMessage(paramsUser).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // body() is null for a non-2xx reply, so reading its string throws a
                    // NullPointerException, which the catch below handles by only dismissing the
                    // dialog. string() reads the whole body and closes it.
                    String messageResponse = response.body().string();
                    if (messageResponse != null) {
                        AddContactActivity.isRefresh = contact.getConversationID() == null ? true : contact.getConversationID().equals("") ? true : false;
                        Log.v(TAG, "Message Response : " + messageResponse);
                        if (!isConversationIdCreated)
                            isConversationIdCreated = true;
                        Message message = SendMessageParser.parseData(MessagesActivity.this, messageResponse);
                        // Example: a send with type office gets getOfficeGridTitle() as its
                        // location title. Plain text, with type "", matches no case and keeps
                        // whatever title the parser set.
                        switch (grid_code_type) {
                            case "home":
                                message.setLocationTitle(((GridApplication) getApplicationContext()).getHomeGridTitle());
                                break;
                            case "office":
                                message.setLocationTitle(((GridApplication) getApplicationContext()).getOfficeGridTitle());
                                break;
                            case "current":
                                message.setLocationTitle(((GridApplication) getApplicationContext()).getCurrentGirdTitle());
                                break;
                        }
                        // Retrofit on Android delivers callbacks on the main thread, so the
                        // adapter can be changed directly here.
                        messagesAdapter.addMessage(message);
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                        Log.v(TAG, "Null Response");
                    }


                } catch (IOException | NullPointerException e) {
                    // A missing or unreadable body ends quietly: the dialog closes with no toast,
                    // unlike onFailure.
                    e.printStackTrace();
                    progressDialog.dismiss();
                }

            }

            // Called when the request could not complete, for example on a network error; the user
            // is asked to try again.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                Log.v(TAG, "Searching Location For GRID Response : failure ");
                progressDialog.dismiss();
                Toast.makeText(context, "Try again", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts an image message as multipart form data. The image part is built only when the
     * imagePath field is non-null, and it reads the file at the imgPath argument; otherwise a null
     * part is passed to addMessageWithImage.
     */
    private void sendMessage(String receiverId, String messageText, String grid_code_type, String data_type, String imgPath) {
        progressDialog = GirdDialog.show(context, "Please Wait", "Sending message...", false);
        final User user = UserPreference.getCurrentUser(context);

        HashMap<String, String> paramsUser = new HashMap<>();
        paramsUser.put("access_token", user.getAccess_token());
        paramsUser.put("sender_id", user.getUserId());
        paramsUser.put("receiver_id", receiverId);
        paramsUser.put("message", messageText);
        paramsUser.put("grid_code_type", grid_code_type);
        paramsUser.put("data_type", data_type);

        MultipartBody.Part photo = null;
        if (imagePath != null) {
            File f = new File(imgPath);

            // create RequestBody instance from file
            RequestBody requestFile =
                    RequestBody.create(
                            MediaType.parse("multipart/form-data"),
                            f
                    );
            // Form field named image, using the file's own name; the whole file is sent with the
            // generic multipart/form-data media type.
            photo = MultipartBody.Part.createFormData("image", f.getName(), requestFile);
        }


        // Unlike sendMessageSimple, success here neither sets isConversationIdCreated nor updates
        // isRefresh, no location title is set, and a failure shows no toast.
        apiService.addMessageWithImage(photo, paramsUser).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Same body handling as sendMessageSimple: a missing body throws and is caught
                    // below.
                    String messageResponse = response.body().string();
                    if (messageResponse != null) {
                        Log.v(TAG, "Message Response : " + messageResponse);
                        Message message = SendMessageParser.parseData(MessagesActivity.this, messageResponse);
                        messagesAdapter.addMessage(message);
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                        Log.v(TAG, "Null Response");
                    }


                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                Log.v(TAG, "Searching Location For GRID Response : failure ");
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Fetches one conversation by ID for the current user, with the timestamp always sent as 0,
     * and passes the parsed list to showChat.
     */
    private void getConversation(String conversationId) {
        progressDialog = GirdDialog.show(context, "Please Wait", "Getting conversation...", false);
        final User user = UserPreference.getCurrentUser(context);
        Map<String, String> paramsUser = new HashMap<>();
        paramsUser.put("id", user.getUserId());
        paramsUser.put("access_token", user.getAccess_token());
        paramsUser.put("conversation_id", conversationId);
        paramsUser.put("timestamp", "0");

        apiService.getConversation(paramsUser).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String conversationResponse = response.body().string();
                    Log.v(TAG, "Converstion Response : " + conversationResponse);
                    if (conversationResponse != null) {
                        List<Message> messages = MessagesParser.parseData(MessagesActivity.this, conversationResponse);
                        // A null list from the parser leaves the screen unchanged. An empty list
                        // reaches showChat, which then keeps the current adapter.
                        if (messages != null) {
                            showChat(messages);
                        }
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                        Log.v(TAG, "Null Response");
                    }


                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                Log.v(TAG, "Searching Location For GRID Response : failure ");
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Fetches the places received by the current user and shows them in showGridsDialog. A null
     * parse result opens the dialog in message mode instead.
     */
    private void getPlaces() {
        progressDialog = GirdDialog.show(context, "Please Wait", "Getting the places...", false);
        final User user = UserPreference.getCurrentUser(context);
        Map<String, String> params = new HashMap<>();
        params.put("id", user.getUserId());
        params.put("access_token", user.getAccess_token());

        apiService.getReceivedPlaces(params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String placesResponse = response.body().string();
                    if (placesResponse != null) {
                        Log.v(TAG, "Places Response : " + placesResponse);
                        List<Places> places = PlacesParser.parseData(MessagesActivity.this, placesResponse);
                        if (places != null)
                            showGridsDialog(places, true);
                        else
                            showGridsDialog(null, false);
                        progressDialog.dismiss();
                    }


                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                Log.v(TAG, "Searching Location For GRID Response : failure ");
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Both branches make the same request, so the rationale check changes nothing. The result is
     * true only when the permission is already held. In that case the location request starts
     * settingsrequest().
     */
    public boolean askForPermission(String permission, Integer requestCode) {
        boolean isPermitted = false;
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
            }
        } else {
            isPermitted = true;
            Log.v(TAG, permission + " is already granted.");
            // LOCATION is an Integer, so equals compares values; == on two boxed Integers would
            // compare objects.
            if (LOCATION.equals(requestCode))
                settingsrequest();
        }
        return isPermitted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This checks the live permission state of the first requested permission rather than
        // grantResults. Case 1 matches LOCATION and case 2 matches WRITE_EXST.
        // An interrupted request brings empty arrays and counts as denied.
        if (permissions.length > 0 && ContextCompat.checkSelfPermission(context, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    settingsrequest();
                    break;
                case 2:
                    getPictureFromGallary();
                    break;
            }
        } else {
            Toast.makeText(context, "Permission denied", Toast.LENGTH_SHORT).show();

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera and gallery results take the same path. RESULT_CANCELED and any other result code
        // do nothing.
        switch (requestCode) {
            case TAKE_IMAGE:
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        break;
                    case Activity.RESULT_OK:
                        saveTakenAndSelectedImage(data);
                        break;
                }
                break;
            case PICK_IMAGE:
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        break;
                    case Activity.RESULT_OK:
                        saveTakenAndSelectedImage(data);
                        break;
                }
                break;
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // All required changes were successfully made
                        startLocationUpdates();
                        isMap = true;
                        break;
                    // Declining calls settingsrequest again, so the settings dialog comes back as
                    // long as the user keeps declining.
                    case Activity.RESULT_CANCELED:
                        // The user was asked to change settings, but chose not to
                        settingsrequest();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * The chosen item comes back to onActivityResult under PICK_IMAGE.
     */
    private void getPictureFromGallary() {
        Intent intent = new Intent();
        // Show only images, no videos or anything else
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
    }


    /**
     * Scales the picked image, saves it through ProfileImages under the photo prefix plus a
     * timestamp, stores the returned path in imagePath, and opens the send dialog with it. If
     * scaling throws, a null bitmap is passed on to saveImage. A null Uri only shows a toast.
     */
    private void saveTakenAndSelectedImage(Intent result) {
        Uri resultUri = result.getData();
        if (resultUri != null) {
            Bitmap bitmap;
            try {
                bitmap = BitMapHelper.scaleImage(this, resultUri);
            } catch (IOException exception) {
                exception.printStackTrace();
                bitmap = null;
            }

            // The pattern gives day, month, four-digit year, then the hour on the 12-hour clock,
            // minutes and seconds, with no AM/PM marker. The file name is therefore photo followed
            // by 14 digits.
            SimpleDateFormat sdfDate = new SimpleDateFormat("ddMMyyyyhhmmss");
            Date date = new Date();
            String autoDate = sdfDate.format(date);
            imagePath = ProfileImages.getInstance(this).saveImage(bitmap, certificate + autoDate);
            sendImageDialog(imagePath);
            Log.v(TAG, "Image path = " + imagePath);
        } else {
            Toast.makeText(this, "Uri problem from device manufacturer.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Only the location API is added; connection happens in onStart.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    /**
     * Rebuilds mLocationRequest on every call, which startLocationUpdates then uses, and asks Play
     * services whether the device settings satisfy it. The result arrives asynchronously in the
     * callback below.
     */
    protected void settingsrequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FATEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                // SUCCESS starts updates and arms isMap, so the next fix runs the GRID search.
                // RESOLUTION_REQUIRED opens the system dialog, whose answer comes back under
                // REQUEST_CHECK_SETTINGS; a SendIntentException is ignored. Any other status code
                // does nothing.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        startLocationUpdates();
                        isMap = true;
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(MessagesActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        // The toast shows the raw status name and appears alongside the system
                        // dialog.
                        Toast.makeText(context, "RESOLUTION_REQUIRED", Toast.LENGTH_SHORT).show();
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Toast.makeText(context, "SETTINGS_CHANGE_UNAVAILABLE", Toast.LENGTH_SHORT).show();
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.

                        break;
                }
            }
        });

    }

    protected void startLocationUpdates() {
        // Returns without requesting anything when neither fine nor coarse location is granted, so
        // no fix and no GRID search follow.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Exceptions are printed and otherwise ignored, including the IllegalStateException the
        // fused API throws for a client that is not connected.
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from every onPause, even when updates were never started; failures are printed and
     * ignored.
     */
    protected void stopLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing happens on connect. Updates begin from onResume when the client is already
     * connected, or after the settings check.
     */
    @Override
    public void onConnected(Bundle arg0) {
    }


    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects straight away when the connection is suspended.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }


    @Override
    public void onLocationChanged(Location location) {
        // Assign the new location
        mCurrentLocation = location;
        Log.v(TAG, mCurrentLocation.toString());
        // Only the first fix after the settings check triggers the search. Clearing isMap first
        // keeps later fixes from starting more searches while one is running.
        if (isMap) {
            isMap = false;
            // Without the Maps package no request is made and isMap stays cleared, so another
            // settings check is needed to try again.
            if (isGoogleMapsInstalled())
                searchByGRIDCodes();
            else
                Toast.makeText(context, "Google map is not installed on the device..", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks the server for the coordinates of messageGridCode and opens map directions from
     * mCurrentLocation to the returned point. Unlike the other requests, no access token is sent.
     */
    private void searchByGRIDCodes() {
        progressDialog = GirdDialog.show(context, "Please Wait", "Searching Location for GRID Code...", false);
        Map<String, String> params = new HashMap<>();
        Log.v(TAG, "Search Grid params :  userID = " + messageUserId + " grid_code = " + messageGridCode + " country_code = " + countryCode);
        params.put("user_id", messageUserId);
        params.put("grid_code", messageGridCode);
        params.put("country_code", countryCode);
        apiService.searchByGRIDCode(params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A non-2xx response has no body and takes the null branch.
                    String grid = response.body() != null ? response.body().string() : null;
                    if (grid != null) {
                        SearchGrid searchGRID = SearchGRIDParser.parseData(MessagesActivity.this, grid);
                        if (searchGRID != null) {
                            progressDialog.dismiss();
                            double latitude = mCurrentLocation.getLatitude();
                            double longitude = mCurrentLocation.getLongitude();
                            // Example: a fix at 24.86, 67.0 and a result at 24.9, 67.1 give
                            // saddr=24.86,67.0&daddr=24.9,67.1. The destination uses the string
                            // form of the SearchGrid getters.
                            String currentLatLng = latitude + "," + longitude;
                            String destLatLng = searchGRID.getLatitude() + "," + searchGRID.getLongitude();
                            // ACTION_VIEW on this web URL lets the system pick the handling app;
                            // onLocationChanged checked for the Maps package before the search.
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + currentLatLng + "&daddr=" + destLatLng));
                            startActivity(intent);
                        } else {
                            progressDialog.dismiss();
                            // A parse failure shows the raw response text in the toast.
                            Toast.makeText(MessagesActivity.this, "PARSE_EXCEPTION:on :" + grid, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        progressDialog.dismiss();
                        Log.v(TAG, "Null Response");
                        Toast.makeText(MessagesActivity.this, "Unable to get response.", Toast.LENGTH_LONG).show();
                    }


                } catch (IOException e) {
                    // Only IOException is caught here, while the other callbacks also catch
                    // NullPointerException.
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(MessagesActivity.this, "IOException: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                Log.v(TAG, "Searching Location For GRID Response : failure ");
                progressDialog.dismiss();
                Toast.makeText(MessagesActivity.this, "Failed to send request: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Confirms before sending a grid code. Send posts the code as the message text with data_type
     * 1 and the given type and country, then closes the dialog; the close icon only dismisses.
     * userName is used only in the prompt.
     */
    private void sendGridDialog(String userName, final String gridType, final String gridCode, final String countryCODE) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_send_grids);

        TextView txtDetails = (TextView) dialog.findViewById(R.id.dialogSendGrids_txt_details);
        Button btnSend = (Button) dialog.findViewById(R.id.dialogSendGrids_btn_send);
        ImageView img_close = (ImageView) dialog.findViewById(R.id.dialogSendGrids_img_close);
        txtDetails.setText("Sending Grid code to " + userName + "....confirm?");
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessageSimple(contact.getUserID(), gridCode, gridType, "1", countryCODE);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Checks for the Maps package by name; getApplicationInfo throws NameNotFoundException when
     * the package is absent.
     */
    public boolean isGoogleMapsInstalled() {
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
