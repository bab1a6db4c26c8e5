/*
 * Runs a one-to-one chat between the signed-in user and the user named in the launching Intent, on
 * Firebase Realtime Database and Storage. onCreate wires the views, shows the newest page of
 * messages through loadMessages, and sends typed text into sendMessage after a one-shot block
 * check. A picked image goes through a crop screen and two Storage uploads in onActivityResult
 * before sendPhoto. Both send methods read the fields input, photo, compressedPhoto and timeStamp,
 * so these must be set first. Each message is written under both users' Messages nodes with one
 * shared key, and LastMessage and NotificationChat are updated with it.
 */
package com.gardalia.bamsemi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.gardalia.bamsemi.model.Chat;
import com.gardalia.bamsemi.model.Message;
import com.gardalia.bamsemi.viewholder.MessageViewHolder;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

public class ChatActivity extends AppCompatActivity{

    //ui components
    private TextView mTitleUsername, mExitButton;
    private Button mSendButton;
    private EditText mInput;
    private ImageView mBackButton , mAddPhotoButton;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager linearLayoutManager;

    //firebase
    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;
    private FirebaseRecyclerAdapter<Message,MessageViewHolder> mAdapter;
    private StorageReference mStorage;

    //var
    private SharedPreferences mSharedPreferences;
    private ProgressDialog mProgressDialog;
    /**
     * userUid and userUsername come from the Intent and myUid from the signed-in account. input,
     * photo and compressedPhoto are set just before a send and read later inside its database
     * callback, so a send builds its Message from whatever they hold at that moment.
     */
    private String userUid, userUsername, myUid, input, photo, compressedPhoto;
    /**
     * Shared by both send methods and filled with ServerValue.TIMESTAMP, which the database server
     * replaces with its own clock time in milliseconds when the value is written.
     */
    HashMap<String, Object> timeStamp = new HashMap<>();

    //pagination
    private int currentPage = 1;
    private static final int TOTAL_ITEMS_TO_LOAD = 30;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Request code that marks the gallery result in onActivityResult; the crop result comes back
     * under CropImage's own request code.
     */
    private static final int GALLERY_PICK = 2;

    /**
     * Unit sizes for getTimeAgo; DAY_MILLIS works out to 86,400,000, which still fits in an int.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        //ui components
        mBackButton = findViewById(R.id.activity_chat_back_button);
        mAddPhotoButton = findViewById(R.id.activity_chat_add_photo_button);
        mSendButton = findViewById(R.id.activity_chat_send_button);
        mExitButton = findViewById(R.id.activity_chat_exit_button);
        mTitleUsername = findViewById(R.id.activity_chat_title_username);
        mInput = findViewById(R.id.activity_chat_input);
        mRecyclerView = findViewById(R.id.activity_chat_recycler_view);
        mRefreshLayout = findViewById(R.id.activity_chat_refresh_layout);

        //firebase


        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Keeps the whole database tree cached on the device and in sync, since every send and
        // every bound row reads from the root.
        mDatabase.keepSynced(true);
        mAuth = FirebaseAuth.getInstance();
        mStorage = FirebaseStorage.getInstance().getReference();

        //var
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                // The launching Intent must supply both extras; userUid is used as a path key
                // under every node this screen touches.
                userUid = getIntent().getStringExtra("userUid");
        userUsername = getIntent().getStringExtra("userUsername");
        // Assumes a user is signed in; getCurrentUser() returns null otherwise and this line
        // throws.
        myUid = mAuth.getCurrentUser().getUid();


        mRecyclerView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages, which are the last items of the query,
        // at the bottom of the screen.
        linearLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setItemViewCacheSize(20);

        // Touches outside do not close the progress dialog, so it stays up until a send's write
        // completes.
        mProgressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // Loads page 1 before the refresh listener has a chance to raise currentPage.
        loadMessages();

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swiping down widens the window by another 30 older messages; loadMessages
                // rebuilds the adapter with the larger limit rather than appending to the list.
                currentPage++;
                loadMessages();
                // The spinner is cleared at once because loadMessages returns without waiting for
                // the data to arrive.
                mRefreshLayout.setRefreshing(false);
            }
        });

        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Whitespace-only text such as three spaces trims to length 0 and leaves Send
                // disabled.
                if (charSequence.toString().trim().length() > 0){
                    mSendButton.setEnabled(true);
                }else{
                    mSendButton.setEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mTitleUsername.setText(userUsername);

        mExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlertDialog();
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAddPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent galleryIntent = new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(galleryIntent, "Image"), GALLERY_PICK);
            }
        });


            mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the database root once, at the moment Send is tapped, to check for blocks
                // in both directions; if the read is cancelled, nothing is sent.
                mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A block entry made by either user, BlockUser/me/them or
                        // BlockUser/them/me, stops the send.
                        if (dataSnapshot.child("BlockUser").child(myUid).hasChild(userUid)
                                ||dataSnapshot.child("BlockUser").child(userUid).hasChild(myUid)) {
                            showBlockedDialog();
                        }else{
                            sendMessage();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });


            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // First step of the photo flow: the chosen image is handed to the crop screen, whose
        // result comes back here under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        if (requestCode == GALLERY_PICK && resultCode == RESULT_OK) {
            Uri imageUri = data.getData();

            CropImage.activity(imageUri)
                    .start(this);
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            // The result is parsed before resultCode is checked, but it is used only in the
            // success branch.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {

                Uri resultUri = result.getUri();

                // The crop output is a local file, so the path of its Uri serves as the Compressor
                // input.
                final File compressedFilePath = new File(resultUri.getPath());

                try {
                    // Compressor decodes the cropped file at quality 30 for the small copy; the
                    // bitmap is then re-encoded as JPEG into a byte array for putBytes.
                    Bitmap compressedBitmap = new Compressor(this)
                            .setQuality(30)
                            .compressToBitmap(compressedFilePath);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    final byte[] compressedByte = baos.toByteArray();

                    // Both uploads share one random name, so the full image and its compressed
                    // copy sit at matching paths, with the copy under an extra compressed folder.
                    final String random = random();
                    final StorageReference filePath = mStorage.child("Chat_Photos").child(myUid).child(userUid).child(random + ".jpg");
                    final StorageReference compressedPath = mStorage.child("Chat_Photos").child(myUid).child(userUid).child("compressed").child(random + ".jpg");

                    // The full-size upload runs first, and the compressed upload starts only after
                    // it succeeds, so sendPhoto runs only once both download URLs exist.
                    filePath.putFile(resultUri).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                            // A failed full-size upload sends nothing either.
                            if (!task.isSuccessful()) {
                                Toast.makeText(ChatActivity.this, getResources().getString(R.string.front_failed), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            @SuppressWarnings("VisibleForTests") final String originalUrl = task.getResult().getDownloadUrl().toString(); //이게 원본 포토
                            final UploadTask uploadTask = compressedPath.putBytes(compressedByte);
                            uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                    // If the compressed upload fails, photo and compressedPhoto
                                    // keep their old values, no message is sent and no toast is
                                    // shown.
                                    if (task.isSuccessful()) {
                                        @SuppressWarnings("VisibleForTests") final String compressedFileUrl = task.getResult().getDownloadUrl().toString();//포토 컴프레스드
                                        photo = originalUrl;
                                        compressedPhoto = compressedFileUrl;
                                        // photo and compressedPhoto must be assigned before this
                                        // call, since sendPhoto reads them from the fields inside
                                        // its own async callback.
                                        sendPhoto();
                                    }
                                }
                            });
                        }
                    });
                } catch (IOException e) {
                    // Compressor threw while reading or decoding the cropped file, so nothing is
                    // uploaded.
                    Toast.makeText(this, getResources().getString(R.string.front_failed), Toast.LENGTH_SHORT).show();
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, getResources().getString(R.string.front_failed), Toast.LENGTH_SHORT).show();
            }
        }

    }
    /**
     * Builds a fresh FirebaseRecyclerAdapter over the last currentPage * 30 messages of the
     * current user's copy of the conversation, Messages/myUid/userUid, binds each row and sets the
     * scroll rules for new items. Each call replaces the adapter, so the list reloads from the
     * query rather than growing in place.
     */
    private void loadMessages(){
        // The adapter of the previous page stops listening before it is replaced.
        if (mAdapter != null) {
            mAdapter.cleanup();
        }
        mAdapter = new FirebaseRecyclerAdapter<Message, MessageViewHolder>(
                Message.class,
                R.layout.message_item,
                MessageViewHolder.class,
                mDatabase.child("Messages").child(myUid).child(userUid)
                        .limitToLast(currentPage * TOTAL_ITEMS_TO_LOAD)) {

            @Override
            protected void populateViewHolder(final MessageViewHolder messageViewHolder, final Message message, int position) {

                // Both text views get the text, and the branches below decide which layout is
                // visible and whether it shows the text or the photo.
                messageViewHolder.mMessage.setText(message.message);
                messageViewHolder.mMessage2.setText(message.message);
                messageViewHolder.mUsername.setText(message.username);

                // The value default_thumb_image marks a user with no uploaded picture; that user
                // gets the bundled drawable instead of a Picasso load.
                if (!message.profileImage.equals("default_thumb_image")) {
                    Picasso.with(ChatActivity.this).load(message.profileImage).into(messageViewHolder.mProfileImage);
                } else {
                    messageViewHolder.mProfileImage.setImageDrawable(ContextCompat.getDrawable(ChatActivity.this, R.drawable.default_profile_image));
                }

                // Each bind reads the database root once to fetch this message's timestamp from
                // the current user's copy. The copy is found by the messageKey stored in the
                // message, and the time is shown as relative time in both layouts.
                mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The stored value is the server time in milliseconds that replaced
                        // ServerValue.TIMESTAMP at write time, so it parses as a long.
                        long time = Long.parseLong(dataSnapshot.child("Messages").child(myUid).child(userUid).child(message.messageKey).child("timeStamp").child("timeStamp").getValue().toString());
                        messageViewHolder.mTime.setText(getTimeAgo(time));
                        messageViewHolder.mTime2.setText(getTimeAgo(time));
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // Messages written by the current user use the second layout
                if (message.uid.equals(myUid)) {
                    messageViewHolder.mMessageItemLayout.setVisibility(View.GONE);
                    messageViewHolder.mMessageItemLayout2.setVisibility(View.VISIBLE);
                    // photo holds the text none for text messages. For a photo message the
                    // compressed copy is shown in the list, and the full one opens on tap.
                    if (!message.photo.equals("none")) {
                        messageViewHolder.mMessage2.setVisibility(View.GONE);
                        messageViewHolder.mPhoto2.setVisibility(View.VISIBLE);
                        Picasso.with(ChatActivity.this).load(message.compressedPhoto).into(messageViewHolder.mPhoto2);
                    } else {
                        messageViewHolder.mPhoto2.setVisibility(View.GONE);
                        messageViewHolder.mMessage2.setVisibility(View.VISIBLE);
                    }
                    // Messages from the other user use the first layout
                } else {
                    messageViewHolder.mMessageItemLayout2.setVisibility(View.GONE);
                    messageViewHolder.mMessageItemLayout.setVisibility(View.VISIBLE);
                    if (!message.photo.equals("none")) {
                        messageViewHolder.mMessage.setVisibility(View.GONE);
                        messageViewHolder.mPhoto.setVisibility(View.VISIBLE);
                        Picasso.with(ChatActivity.this).load(message.compressedPhoto).into(messageViewHolder.mPhoto);
                    } else {
                        messageViewHolder.mPhoto.setVisibility(View.GONE);
                        messageViewHolder.mMessage.setVisibility(View.VISIBLE);
                    }
                }
                // Listeners are set on each bind because view holders are recycled between
                // messages; both listeners open PhotoActivity with the full-size URL.
                messageViewHolder.mPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(ChatActivity.this,PhotoActivity.class);
                        i.putExtra("photo",message.photo);
                        startActivity(i);
                    }
                });
                messageViewHolder.mPhoto2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(ChatActivity.this,PhotoActivity.class);
                        i.putExtra("photo",message.photo);
                        startActivity(i);
                    }
                });
            }

        };


        // Example: the list holds 30 messages and the last one, position 29, is fully visible. A
        // new message arrives at position 30, making 31, so 30 >= 30 and 29 == 30 - 1 both hold
        // and the list scrolls to it. If the user had scrolled up to position 10, no condition
        // holds and the view stays put.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int friendlyMessageCount = mAdapter.getItemCount();
                int lastVisiblePosition =
                        linearLayoutManager.findLastCompletelyVisibleItemPosition();

                // If the recycler view is initially being loaded or the user is at the bottom of the list, scroll
                // to the bottom of the list to show the newly added message.
                if (lastVisiblePosition == RecyclerView.NO_POSITION ||
                        (positionStart >= (friendlyMessageCount - 1) &&
                                lastVisiblePosition == (positionStart - 1)) ||
                        (lastVisiblePosition == (friendlyMessageCount - 1))) {
                    mRecyclerView.scrollToPosition(positionStart);
                }
            }
        });

        mRecyclerView.setAdapter(mAdapter);

    }
    /**
     * Sends a photo message built from the photo and compressedPhoto fields set in
     * onActivityResult. It makes the same database writes as sendMessage, except that LastMessage
     * and the notification carry fixed photo labels instead of typed text.
     */
    private void sendPhoto() {
        mProgressDialog.show();

        // One read of the root supplies the sender's username, the sender's thumbnail and the Chat
        // entries to check; all the writes below run inside this callback.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final String myUsername = dataSnapshot.child("User").child(myUid).child("username").getValue().toString();
                final String profileImage = dataSnapshot.child("User").child(myUid).child("thumbImage").getValue().toString();

                // becasue if any user initiate chat, it does not chat reference, so i need to create those two reference first
                if (!dataSnapshot.child("Chat").child(myUid).hasChild(userUid) || !dataSnapshot.child("Chat").child(userUid).hasChild(myUid)) {
                    timeStamp.put("timeStamp", ServerValue.TIMESTAMP);
                    // Each user's entry stores the other user's uid and name, so myChat names
                    // userUid and userChat names the current user.
                    Chat myChat = new Chat(userUid, userUsername, timeStamp);
                    Chat userChat = new Chat(myUid, myUsername, timeStamp);

                    mDatabase.child("Chat").child(myUid).child(userUid).setValue(myChat);
                    mDatabase.child("Chat").child(userUid).child(myUid).setValue(userChat);
                }

                // updateChildren merges lastEntered into each Chat entry without removing its
                // other fields.
                HashMap<String, Object> lastEntered = new HashMap<>();
                lastEntered.put("lastEntered", ServerValue.TIMESTAMP);

                mDatabase.child("Chat").child(myUid).child(userUid).updateChildren(lastEntered);
                mDatabase.child("Chat").child(userUid).child(myUid).updateChildren(lastEntered);

                // push() makes a time-ordered unique key. The same key is used for both copies, so
                // either user's copy can be found by the messageKey stored inside the message.
                final String messageKey = mDatabase.child("Messages").child(myUid).child(userUid).push().getKey();

                Message message = new Message(myUid, myUsername, profileImage, input, photo, compressedPhoto, timeStamp, messageKey);
                timeStamp.put("timeStamp", ServerValue.TIMESTAMP);

                mDatabase.child("Messages").child(myUid).child(userUid).child(messageKey).setValue(message);
                // The progress dialog closes when the recipient's copy finishes, whether or not
                // the write succeeded; the other writes are not awaited.
                mDatabase.child("Messages").child(userUid).child(myUid).child(messageKey).setValue(message)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                mProgressDialog.dismiss();
                            }
                        });

                // Both users' conversation previews get the same fixed label and the server time.
                mDatabase.child("LastMessage").child(userUid).child(myUid).child("lastMessage").setValue("(Photo)");
                mDatabase.child("LastMessage").child(myUid).child(userUid).child("lastMessage").setValue("(Photo)");

                mDatabase.child("LastMessage").child(userUid).child(myUid).child("lastTime").setValue(ServerValue.TIMESTAMP);
                mDatabase.child("LastMessage").child(myUid).child(userUid).child("lastTime").setValue(ServerValue.TIMESTAMP);

                HashMap<String, String> notificationMap = new HashMap<>();
                notificationMap.put("From", myUid);
                notificationMap.put("Type", "chatMessage");
                notificationMap.put("Input", "(photo)");

                // push() adds a new notification entry under the recipient on each send, so
                // entries build up rather than overwrite each other.
                mDatabase.child("NotificationChat").child(userUid).push().setValue(notificationMap);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Sends the typed text with photo and compressedPhoto set to none, the marker
     * populateViewHolder uses to show text instead of an image. It follows the same write order as
     * sendPhoto, with the typed text placed in LastMessage and in the notification.
     */
    private void sendMessage() {

        mProgressDialog.show();

        // The text is copied into the input field now, so clearing the box below does not change
        // what the async callback sends.
        input = mInput.getText().toString();

        photo = "none";
        compressedPhoto = "none";

        // Send is enabled only for non-blank text, so input is normally non-empty here; text with
        // surrounding spaces is sent untrimmed.
        if (!TextUtils.isEmpty(input)) {

            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    final String myUsername = dataSnapshot.child("User").child(myUid).child("username").getValue().toString();
                    final String profileImage = dataSnapshot.child("User").child(myUid).child("thumbImage").getValue().toString();

                    // becasue if any user initiate chat, it does not chat reference, so i need to create those two reference first
                    if (!dataSnapshot.child("Chat").child(myUid).hasChild(userUid) || !dataSnapshot.child("Chat").child(userUid).hasChild(myUid)) {
                        timeStamp.put("timeStamp", ServerValue.TIMESTAMP);
                        Chat myChat = new Chat(userUid, userUsername, timeStamp);
                        Chat userChat = new Chat(myUid, myUsername, timeStamp);

                        mDatabase.child("Chat").child(myUid).child(userUid).setValue(myChat);
                        mDatabase.child("Chat").child(userUid).child(myUid).setValue(userChat);
                    }

                    HashMap<String, Object> lastEntered = new HashMap<>();
                    lastEntered.put("lastEntered", ServerValue.TIMESTAMP);

                    mDatabase.child("Chat").child(myUid).child(userUid).updateChildren(lastEntered);
                    mDatabase.child("Chat").child(userUid).child(myUid).updateChildren(lastEntered);

                    final String messageKey = mDatabase.child("Messages").child(myUid).child(userUid).push().getKey();

                    Message message = new Message(myUid, myUsername, profileImage, input, photo, compressedPhoto, timeStamp, messageKey);
                    timeStamp.put("timeStamp", ServerValue.TIMESTAMP);

                    mDatabase.child("Messages").child(myUid).child(userUid).child(messageKey).setValue(message);
                    mDatabase.child("Messages").child(userUid).child(myUid).child(messageKey).setValue(message)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    mProgressDialog.dismiss();
                                }
                            });

                    mDatabase.child("LastMessage").child(userUid).child(myUid).child("lastMessage").setValue(input);
                    mDatabase.child("LastMessage").child(myUid).child(userUid).child("lastMessage").setValue(input);

                    mDatabase.child("LastMessage").child(userUid).child(myUid).child("lastTime").setValue(ServerValue.TIMESTAMP);
                    mDatabase.child("LastMessage").child(myUid).child(userUid).child("lastTime").setValue(ServerValue.TIMESTAMP);

                    HashMap<String, String> notificationMap = new HashMap<>();
                    notificationMap.put("From", myUid);
                    notificationMap.put("Type", "chatMessage");
                    notificationMap.put("Input", input);

                    mDatabase.child("NotificationChat").child(userUid).push().setValue(notificationMap);

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        // Runs right away, before the database callback above has run.
        mInput.setText("");
    }



    //접속시간 텍스트로 변경
    public String getTimeAgo(long time) {
        // Values below 1,000,000,000,000 are taken as seconds, so 1,700,000,000 becomes
        // 1,700,000,000,000 milliseconds.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= SECOND_MILLIS;
        }

        long now = System.currentTimeMillis();
        // A time ahead of the device clock, or one that is zero or negative, shows as just now
        // rather than producing a negative difference.
        if (time > now || time <= 0) {
            return getResources().getString(R.string.just_now);
        }

        // Buckets use integer division: 30 s gives just now, 90 s one minute ago, 49 min 59 s
        // gives 49 minutes, 50 to 89 minutes one hour, 3 h 20 min gives 3 hours, 30 h yesterday
        // and 5.5 days gives 5 days.
        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return getResources().getString(R.string.just_now);
        } else if (diff < 2 * MINUTE_MILLIS) {
            return getResources().getString(R.string.one_minute_ago);
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + " " + getResources().getString(R.string.minutes_ago);
        } else if (diff < 90 * MINUTE_MILLIS) {
            return getResources().getString(R.string.one_hour_ago);
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " " + getResources().getString(R.string.hours_ago);
        } else if (diff < 48 * HOUR_MILLIS) {
            return getResources().getString(R.string.yesterday);
        } else {
            return diff / DAY_MILLIS + " " + getResources().getString(R.string.days_ago);
        }
    }

    /**
     * Confirms leaving the chat. OK deletes only the current user's message copies and Chat entry,
     * so the other user keeps their side, and then closes the screen.
     */
    private void showAlertDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(ChatActivity.this).create();
        alertDialog.setMessage(getResources().getString(R.string.exit_chat_message));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                mDatabase.child("Messages").child(myUid).child(userUid).removeValue();
                mDatabase.child("Chat").child(myUid).child(userUid).removeValue();

                ChatActivity.this.finish();

            }
        });

        alertDialog.show();
    }
    /**
     * Shown instead of sending when either user has blocked the other; its only button dismisses
     * it.
     */
    private void showBlockedDialog(){
        final AlertDialog alertDialog = new AlertDialog.Builder(ChatActivity.this).create();
        alertDialog.setMessage(getResources().getString(R.string.blocked_message));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }
    //랜덤 이름 만들기
    public static String random() {
        Random generator = new Random();
        StringBuilder randomStringBuilder = new StringBuilder();
        // The length is 20 to 34, built from letters and digits, so a name is never empty, holds
        // no slash, and two photos practically never share one.
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        int randomLength = 20 + generator.nextInt(15);
        for (int i = 0; i < randomLength; i++) {
            // Each character is drawn uniformly from the 62 letters and digits.
            randomStringBuilder.append(letters.charAt(generator.nextInt(letters.length())));
        }
        return randomStringBuilder.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the adapter from the most recent loadMessages call from listening to the database;
        // mAdapter is set by the loadMessages call in onCreate.
        mAdapter.cleanup();
    }
}
