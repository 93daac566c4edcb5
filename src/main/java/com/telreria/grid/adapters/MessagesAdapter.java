/*
 * Binds Message objects into list_messages rows, each holding a sent frame and a received frame,
 * of which only one is shown per row. The status picks the side: "sender", ignoring case, is the
 * sent side, and any other value is the received side. The dataType picks the content: "0" is
 * plain text, "1" is a grid code with a type icon and label, and any other value is an image URL
 * loaded through the supplied ImageLoader. Each timestamp passes through changeDateFormate and
 * then convertTimeZone, so it is shown in the device zone. addMessage appends a message and
 * refreshes the list. The received action icon writes the message's code, receiver ID and country
 * code onto the hosting MessagesActivity before asking for fine location permission.
 */
package com.telreria.grid.adapters;

import android.Manifest;
import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telreria.grid.R;
import com.telreria.grid.activity.MessagesActivity;
import com.telreria.grid.model.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MessagesAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    /**
     * Must be a MessagesActivity, because the action listener casts it.
     */
    Activity context;
    /**
     * Kept as the caller's own list object, so addMessage grows the caller's list as well.
     */
    List<Message> list;
    private ImageLoader imageLoader;
    /**
     * Passed as the request code to MessagesActivity.askForPermission when the received action
     * icon is tapped.
     */
    static final Integer LOCATION = 1;


    public MessagesAdapter(Activity context, List<Message> list,ImageLoader imageLoader) {
        this.context = context;
        this.list = list;
        mInflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
    }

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



    /**
     * On each branch, all three content views of the chosen side get an explicit visibility, and
     * the other frame is hidden. A recycled row therefore never shows content left over from its
     * previous message. getStatus, getDataType and getGridCodeType are called without null checks,
     * and this method has no surrounding try.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_messages, null);

            holder = new ViewHolder();

            holder.frm_send= (FrameLayout) convertView
                    .findViewById(R.id.listMessages_frlayout_send);

            holder.frm_received = (FrameLayout) convertView.
                    findViewById(R.id.listMessages_frlayout_received);

            holder.ln_send = (LinearLayout) convertView
                    .findViewById(R.id.listMessages_ln_sendGrid);

            holder.ln_received = (LinearLayout) convertView.
                    findViewById(R.id.listMessages_ln_receivedGrid);

            holder.txt_sendGridCode = (TextView)convertView
                           .findViewById(R.id.listMessages_txt_sendRIDCode);

            holder.txt_sendType = (TextView)convertView
                    .findViewById(R.id.listMessages_txt_sendType);

            holder.txt_sendMessage = (TextView)convertView
                    .findViewById(R.id.listMessages_txt_sendMessage);

            holder.txt_receivedGridCode = (TextView)convertView
                    .findViewById(R.id.listMessages_txt_receivedGRIDCode);

            holder.txt_receivedFrom = (TextView)convertView
                    .findViewById(R.id.listMessages_txt_receivedfrom);

            holder.txt_receivedMessage = (TextView)convertView
                    .findViewById(R.id.listMessages_txt_receiveMessage);

            holder.txt_timeStampSender = (TextView)convertView
                    .findViewById(R.id.listMessages_txt_timeStampSender);

            holder.txt_timeStampReceiver = (TextView)convertView
                    .findViewById(R.id.listMessages_txt_timeStampReceiver);


            holder.img_sendIcon = (ImageView)convertView
                    .findViewById(R.id.listMessages_img_sendIcon);

            holder.img_receivedIcon = (ImageView)convertView
                    .findViewById(R.id.listMessages_img_receivedIcon);

            holder.img_receivedAction = (ImageView)convertView
                    .findViewById(R.id.listMessages_img_receivedAction);

            holder.img_sentPhoto = (ImageView)convertView
                    .findViewById(R.id.listMessages_img_sendImage);

            holder.img_receivedPhoto = (ImageView)convertView
                    .findViewById(R.id.listMessages_img_receivedImage);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        if(list.get(position).getStatus().equalsIgnoreCase("sender"))
        {
            holder.frm_received.setVisibility(View.GONE);
            holder.frm_send.setVisibility(View.VISIBLE);
            String timeStampSender;
            // Text messages carry their text in the message body.
            if(list.get(position).getDataType().equalsIgnoreCase("0"))
            {
                holder.ln_send.setVisibility(View.GONE);
                holder.img_sentPhoto.setVisibility(View.GONE);
                holder.txt_sendMessage.setVisibility(View.VISIBLE);
                holder.txt_sendMessage.setText(list.get(position).getMessage());

            }
            else if(list.get(position).getDataType().equalsIgnoreCase("1"))
            {
                // For a grid-code message, the message body holds the code itself.
                holder.txt_sendMessage.setVisibility(View.GONE);
                holder.img_sentPhoto.setVisibility(View.GONE);
                holder.ln_send.setVisibility(View.VISIBLE);
                holder.txt_sendGridCode.setText(list.get(position).getMessage());


                // The label is the location title when it is non-null and non-empty, and the
                // grid-code type otherwise. For example, a null title with type "office" shows
                // "office".
                if(list.get(position).getLocationTitle()!=null)
                {
                 if(list.get(position).getLocationTitle().equals(""))
                 {
                     holder.txt_sendType.setText(list.get(position).getGridCodeType());
                 }else
                  {
                    holder.txt_sendType.setText(list.get(position).getLocationTitle());
                 }

                }
                else
                {
                    holder.txt_sendType.setText(list.get(position).getGridCodeType());
                }

                // Icon matching ignores case, and any type other than home or office gets the
                // generic location icon.
                if(list.get(position).getGridCodeType().equalsIgnoreCase("home"))
                {
                    holder.img_sendIcon.setImageResource(R.drawable.ic_home_grid);
                }
                else if(list.get(position).getGridCodeType().equalsIgnoreCase("office"))
                {
                    holder.img_sendIcon.setImageResource(R.drawable.ic_office_grid);
                }
                else
                {
                    holder.img_sendIcon.setImageResource(R.drawable.ic_location_grid);
                }
            }

            else
            {
                // Any dataType other than "0" or "1" treats the message body as an image address
                // for the loader.
                holder.txt_sendMessage.setVisibility(View.GONE);
                holder.ln_send.setVisibility(View.GONE);
                holder.img_sentPhoto.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getMessage().toString(), holder.img_sentPhoto);
            }

            // changeDateFormate reshapes the server timestamp, then convertTimeZone moves it into
            // the device zone. As on the received side, a failure shows the raw timestamp.
            try {
                timeStampSender = convertTimeZone(changeDateFormate(list.get(position).getTimeStamp()), list.get(position).getTimeZone());
                Log.v("GridDebug","Sender date :"+timeStampSender);
            } catch (Exception e) {
                timeStampSender = list.get(position).getTimeStamp().toString();
                e.printStackTrace();
            }
            holder.txt_timeStampSender.setText(timeStampSender);
        }
        else
        {
            // The received side mirrors the sent side, except for its label and its action icon.
            holder.frm_send.setVisibility(View.GONE);
            holder.frm_received.setVisibility(View.VISIBLE);
            if(list.get(position).getDataType().equalsIgnoreCase("0"))
            {
                holder.ln_received.setVisibility(View.GONE);
                holder.img_receivedPhoto.setVisibility(View.GONE);
                holder.txt_receivedMessage.setVisibility(View.VISIBLE);
                holder.txt_receivedMessage.setText(list.get(position).getMessage());
            }
            else if(list.get(position).getDataType().equalsIgnoreCase("1"))
            {
            holder.txt_receivedMessage.setVisibility(View.GONE);
            holder.img_receivedPhoto.setVisibility(View.GONE);
            holder.ln_received.setVisibility(View.VISIBLE);
            holder.txt_receivedGridCode.setText(list.get(position).getMessage());

            // Unlike the sent side, the label here has no fallback to the grid-code type, so a
            // null or empty title shows as blank.
            holder.txt_receivedFrom.setText(list.get(position).getLocationTitle());

                if(list.get(position).getGridCodeType().equalsIgnoreCase("home"))
                {
                    holder.img_receivedIcon.setImageResource(R.drawable.ic_home_grid);
                }
                else if(list.get(position).getGridCodeType().equalsIgnoreCase("office"))
                {
                    holder.img_receivedIcon.setImageResource(R.drawable.ic_office_grid);
                }
                else
                {
                    holder.img_receivedIcon.setImageResource(R.drawable.ic_location_grid);
                }
            }
            else
            {
                holder.txt_receivedMessage.setVisibility(View.GONE);
                holder.ln_received.setVisibility(View.GONE);
                holder.img_receivedPhoto.setVisibility(View.VISIBLE);
                imageLoader.displayImage(list.get(position).getMessage().toString(), holder.img_receivedPhoto);
            }
            String timeStampReceiver;
            // A failure here shows the raw timestamp unchanged.
            try {
                timeStampReceiver = convertTimeZone(changeDateFormate(list.get(position).getTimeStamp()), list.get(position).getTimeZone());
                Log.v("GridDebug","receiver date :"+timeStampReceiver);
            } catch (Exception e) {
                timeStampReceiver = list.get(position).getTimeStamp().toString();
                e.printStackTrace();
            }
            holder.txt_timeStampReceiver.setText(timeStampReceiver);
        }

        // The listener is set on every row, including sent rows, where the icon sits inside the
        // hidden received frame. It captures the final position, so a recycled row acts on its
        // current message.
        holder.img_receivedAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (((MessagesActivity) context)).messageGridCode = list.get(position).getMessage();
                (((MessagesActivity) context)).messageUserId = list.get(position).getReceiverID();
                (((MessagesActivity) context)).countryCode = list.get(position).getCountryCode();
                (((MessagesActivity) context)).askForPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION);
            }
        });
        return convertView;
    }

 /**
  * Appends to the shared list and notifies the ListView so that it rebinds. Like any adapter
  * notification, this must run on the main thread.
  */
 public void addMessage(Message message)
 {
     list.add(message);
     notifyDataSetChanged();
 }

    /**
     * Holds the row's child views, found once at inflation and reused for every later bind of that
     * row.
     */
    private class ViewHolder {
        FrameLayout frm_send ,frm_received;
        LinearLayout ln_send,ln_received;
        TextView txt_sendGridCode, txt_receivedGridCode, userName,txt_sendType,txt_sendMessage,txt_receivedFrom,txt_receivedMessage,txt_timeStampSender,txt_timeStampReceiver;
        ImageView img_sendIcon,img_receivedIcon,img_receivedAction,img_sentPhoto,img_receivedPhoto;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and prints "dd MMM yyyy HH:mm". Both formats use the device's
     * default zone and locale, so only the layout changes and the seconds are dropped: 14:07:59
     * becomes 14:07. The month name follows the default locale, which is the same locale
     * convertTimeZone parses with. If parsing fails, the date stays null and format throws, which
     * getView's catch turns into the raw timestamp.
     */
    public String changeDateFormate(String date_s)
    {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // calls.
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = dt.parse(date_s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat dtformat = new SimpleDateFormat("dd MMM yyyy HH:mm");
        date_s = dtformat.format(date);
        return date_s;
    }

    /**
     * Reads startTime as wall time in timeZone and prints it in the device zone: 14:07 in
     * "GMT+05:30" shows as 08:37 on a UTC device. TimeZone.getTimeZone treats an unknown zone ID
     * as GMT. A parse failure leaves date null, and format then throws.
     */
    public String convertTimeZone(String startTime,String timeZone){
        SimpleDateFormat dt = new SimpleDateFormat("dd MMM yyyy HH:mm");
        // Setting the message's zone before parsing makes the shown wall time count as local time
        // in that zone.
        dt.setTimeZone(TimeZone.getTimeZone(timeZone));
        Date date = null;
        try {
            date = dt.parse(startTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The device zone is read on each call, so a change of zone takes effect the next time a
        // row is bound.
        TimeZone tz = TimeZone.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat                   ("dd MMM yyyy HH:mm");
        sdf.setTimeZone(tz);
        return sdf.format(date);
    }
}
