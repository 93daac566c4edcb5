/*
 * Binds a list of sent places to ListView rows. Positions in the section-header set show a
 * formatted date, and every other position shows one place with its grid code, title, recipient
 * name and type icon. Both row kinds come from one layout, and getView switches between them by
 * visibility. Place rows wire buttons for SMS sharing, for opening a ChatListFragment, for
 * navigation through HomeActivity's location permission request and, when a MyPlacesFragment was
 * passed in, for QR generation. The chat and navigation buttons cast the context to HomeActivity.
 */
package com.telreria.grid.adapters;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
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
import com.telreria.grid.utils.Utilities;
import com.telreria.grid.utils.Utility;

import java.util.List;
import java.util.TreeSet;

public class SentPlacesAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private Context context;
    private List<Places> list;
    /**
     * Positions holding date separators; their entries stay in list so getDtDate can be read for
     * the header.
     */
    private TreeSet<Integer> mSectionHeader;
    /**
     * May be null; a null fragment hides the QR button and makes its click do nothing.
     */
    private MyPlacesFragment fragment;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    /**
     * Request code handed to askForPermission by the navigation button.
     */
    static final Integer LOCATION = 0x1;

    public SentPlacesAdapter(Context context, List<Places> list, TreeSet<Integer> sectionHeader, MyPlacesFragment fragment) {
        this.context = context;
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
        this.mSectionHeader = sectionHeader;
        this.fragment = fragment;
    }

    @Override
    public int getItemViewType(int position) {
        // With headers {0, 4}, positions 0 and 4 render as dates and positions 1 to 3 as sent
        // places.
        return mSectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep separator rows and place rows in separate recycle pools.
        return 2;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int rowType = getItemViewType(position);
        // Child views are found once per inflated row and cached in the tag for reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_sent_places, null);
            holder.txt_GRID = convertView.findViewById(R.id.listSentPlace_txt_GRIDCode);
            holder.txt_from = convertView.findViewById(R.id.listSentPlace_txt_from);
            holder.txt_title = convertView.findViewById(R.id.listSentPlace_txt_title);
            holder.img_icon = convertView.findViewById(R.id.listSentPlace_img_icon);
            holder.img_action = convertView.findViewById(R.id.listSentPlace_img_action);
            holder.img_navigate = convertView.findViewById(R.id.listFavPlace_img_nav);
            holder.img_msg = convertView.findViewById(R.id.listSentPlace_img_msg);
            holder.img_qr = convertView.findViewById(R.id.img_qr);
            holder.txt_date = convertView.findViewById(R.id.txt_date_snippt_sent);
            holder.viewPlaceItem = convertView.findViewById(R.id.viewSentPlaceItem);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A failure while binding is printed, and the partly bound view is still returned.
        try {

            switch (rowType) {
                case TYPE_ITEM:
                    // Each case sets visibility both ways, because a recycled view may have shown
                    // the other row kind.
                    holder.txt_date.setVisibility(View.GONE);
                    holder.viewPlaceItem.setVisibility(View.VISIBLE);
                    holder.txt_GRID.setText(list.get(position).getGridCode());
                    // Listeners are replaced on each bind so they use this call's position rather
                    // than the one the recycled view held.
                    holder.img_msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utilities.sendGridInSms(list.get(position).getGridCode(),
                                    list.get(position).getPlaceTitle(), context, list.get(position).getCountryCode());
                        }
                    });

                    // A null or empty title hides the title view instead of leaving a blank line.
                    if (list.get(position).getPlaceTitle() != null &&
                            !list.get(position).getPlaceTitle().equals("")) {
                        holder.txt_title.setText((list.get(position).getPlaceTitle()));
                        holder.txt_title.setVisibility(View.VISIBLE);
                    } else {
                        holder.txt_title.setVisibility(View.GONE);
                    }
                    holder.txt_from.setText("Last sent to " + list.get(position).
                            getFirstName() + " " + list.get(position).getLastName());

                    // A null type, like any type other than home or office, gets the location icon.
                    if ("home".equalsIgnoreCase(list.get(position).getType())) {
                        holder.img_icon.setImageResource(R.drawable.ic_home_grid);
                    } else if ("office".equalsIgnoreCase(list.get(position).getType())) {
                        holder.img_icon.setImageResource(R.drawable.ic_office_grid);
                    } else {
                        holder.img_icon.setImageResource(R.drawable.ic_location_grid);
                    }

                    holder.img_action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // gridType is home or office when the type matches ignoring case, and
                            // current for any other or null type; buttonPressed(2) follows
                            // setFragment on the activity.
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
                    holder.img_qr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (fragment != null) {
                                fragment.generateQRImage(list.get(position));
                            }
                        }
                    });
                    holder.img_navigate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The grid code, id and country code are put on the activity before
                            // the location permission is requested.
                            HomeActivity activity = (HomeActivity) context;
                            activity.placeGridCode = list.get(position).getGridCode();
                            activity.placeUserId = list.get(position).getId();
                            activity.placeCountryCode = list.get(position).getCountryCode();
                            activity.askForPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION);
                        }
                    });

                    // The QR button shows only when a fragment was given, which matches the null
                    // check in its listener.
                    holder.img_qr.setVisibility(fragment != null ? View.VISIBLE : View.GONE);
                    break;

                case TYPE_SEPARATOR:
                    holder.txt_date.setVisibility(View.VISIBLE);
                    holder.viewPlaceItem.setVisibility(View.GONE);
                    // Separator rows display only the date formatted by Utility.formatDate.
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
        ImageView img_icon, img_action, img_navigate, img_msg, img_qr;
        LinearLayout viewPlaceItem;
    }
}
