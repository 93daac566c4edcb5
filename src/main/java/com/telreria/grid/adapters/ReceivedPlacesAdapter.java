/*
 * Binds a list of received places to ListView rows. Positions in the section-header set show a
 * formatted date, and every other position shows one place with its grid code, title, sender name,
 * type icon and favourite star. Both row kinds come from one inflated layout; getView picks the
 * kind through getItemViewType and hides the part that does not apply. Each place row wires four
 * buttons: navigation stores the place on the hosting HomeActivity and asks for fine location
 * permission, chat opens a ChatListFragment, the star toggles the favourite flag locally and on
 * the server, and the message button hands the code to an SMS helper. The navigation and chat
 * buttons cast the context to HomeActivity, so it must be one.
 */
package com.telreria.grid.adapters;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telreria.grid.R;
import com.telreria.grid.activity.HomeActivity;
import com.telreria.grid.fragments.ChatListFragment;
import com.telreria.grid.fragments.MyPlacesFragment;
import com.telreria.grid.model.Places;
import com.telreria.grid.sharePrefrences.UserPreference;
import com.telreria.grid.utils.Utilities;
import com.telreria.grid.utils.Utility;
import com.telreria.grid.webServices.rest.ApiClient;
import com.telreria.grid.webServices.rest.ApiInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReceivedPlacesAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private Context context;
    private List<Places> list;
    /**
     * Positions in the list that are date separators rather than places; the separator entries
     * still sit in list, so their getDtDate supplies the header text.
     */
    private TreeSet<Integer> mSectionHeader;
    private MyPlacesFragment fragment;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    /**
     * Passed as the request code to HomeActivity.askForPermission when the navigation button asks
     * for fine location.
     */
    static final Integer LOCATION = 0x1;

    public ReceivedPlacesAdapter(Context context, List<Places> list, TreeSet<Integer> sectionHeader, MyPlacesFragment fragment) {
        this.context = context;
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
        this.mSectionHeader = sectionHeader;
        this.fragment = fragment;
    }

    @Override
    public int getItemViewType(int position) {
        // A position in mSectionHeader is a separator; with mSectionHeader {0, 3}, positions 0 and
        // 3 render as dates and positions 1, 2 and 4 as places.
        return mSectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep separate recycle pools for separator rows and place rows.
        return 2;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final int rowType = getItemViewType(position);

        // A new row looks up its child views once and keeps them in a ViewHolder set as the tag; a
        // recycled row reuses that holder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_received_places, null);
            holder = new ViewHolder();

            holder.txt_GRID = convertView.findViewById(R.id.listReceivedPlace_txt_GRIDCode);
            holder.txt_from = convertView.findViewById(R.id.listReceivedPlace_txt_from);
            holder.txt_title = convertView.findViewById(R.id.listReceivedPlace_txt_title);
            holder.img_icon = convertView.findViewById(R.id.listReceivedPlace_img_icon);
            holder.img_action = convertView.findViewById(R.id.listReceivedPlace_img_action);
            holder.img_navigate = convertView.findViewById(R.id.listReceivedPlace_img_nav);
            holder.img_msg = convertView.findViewById(R.id.listReceivedPlace_img_msg);
            holder.img_qr = convertView.findViewById(R.id.img_qr);
            holder.txt_date = convertView.findViewById(R.id.txt_date_snippt_received);
            holder.viewPlaceItem = convertView.findViewById(R.id.viewReceivedPlaceItem);
            holder.imgFav = convertView.findViewById(R.id.btnFavPlace);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any exception while binding is printed and the row is returned as it stands, so a bad
        // entry leaves partly filled views instead of stopping the list.
        try {
            switch (rowType) {
                case TYPE_ITEM:
                    // Both row kinds share one layout, so each case sets both visibilities,
                    // because a recycled view may last have shown the other kind.
                    holder.txt_date.setVisibility(View.GONE);
                    holder.viewPlaceItem.setVisibility(View.VISIBLE);
                    holder.txt_GRID.setText(list.get(position).getGridCode());
                    if (list.get(position).getPlaceTitle() != null &&
                            !list.get(position).getPlaceTitle().equals("")) {
                        holder.txt_title.setText((list.get(position).getPlaceTitle()));
                        holder.txt_title.setVisibility(View.VISIBLE);
                    } else {
                        holder.txt_title.setVisibility(View.GONE);
                    }
                    holder.txt_from.setText("Received from " + list.get(position).
                            getFirstName() + " " + list.get(position).getLastName());

                    // When the flag is null the star keeps whatever image the recycled view last
                    // had; "1" shows the filled star, and any other value shows the blank one.
                    if (list.get(position).getIsFavourite() != null)
                        holder.imgFav.setImageResource(
                                list.get(position).getIsFavourite().equals("1") ?
                                        R.drawable.star_seleted : R.drawable.star_blank);
                    // A null type, like any type other than home or office, gets the location icon.
                    if ("home".equalsIgnoreCase(list.get(position).getType())) {
                        holder.img_icon.setImageResource(R.drawable.ic_home_grid);
                    } else if ("office".equalsIgnoreCase(list.get(position).getType())) {
                        holder.img_icon.setImageResource(R.drawable.ic_office_grid);
                    } else {
                        holder.img_icon.setImageResource(R.drawable.ic_location_grid);
                    }

                    // Listeners are set again on every bind, so a recycled row's buttons act on
                    // the position captured in this call, not the one the row showed before.
                    holder.img_navigate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HomeActivity activity = (HomeActivity) context;
                            // The grid code, id and country code are put on the activity fields
                            // before the permission request is made, so they are already set when
                            // askForPermission runs.
                            activity.placeGridCode = list.get(position).getGridCode();
                            activity.placeUserId = list.get(position).getId();
                            activity.placeCountryCode = list.get(position).getCountryCode();
                            activity.askForPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION);
                        }
                    });
                    holder.img_action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The chat screen gets the grid code, a grid type of home, office or
                            // current (for any other or null type) and the country code as
                            // arguments, and buttonPressed(2) is called on the activity after
                            // setFragment.
                            Fragment fragment = new ChatListFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("gridCode", list.get(position).getGridCode());
                            if ("home".equalsIgnoreCase(list.get(position).getType())) {
                                bundle.putString("gridType", "home");
                            } else if ("office".equalsIgnoreCase(list.get(position).getType())) {
                                bundle.putString("gridType", "office");
                            } else {
                                bundle.putString("gridType", "current");
                            }
                            bundle.putString("country_code", list.get(position).getCountryCode());
                            fragment.setArguments(bundle);
                            HomeActivity activity = (HomeActivity) context;
                            activity.setFragment(fragment);
                            activity.buttonPressed(2);
                        }
                    });
                    holder.imgFav.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The dialog cannot be cancelled and stays until onResponse or
                            // onFailure dismisses it.
                            final ProgressDialog pd = ProgressDialog.show(context,
                                    "Saving", "Please wait", true, false);
                            // A null flag or "0" becomes "1". Any other value, including "1", becomes
                            // "0".
                            String fav = null;
                            if (list.get(position).getIsFavourite() == null || list.get(position).getIsFavourite().equals("0"))
                                fav = "1";
                            else fav = "0";

                            // Apply the toggled flag to every entry sharing this grid code
                            for (Places p : list) {
                                // Entries with a null grid code are skipped; every other entry
                                // with the same code as this row gets the new flag, so repeated
                                // copies of a place in the list show the same star.
                                if (p.getGridCode() != null &&
                                        p.getGridCode().equals
                                                (list.get(position).getGridCode())) {
                                    p.setIsFavourite(fav);
                                }
                            }

                            // The parameters are read after the loop, so is_favourite carries the
                            // toggled value whenever this row's grid code is non-null, and
                            // grid_code_type is the raw type, which may be null.
                            Map<String, String> params = new HashMap<>();
                            params.put("user_id", UserPreference.
                                    getCurrentUser(context).getUserId());
                            params.put("grid_code", list.get(position).getGridCode());
                            params.put("grid_code_type", list.get(position).getType());
                            params.put("is_favourite", list.get(position).getIsFavourite());

                            ApiInterface apiService = ApiClient.getClient().
                                    create(ApiInterface.class);

                            Call<ResponseBody> call = apiService.setPlaceFavourite(params);
                            call.enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                    // The dialog closes before the body is read, so it goes away
                                    // even if reading or parsing throws.
                                    pd.dismiss();

                                    try {
                                        // Parsing the body as a JSONObject acts as a check:
                                        // notifyDataSetChanged runs only when it succeeds, and a
                                        // null body or non-JSON text goes to the catch without a
                                        // redraw.
                                        String jsonData = response.body().string();
                                        new JSONObject(jsonData);
                                        Log.d("Tomas", jsonData);
                                        notifyDataSetChanged();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    // On failure only the dialog is closed; the flags already
                                    // changed in the list stay as they are.
                                    pd.dismiss();
                                }
                            });
                        }
                    });
                    holder.img_msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utilities.sendGridInSms(list.get(position).getGridCode(),
                                    list.get(position).getPlaceTitle(), context, list.get(position).getCountryCode());
                        }
                    });
                    // Received rows never show the QR button.
                    holder.img_qr.setVisibility(View.GONE);
                    break;

                case TYPE_SEPARATOR:
                    holder.txt_date.setVisibility(View.VISIBLE);
                    holder.viewPlaceItem.setVisibility(View.GONE);
                    // Utility.formatDate turns the entry's date into the header text.
                    holder.txt_date.setText(Utility.formatDate(list.get(position).getDtDate()));
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


        return convertView;
    }

    private class ViewHolder {
        TextView txt_GRID, txt_from, txt_title, txt_date;
        ImageView img_icon, img_action, img_navigate, img_msg, img_qr, imgFav;
        LinearLayout viewPlaceItem;
    }
}
