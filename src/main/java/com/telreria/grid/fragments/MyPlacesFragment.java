/*
 * Shows the current user's places in three switchable lists (sent, received and the rest) and
 * saves a QR image for a place. Each onStart runs a chain: getPlaces fetches all places, its
 * success handler calls getFavoritPlaces, which appends favourites and calls assemblePlaces, which
 * groups the places under date headers and passes them to showPlaces. The field globalPlaces
 * carries data between these steps and is cleared after assembly, while one progress dialog field
 * serves every step. generateQRImage downloads a QR picture on an OkHttp thread, stamps it and
 * writes it to public storage, posting toasts back to the UI thread.
 */
package com.telreria.grid.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telreria.grid.R;
import com.telreria.grid.activity.HomeActivity;
import com.telreria.grid.adapters.FavoritPlacesAdapter;
import com.telreria.grid.adapters.ReceivedPlacesAdapter;
import com.telreria.grid.adapters.SentPlacesAdapter;
import com.telreria.grid.model.Places;
import com.telreria.grid.model.User;
import com.telreria.grid.sharePrefrences.UserPreference;
import com.telreria.grid.utils.BitMapHelper;
import com.telreria.grid.utils.GirdDialog;
import com.telreria.grid.webServices.parsers.PlacesParser;
import com.telreria.grid.webServices.rest.ApiClient;
import com.telreria.grid.webServices.rest.ApiInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for all three tab buttons, which onClick tells apart by view id.
 */
public class MyPlacesFragment extends Fragment implements View.OnClickListener {

    private Button btn_sentPlaces, btn_receivedPlaces;
    private ListView ls_sentPlaces, ls_receivedPlaces, ls_favourite;
    private Button btnFavourite;
    /**
     * Each show overwrites this reference, so a dismiss reaches only the most recently shown
     * dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Built when the fragment is constructed. The requests read this field when getPlaces runs, so
     * a replacement from SetApiInterface must be set before onStart to take effect.
     */
    ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
    private String TAG = "Akeel";
    /**
     * Created in onCreateView, then cleared and refilled in place by assemblePlaces rather than
     * reassigned.
     */
    List<Places> sentPlacesList;
    List<Places> receivedPlacesList;
    List<Places> favouritePlacesList;
    /**
     * Holds the parsed result of getPlaces until getFavoritPlaces appends to it. assemblePlaces
     * reads it and resets it to null.
     */
    List<Places> globalPlaces;

    /**
     * Swaps the client used by getPlaces and getFavoritPlaces. Only requests started after this
     * call are affected.
     */
    public void SetApiInterface(ApiInterface apiService) {
        this.apiService = apiService;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_places, null);
        // The lists must exist before onStart calls getPlaces, because assemblePlaces clears and
        // fills them instead of creating them.
        sentPlacesList = new ArrayList<>();
        receivedPlacesList = new ArrayList<>();
        favouritePlacesList = new ArrayList<>();
        // Views are looked up before listeners are registered, since RegisterListenerOnViews calls
        // methods on the button fields.
        xmlViews(view);
        RegisterListenerOnViews();
        return view;
    }


    @Override
    public void onStart() {
        super.onStart(); // Always call the superclass method first

        // Runs on every start, so returning to this screen reloads all places and shows the
        // progress dialog again.
        getPlaces();

        ls_sentPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        ls_receivedPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) getActivity()).setActionBarTitle("My Places");
    }

    /**
     * Home finishes the whole host activity rather than only this fragment. Every item, handled or
     * not, is reported as consumed because the method returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                getActivity().finish();
        }
        return true;
    }

    /**
     * Binds the three tab buttons and their three lists by id from fragment_my_places.
     */
    private void xmlViews(View view) {
        btn_sentPlaces = (Button) view.findViewById(R.id.FragmentMyPlaces_btn_sentPlaces);
        btn_receivedPlaces = (Button) view.findViewById(R.id.FragmentMyPlaces_btn_receivedPlaces);
        btnFavourite = (Button) view.findViewById(R.id.FragmentMyPlaces_btn_myPlaces);
        ls_sentPlaces = (ListView) view.findViewById(R.id.FragmentMyPlaces_list_sentPlaces);
        ls_receivedPlaces = (ListView) view.findViewById(R.id.FragmentMyPlaces_list_receivedPlaces);
        ls_favourite = (ListView) view.findViewById(R.id.FragmentMyPlaces_list_favouritePlaces);
    }

    private void RegisterListenerOnViews() {
        btn_sentPlaces.setOnClickListener(this);
        btn_receivedPlaces.setOnClickListener(this);
        btnFavourite.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Acts as a tab switch: the pressed button gets the selected background and the other two
        // the unselected one, and only its list stays visible. GONE removes the hidden lists from
        // layout, so the visible one takes their space.
        switch (v.getId()) {

            // The button held in btnFavourite carries the myPlaces id and opens the favourite
            // list.
            case R.id.FragmentMyPlaces_btn_myPlaces:
                btn_sentPlaces.setBackgroundResource(R.drawable.btn_places_unselected);
                btn_receivedPlaces.setBackgroundResource(R.drawable.btn_places_unselected);
                btnFavourite.setBackgroundResource(R.drawable.btn_places_selected);
                ls_sentPlaces.setVisibility(View.GONE);
                ls_receivedPlaces.setVisibility(View.GONE);
                ls_favourite.setVisibility(View.VISIBLE);
                break;

            case R.id.FragmentMyPlaces_btn_receivedPlaces:
                btn_sentPlaces.setBackgroundResource(R.drawable.btn_places_unselected);
                btn_receivedPlaces.setBackgroundResource(R.drawable.btn_places_selected);
                btnFavourite.setBackgroundResource(R.drawable.btn_places_unselected);
                ls_sentPlaces.setVisibility(View.GONE);
                ls_favourite.setVisibility(View.GONE);
                ls_receivedPlaces.setVisibility(View.VISIBLE);
                break;

            case R.id.FragmentMyPlaces_btn_sentPlaces:
                btn_receivedPlaces.setBackgroundResource(R.drawable.btn_places_unselected);
                btn_sentPlaces.setBackgroundResource(R.drawable.btn_places_selected);
                btnFavourite.setBackgroundResource(R.drawable.btn_places_unselected);
                ls_receivedPlaces.setVisibility(View.GONE);
                ls_favourite.setVisibility(View.GONE);
                ls_sentPlaces.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Attaches a new adapter to each list on every call, giving it the rows and the set of row
     * indexes that are date headers. When a list is empty, a fresh empty list is passed instead of
     * the field.
     */
    public void showPlaces(TreeSet<Integer> sent, TreeSet<Integer> received, TreeSet<Integer> favourite) {


        if (sentPlacesList.size() != 0) {
            SentPlacesAdapter adapter = new SentPlacesAdapter(getActivity(), sentPlacesList, sent, MyPlacesFragment.this);
            ls_sentPlaces.setAdapter(adapter);
        } else {
            SentPlacesAdapter adapter = new SentPlacesAdapter(getActivity(), new ArrayList<Places>(), sent, MyPlacesFragment.this);
            ls_sentPlaces.setAdapter(adapter);
        }

        if (receivedPlacesList.size() != 0) {
            ReceivedPlacesAdapter adapter = new ReceivedPlacesAdapter(getActivity(), receivedPlacesList, received, MyPlacesFragment.this);
            ls_receivedPlaces.setAdapter(adapter);
        } else {
            ReceivedPlacesAdapter adapter = new ReceivedPlacesAdapter(getActivity(), new ArrayList<Places>(), received, MyPlacesFragment.this);
            ls_receivedPlaces.setAdapter(adapter);
        }

        if (favouritePlacesList.size() != 0) {
            FavoritPlacesAdapter adapter = new FavoritPlacesAdapter(getActivity(), favouritePlacesList, favourite, MyPlacesFragment.this);
            ls_favourite.setAdapter(adapter);
        } else {
            SentPlacesAdapter adapter = new SentPlacesAdapter(getActivity(), new ArrayList<Places>(), favourite, MyPlacesFragment.this);
            ls_favourite.setAdapter(adapter);
        }
    }

    private void getPlaces() {
        // Blocks the screen while the request runs. This dialog is dismissed in the response
        // handler before getFavoritPlaces shows its own.
        progressDialog = GirdDialog.show(getActivity(), "Please Wait", "Fetching places...", false, false);
        User currUser = UserPreference.getCurrentUser(getActivity());

        // The places request sends the user id and access token as its key-value map.
        Map<String, String> map = new HashMap<>();
        map.put("id", currUser.getUserId());
        map.put("access_token", currUser.getAccess_token());


        Call<ResponseBody> myCall = apiService.getAllPlaces(map);
        // enqueue runs the request off the main thread, and Retrofit on Android delivers the
        // callback on the main thread, which the dialog and list updates rely on.
        myCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                try {
                    // A failed HTTP status gives a null body, so body().string() throws a
                    // NullPointerException that the catch below absorbs. The chain then stops and
                    // the lists keep their previous content.
                    String responseBody = response.body().string();
                    if (responseBody != null) {
                        Log.v(TAG, "Places Response : " + responseBody);
                        globalPlaces = PlacesParser.parseData(getActivity(), responseBody);
                        // The favourites request starts only after this response is parsed, so
                        // globalPlaces is set before favourites are appended to it.
                        getFavoritPlaces();
                    }
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On network failure the chain ends here: no favourites are fetched and
                // assemblePlaces is not called.
                t.printStackTrace();
                Log.v(TAG, "Searching Location For GRID Response : failure ");

                progressDialog.dismiss();
            }
        });

    }

    private void getFavoritPlaces() {
        progressDialog = GirdDialog.show(getActivity(), "Please Wait", "Fetching places...", false, false);
        User currUser = UserPreference.getCurrentUser(getActivity());

        Map<String, String> params = new HashMap<>();
        // Unlike getPlaces, this request sends only the user id, under the key user_id.
        params.put("user_id", currUser.getUserId());

        Call<ResponseBody> myCall = apiService.getFavPlaces(params);
        myCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                try {
                    // A non-2xx response has no body, and the places already fetched show alone.
                    String responseBody = response.body() != null ? response.body().string() : null;
                    if (responseBody != null) {
                        Log.v(TAG, "Places Response : " + responseBody);
                        List<Places> allPlaces = PlacesParser.parseData(getActivity(), responseBody);

                        // When both lists exist, favourites are appended after the general places.
                        // Otherwise globalPlaces is replaced by the favourites result.
                        if (globalPlaces != null && allPlaces != null) {
                            globalPlaces.addAll(allPlaces);
                        } else {
                            globalPlaces = allPlaces;
                        }

                        assemblePlaces();
                    } else assemblePlaces();
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A favourites failure ends the chain without assembly, so places from getPlaces
                // are not shown. They stay in globalPlaces until the next getPlaces response
                // overwrites them.
                t.printStackTrace();
                Log.v(TAG, "Searching Location For GRID Response : failure ");

                progressDialog.dismiss();
            }
        });

    }

    /**
     * Splits globalPlaces by status and builds each sent and received list as day groups, newest
     * day first, each preceded by a header row. Example: sent places P1 and P2 on a later day and
     * P3 on an earlier one give [header, P1, P2, header, P3], with header indexes {0, 3}.
     */
    private void assemblePlaces() {
        List<Places> assembledSentPlaces = new ArrayList<>();
        List<Places> assembledReceivedPlaces = new ArrayList<>();
        List<Places> assembledFavouritePlaces = new ArrayList<>();

        // These sets hold the indexes of header rows. The favourite set is never filled, so the
        // favourite list is shown without headers.
        final TreeSet<Integer> TreeSet_sentDates = new TreeSet<>();
        final TreeSet<Integer> TreeSet_receivedDates = new TreeSet<>();
        final TreeSet<Integer> TreeSet_favouriteDates = new TreeSet<>();

        Comparator<String> sentComparator = new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                // Groups and orders dates by their first 10 characters, the day, newest first,
                // because s2 is compared to s1. Two times of one day land under one key, and the
                // map keeps the first string inserted as the key. A null date, or one shorter than
                // 10 characters, throws during put or containsKey.
                return s2.substring(0, 10).compareTo(s1.substring(0, 10));
            }
        };

        // Same day-level, newest-first ordering as the sent comparator, with the same limits on
        // null or short dates.
        Comparator<String> receivedComparator = new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s2.substring(0, 10).compareTo(s1.substring(0, 10));
            }
        };

        TreeMap<String, List<Places>> map_sentDate = new TreeMap<>(sentComparator);
        TreeMap<String, List<Places>> map_receivedDate = new TreeMap<>(receivedComparator);

        if (globalPlaces != null) {

            for (Places place : globalPlaces) {
                // Status is compared ignoring case. A place whose status is null or is neither
                // sender nor receiver goes to the favourite list.
                if (place.getStatus() != null && place.getStatus().equalsIgnoreCase("sender")) {
                    // containsKey uses the comparator, so a second place of the same day finds
                    // that day's existing key and joins its list.
                    if (!map_sentDate.containsKey(place.getDtDate())) {
                        map_sentDate.put(place.getDtDate(), new ArrayList<Places>());
                    }
                    map_sentDate.get(place.getDtDate()).add(place);
                } else if (place.getStatus() != null && place.getStatus().equalsIgnoreCase("receiver")) {
                    if (!map_receivedDate.containsKey(place.getDtDate())) {
                        map_receivedDate.put(place.getDtDate(), new ArrayList<Places>());
                    }
                    map_receivedDate.get(place.getDtDate()).add(place);
                } else {
                    assembledFavouritePlaces.add(place);
                }
            }

            for (String sentDate : map_sentDate.keySet()) {
                // A header is a bare Places holding only the day key's date string. Its position
                // is recorded in the index set that is passed to the adapter.
                Places headerSentPlace = new Places();
                headerSentPlace.setDtDate(sentDate);
                assembledSentPlaces.add(headerSentPlace);
                // size() - 1 is the index the header was just given, taken before the group's
                // places are added after it.
                TreeSet_sentDates.add(assembledSentPlaces.size() - 1);
                assembledSentPlaces.addAll(map_sentDate.get(sentDate));
            }

            for (String receivedDate : map_receivedDate.keySet()) {
                Places headerReceivedPlace = new Places();
                headerReceivedPlace.setDtDate(receivedDate);
                assembledReceivedPlaces.add(headerReceivedPlace);
                TreeSet_receivedDates.add(assembledReceivedPlaces.size() - 1);
                assembledReceivedPlaces.addAll(map_receivedDate.get(receivedDate));
            }

            sentPlacesList.clear();
            receivedPlacesList.clear();
            sentPlacesList.addAll(assembledSentPlaces);
            receivedPlacesList.addAll(assembledReceivedPlaces);
            favouritePlacesList.clear();
            favouritePlacesList.addAll(assembledFavouritePlaces);

            showPlaces(TreeSet_sentDates, TreeSet_receivedDates, TreeSet_favouriteDates);

        } else Log.v(TAG, "Null Response");

        // Reset after every assembly, including when the result was null, so no old places remain
        // for the next run.
        globalPlaces = null;
    }

    /**
     * Takes a place from the lists and passes its country code and grid code on to QR generation.
     */
    public void generateQRImage(Places place) {
        generateAndSaveQr(place.getCountryCode(),place.getGridCode());
    }

    private void generateAndSaveQr(String countryCode, String word) {
        // From Android 6.0 the storage permission is granted at run time. Without it, the method
        // asks for the permission under request code 2 and returns without generating anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return;
        }
        OkHttpClient client = new OkHttpClient();
        // %26 is the percent-encoded ampersand, so grid_codes stays inside the data value that the
        // QR service encodes instead of becoming a separate parameter of the QR request.
        String encodedUrl = "http://findgridcode.com?country_code=" + countryCode + "%26grid_codes=" + word;
        // Requests a 300 by 300 pixel image from the QR service at ApiClient.QR_URL.
        Request request = new Request.Builder()
                .url(ApiClient.QR_URL + "?size=300x300&data=" + encodedUrl)
                .build();

        // Closes a dialog still left from the places chain, so the new one does not stack on top
        // of it.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog = ProgressDialog.show(getContext(), "Generating QR-Cdoe", "Please wait...");
        // Kept for the callback, which may come after the user has left this screen.
        final Activity activity = getActivity();

        // OkHttp calls back on a background thread, so the work below runs off the UI thread. The
        // toasts in saveBitmapToLocal are therefore posted back with runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {

                progressDialog.dismiss();
                e.printStackTrace();
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {

                progressDialog.dismiss();

                // The bitmap is decoded before close, because closing the response ends its byte
                // stream.
                InputStream inputStream = response.body().byteStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                response.close();
                // The stamped image, not the raw download, is what gets saved. word is the grid
                // code passed in.
                Bitmap newBitmap = BitMapHelper.getStampedQrCode(activity, bitmap, word);
                saveBitmapToLocal(newBitmap, activity);
                Log.d(TAG, "DONE");
            }
        });
    }

    private void saveBitmapToLocal(Bitmap bitmap, final Activity activity) {
        // Images go into a GridCodes folder under the public DCIM directory. mkdirs does nothing
        // if the folder exists and its result is not checked, so a folder that cannot be made
        // surfaces as an IOException from createNewFile below.
        String filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "GridCodes";
        // The millisecond timestamp makes each file name distinct for saves at different instants.
        String fileName = "GRID_CODE_" + java.util.Calendar.getInstance().getTimeInMillis() + ".jpg";
        File dir = new File(filepath);
        dir.mkdirs();
        File file = new File(filepath + File.separator + fileName);

        try {
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // JPEG at quality 95 of 100. The stream is flushed and closed before the file goes to
            // MediaStore, so the full image is on disk first.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            // insertImage adds a gallery copy through the content resolver, and scanMedia then
            // asks the media scanner to index the written file itself.
            MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
            scanMedia(file.getAbsolutePath(), activity);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "QRCode saved to gallery", Toast.LENGTH_LONG).show();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException from creating, writing or inserting the file ends in an error toast
            // on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Error while saving gridcode", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Broadcasts a media-scanner request with a file Uri so that the saved JPEG appears in gallery
     * apps.
     */
    private void scanMedia(String path, Activity activity) {
        Uri uri = Uri.fromFile(new File(path));
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        activity.sendBroadcast(scanFileIntent);
    }

}
