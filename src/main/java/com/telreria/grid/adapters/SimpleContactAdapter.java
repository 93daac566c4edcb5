/*
 * Shows phone contacts in a list. Each row is labelled with the first and last name, or with the
 * mobile number when both names are empty, next to an add button. Pressing the button parses the
 * number with libphonenumber, formats it in E.164 and opens an SMS app addressed to it, with an
 * invitation text that holds the Play Store link for this app's package.
 */
package com.telreria.grid.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telreria.grid.R;
import com.telreria.grid.model.Contact;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber.PhoneNumber;

import java.util.List;

public class SimpleContactAdapter extends BaseAdapter {
    Context context;
    List<Contact> list;
    private final LayoutInflater mInflater;
    public static final String STATUS_YES = "yes";
    public static final String STATUS_NO = "no";

    public SimpleContactAdapter(Context context, List<Contact> list) {
        this.context = context;
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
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
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        // Child views are found once and cached on the row's tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_contact, null);
            holder = new ViewHolder();
            holder.userName = convertView.findViewById(R.id.listContact_txt_name);
            holder.img_add = convertView.findViewById(R.id.listContact_img_add);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both names must be empty strings for the number to be shown; if only the first name is
        // empty and the last is "Smith", the label becomes " Smith".
        if (list.get(i).getFirstName().equalsIgnoreCase("")
                && list.get(i).getLastName().equalsIgnoreCase("")) {
            holder.userName.setText(list.get(i).getMobileNumber());
        } else {
            holder.userName.setText(list.get(i).getFirstName() + " " + list.get(i).getLastName());
        }

        holder.img_add.setVisibility(View.VISIBLE);

        // The listener reads list.get(i) at click time, so it uses whichever contact sits at that
        // index when the button is pressed.
        holder.img_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(context);
                try {

                    // A number without a country prefix is read as region "CH". It is then written
                    // in E.164 form, so the SMS target keeps its country code.
                    PhoneNumber phoneNumber = phoneUtil.parse(list.get(i).getMobileNumber(), "CH");
                    String formattedNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                    // The link is built from the running package name, so it points to the store
                    // page of the package this code runs in.
                    String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
                    Log.d("Kirra", link);
                    // ACTION_VIEW on an sms: URI lets the system pick a messaging app, and the
                    // text goes in the sms_body extra.
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + formattedNumber));
                    sendIntent.putExtra("sms_body", "Invitation from Grid app\n" + link);
                    context.startActivity(sendIntent);
                } catch (NumberParseException e) {
                    System.err.println("NumberParseException was thrown: " + e.toString());
                }


            }
        });


        return convertView;
    }


    private class ViewHolder {
        ImageView img_add;
        TextView userName;
    }

}
