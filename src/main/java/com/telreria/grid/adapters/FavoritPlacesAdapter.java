/*
 * Binds a list of Places into list_fav_places rows, each showing the grid code, an optional title
 * and an icon chosen by place type, and wires four tap targets per row. The message icon hands the
 * code, title and country code to Utilities.sendGridInSms. The action icon opens a
 * ChatListFragment in the hosting HomeActivity, with the code, a type and the country code in its
 * arguments. The QR icon asks the owning MyPlacesFragment to build a QR image. The navigate icon
 * stores the place on HomeActivity fields and then requests fine location permission. Both the
 * action and navigate taps cast the context to HomeActivity, and the QR icon is hidden whenever no
 * fragment was supplied.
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

import com.telreria.grid.R;
import com.telreria.grid.activity.HomeActivity;
import com.telreria.grid.fragments.ChatListFragment;
import com.telreria.grid.fragments.MyPlacesFragment;
import com.telreria.grid.model.Places;
import com.telreria.grid.utils.Utilities;

import java.util.List;
import java.util.TreeSet;

public class FavoritPlacesAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private Context context;
    private List<Places> list;
    private TreeSet<Integer> mSectionHeader;
    private MyPlacesFragment fragment;
    /**
     * Passed as the request code to HomeActivity.askForPermission when the navigate icon is
     * tapped.
     */
    static final Integer LOCATION = 1;

    public FavoritPlacesAdapter(Context context, List<Places> list,
                                TreeSet<Integer> mSectionHeader,MyPlacesFragment fragment) {
        this.context = context;
        this.list = list;
        mInflater = LayoutInflater.from(context);
        this.mSectionHeader = mSectionHeader;
        this.fragment =fragment;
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
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Recycled rows come back with their ViewHolder in the tag, so every view this method changes
     * is set again on each bind. Listeners are replaced each time and capture the final position,
     * so a recycled row acts on its new item rather than on the one it last showed.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null)
        {
            // The holder caches the child lookups so that recycled rows skip findViewById.
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_fav_places, null);

            holder.txt_GRID = (TextView) convertView
                    .findViewById(R.id.listFavPlace_txt_GRIDCode);

            holder.txt_title=(TextView)convertView
                    .findViewById(R.id.listFavPlace_txt_title);

            holder.img_icon = (ImageView) convertView
                    .findViewById(R.id.listFavPlace_img_icon);
            holder.img_action = (ImageView) convertView
                    .findViewById(R.id.listFavPlace_img_action);

            holder.img_msg = (ImageView) convertView
                    .findViewById(R.id.listFavPlace_img_msg);

            holder.img_qr = (ImageView) convertView
                    .findViewById(R.id.img_qr);

            holder.img_navigate = (ImageView) convertView
                    .findViewById(R.id.listFavPlace_img_nav);

            holder.viewPlaceItem = (LinearLayout) convertView
                    .findViewById(R.id.viewSentPlaceItem);
            // The tag is what the else branch reads back; without it, a reused row would yield a
            // null holder.
            convertView.setTag(holder);

        }
        else

            holder = (ViewHolder) convertView.getTag();

        // Any exception while binding is printed, and the row is returned bound only as far as it
        // got.
        try
        {
            holder.viewPlaceItem.setVisibility(View.VISIBLE);
            holder.txt_GRID.setText(list.get(position).getGridCode());

            holder.img_msg.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Utilities.sendGridInSms(list.get(position).getGridCode(),list.get(position).getPlaceTitle(),context,list.get(position).getCountryCode());
                }
            });

            // The title is shown only when it is non-null and non-empty; otherwise it is hidden,
            // so a recycled row does not keep the previous place's title visible.
            if(list.get(position).getPlaceTitle()!=null&&!list.get(position).getPlaceTitle().equals(""))
            {
                holder.txt_title.setText(list.get(position).getPlaceTitle());
                holder.txt_title.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.txt_title.setVisibility(View.GONE);
            }

            // Type matching ignores case, and any type other than home or office, null included,
            // gets the generic location icon.
            if("home".equalsIgnoreCase(list.get(position).getType()))
            {
                holder.img_icon.setImageResource(R.drawable.ic_home_grid);
            }
            else if("office".equalsIgnoreCase(list.get(position).getType()))
            {
                holder.img_icon.setImageResource(R.drawable.ic_office_grid);
            }
            else
            {
                holder.img_icon.setImageResource(R.drawable.ic_location_grid);
            }

                if(list.get(position).getPlaceTitle()!=null)
                {
                    holder.txt_title.setText(list.get(position).getPlaceTitle());
                }


            holder.img_action.setOnClickListener(new View.OnClickListener() {


                        @Override
                        public void onClick(View v) {

                            ChatListFragment chatListFragment = new ChatListFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("gridCode", list.get(position).getGridCode());

                            // Maps the type to a fixed lowercase value, ignoring case, so "HOME"
                            // becomes "home" and "Office" becomes "office". Null or any other
                            // value becomes "current".
                            if("home".equalsIgnoreCase(list.get(position).getType()))
                            {
                                bundle.putString("gridType", "home");
                            }
                            else  if("office".equalsIgnoreCase(list.get(position).getType()))
                            {
                                bundle.putString("gridType" , "office");
                            }
                            else{
                                bundle.putString("gridType" , "current");
                            }
                            bundle.putString("country_code" , list.get(position).getCountryCode());
                            chatListFragment.setArguments(bundle);

                            // The context must be a HomeActivity. This click runs outside
                            // getView's try, so any other context throws ClassCastException when
                            // tapped.
                            HomeActivity activity = (HomeActivity) context;
                            activity.setFragment(chatListFragment);
                            activity.buttonPressed(2);

                        }
                    });

            holder.img_qr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Generate QR code
                    if(fragment!=null)
                        fragment.generateQRImage(list.get(position));
                }
            });

            // The place is written onto the activity first because askForPermission receives only
            // the permission and the request code. These fields are the only route by which the
            // chosen place reaches the activity.
            holder.img_navigate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    (((HomeActivity) context)).placeGridCode = list.get(position).getGridCode();
                    (((HomeActivity) context)).placeUserId = list.get(position).getId();
                    (((HomeActivity) context)).placeCountryCode = list.get(position).getCountryCode();
                    (((HomeActivity) context)).askForPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION);
                }
            });

            // The icon is hidden without a fragment, so the null check in its listener is never
            // reached from a visible icon.
            holder.img_qr.setVisibility(fragment==null?View.GONE:View.VISIBLE);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Holds the row's child views, found once at inflation and reused for every later bind of that
     * row.
     */
    private class ViewHolder {
        TextView txt_GRID,txt_title;
        ImageView img_icon, img_action, img_msg,img_qr,img_navigate;
        LinearLayout viewPlaceItem;

    }


}
