/*
 * Looks up one message row's views once, in the constructor, and exposes them as public fields.
 * There is no bind method, so the adapter sets every text, image and visibility.
 */
package com.gardalia.bamsemi.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardalia.bamsemi.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    public TextView mUsername;
    public ImageView mPhoto;
    /**
     * Photo, message, time and item layout each come as two views, the second suffixed 2. Views
     * keep their state when a row is recycled, so whoever binds the row must set both sets each
     * time.
     */
    public ImageView mPhoto2;
    public TextView mMessage;
    public TextView mMessage2;
    public CircleImageView mProfileImage;
    public TextView mTime;
    public TextView mTime2;
    public RelativeLayout mMessageLayout;
    public RelativeLayout mMessageItemLayout;
    public RelativeLayout mMessageItemLayout2;

    public MessageViewHolder(View itemView) {
        super(itemView);

        mUsername = itemView.findViewById(R.id.message_item_username);
        mPhoto = itemView.findViewById(R.id.message_item_photo);
        mPhoto2 = itemView.findViewById(R.id.message_item_photo2);
        mMessage = itemView.findViewById(R.id.message_item_message);
        mMessage2 = itemView.findViewById(R.id.message_item_message2);
        mProfileImage = itemView.findViewById(R.id.message_item_profile_image);
        mTime = itemView.findViewById(R.id.message_item_time);
        mTime2 = itemView.findViewById(R.id.message_item_time2);
        mMessageLayout = itemView.findViewById(R.id.message_item_message_layout);
        mMessageItemLayout = itemView.findViewById(R.id.message_item_layout);
        mMessageItemLayout2 = itemView.findViewById(R.id.message_item_layout2);
    }
}
