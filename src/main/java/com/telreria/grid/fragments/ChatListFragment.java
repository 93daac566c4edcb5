package com.telreria.grid.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telreria.grid.R;
import com.telreria.grid.activity.AddContactActivity;
import com.telreria.grid.activity.HomeActivity;
import com.telreria.grid.activity.MessagesActivity;
import com.telreria.grid.database.GridDBHelper;
import com.telreria.grid.model.Chat;
import com.telreria.grid.model.ChatThread;
import com.telreria.grid.model.Contact;
import com.telreria.grid.model.User;
import com.telreria.grid.sharePrefrences.UserPreference;
import com.telreria.grid.utils.GirdDialog;
import com.telreria.grid.webServices.parsers.ChatListParser;
import com.telreria.grid.webServices.rest.ApiClient;
import com.telreria.grid.webServices.rest.ApiInterface;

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
 * The user's conversations, unread first. A tap opens the chat; when a place row sent the user
 * here, its gridCode, gridType and country_code arguments go along so the chat asks to send it.
 */
public class ChatListFragment extends Fragment {

    private ListView ls_chats;
    private List<Chat> chats = new ArrayList<>();
    private ProgressDialog progressDialog;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private String TAG = "Akeel";
    ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        xmlViews(view);
        RegisterListenerOnViews();
        // a push of either action means a new or changed conversation
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getConversationList();
            }
        };
        getConversationList();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) getActivity()).setActionBarTitle("Chats");
        IntentFilter filter = new IntentFilter("pushNotification");
        filter.addAction("pushNotification_new");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver, filter);
        if (AddContactActivity.isRefresh) {
            AddContactActivity.isRefresh = false;
            getConversationList();
        }
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    private void xmlViews(View view) {
        ls_chats = (ListView) view.findViewById(R.id.chatList_ls_chats);
    }

    private void RegisterListenerOnViews() {
        ls_chats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openChat(chats.get(position));
            }
        });
    }

    private void showChats() {
        List<String> names = new ArrayList<>();
        for (Chat chat : chats)
            names.add(chat.getFirstName() + " " + chat.getLastName() + (chat.getIsRead().equals("0") ? " (new)" : ""));
        ls_chats.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    /**
     * Marks the thread read and opens the chat with the other party.
     */
    private void openChat(Chat chat) {
        ChatThread thread = new ChatThread();
        thread.setConversation_id(chat.getConversationID());
        thread.setDt_last_msg(chat.getTimeStamp());
        thread.setIsRead("1");
        new GridDBHelper(getActivity()).insertChatThread(thread);
        chat.setIsRead("1");
        showChats();

        String me = UserPreference.getCurrentUser(getActivity()).getUserId();
        String otherId = chat.getSenderID().equals(me) ? chat.getReceiverID() : chat.getSenderID();
        Intent intent = new Intent(getActivity(), MessagesActivity.class);
        intent.putExtra("contact", new Contact(otherId, chat.getFirstName(), chat.getLastName(), "", "", chat.getConversationID()));
        if (getArguments() != null)
            intent.putExtras(getArguments());
        startActivity(intent);
    }

    private void getConversationList() {
        progressDialog = GirdDialog.show(getActivity(), "Please Wait", "Getting conversations...", false);
        User user = UserPreference.getCurrentUser(getActivity());
        Map<String, String> params = new HashMap<>();
        params.put("id", user.getUserId());
        params.put("access_token", user.getAccess_token());

        apiService.getConversationList(params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                if (getActivity() == null)
                    return;
                try {
                    String responseBody = response.body().string();
                    Log.v(TAG, "Conversations Response : " + responseBody);
                    List<Chat> list = ChatListParser.parseData(getActivity(), responseBody);
                    chats = list != null ? list : new ArrayList<Chat>();
                    showChats();
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                progressDialog.dismiss();
            }
        });
    }
}
