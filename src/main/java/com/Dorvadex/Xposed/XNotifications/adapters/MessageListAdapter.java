/*
 * Shows plain text messages, one TextView row each, and reports taps to an optional
 * ItemClickListener with the row's position. The constructors chain down to one that copies the
 * given messages and fixes a minimum height that every created row applies.
 */
package com.Dorvadex.Xposed.XNotifications.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Dorvadex.Shared.listeners.ItemClickListener;
import com.Dorvadex.Xposed.XNotifications.R;

import java.util.ArrayList;

public class MessageListAdapter extends RecyclerView.Adapter {

    private ArrayList<String> messages = new ArrayList<>();
    private ItemClickListener listener;
    /**
     * Minimum height in pixels given to every row view. By default it comes from the
     * listPreferredItemHeightSmall dimension.
     */
    private int minItemHeight;

    public MessageListAdapter(Context context) {
        this(context, new ArrayList<String>());
    }

    public MessageListAdapter(Context context, ArrayList<String> messages) {
        // getDimension returns pixels as a float, and the cast truncates it, so 47.9 becomes 47.
        this(context, messages, (int) context.getResources().getDimension(R.dimen.listPreferredItemHeightSmall));
    }

    public MessageListAdapter(Context context, ArrayList<String> messages, int minItemHeight) {
        this.minItemHeight = minItemHeight;
        // The messages are copied, so later changes to the caller's list only show after
        // setMessages.
        this.messages.addAll(messages);
    }

    public MessageViewHolder createRow(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.message_row_view, parent, false);
        return new MessageViewHolder(itemView);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void bindRow(final MessageViewHolder holder, final int position) {
        String message = messages.get(position);

        holder.getTextView().setText(message);
        // The listener gets the position captured at bind time. setMessages rebinds every row, so
        // positions track the new list.
        holder.getTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
    }

    public void setMessages(ArrayList<String> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((MessageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    /**
     * Non-static so that it can read minItemHeight when each row is created.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private LinearLayout container;

        public MessageViewHolder(View itemView) {
            super(itemView);
            itemView.setMinimumHeight(minItemHeight);
            textView = (TextView) itemView.findViewById(android.R.id.text1);
            container = (LinearLayout) itemView.findViewById(R.id.container);
        }

        public TextView getTextView() {
            return this.textView;
        }
    }
}
