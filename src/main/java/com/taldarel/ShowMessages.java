/*
 * Shows stored notification messages, newest first. onCreate finds the holder view and calls
 * loadAndDisplayNotifications, which reads the saved list of message file names and loads each
 * file's map into a NotificationMessage that remembers its file name. It then sorts them with the
 * descending time comparator, puts at most 50 on screen, and deletes the files and list entries of
 * any older ones.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.taldarel.support.FileHelper;
import com.taldarel.support.NotificationMessage;
import com.taldarel.views.NotificationMessageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class
    ShowMessages
        extends AppCompatActivity{
    Context mContext;
    CustomColors colors;
    PTDUser user;
    FileHelper fileHelper;

    ViewGroup messagesHolder;

    String title=null;
    String data=null;
    /**
     * Name of the saved list holding one file name per stored message. Loading reads it, and the
     * trimming loop removes names from it.
     */
    String messagesFilenamesArrayName="messagesArray";
    List<NotificationMessage> notificationMessages=new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is only logged. Loading runs before setColors, so a failure
        // while reading messages also leaves the default colours in place.
        try {
            super.onCreate(savedInstanceState);

            mContext = this;
            user = new PTDUser(mContext);
            colors=new CustomColors(mContext);
            fileHelper=new FileHelper(mContext);

            setContentView(R.layout.show_messages);
            setTitle("Messages");

            messagesHolder=(ViewGroup)findViewById(R.id.messagesHolder);

            loadAndDisplayNotifications();

            setColors();
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.just_logout, menu);
        /* add menu item (home button) */
        menu.add(Menu.NONE, R.id.action_home, 1, R.string.home)
                .setIcon(R.drawable.ic_menu_home)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);



        /* set home icon color */
        MenuItem item;

        item = menu.findItem(R.id.action_home);
        colors.menuItemColor(item);



        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal;

        // Logout finishes this activity after starting re-authentication, while home leaves it on
        // the back stack.
        switch (item.getItemId()) {
            case R.id.action_logout:
                startActivity(user.resetAndReauth());
                finish();
                returnVal = true;
                break;
            case R.id.action_home:
                goHome();
                returnVal = true;
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }

        return returnVal;
    }

    /*set home button */
    public void goHome() {
        Intent byIntent = new Intent(this,
                MainActivity.class);
        startActivity(byIntent);
    }

    /*apply the custom colours to the action bar and background*/
    public void setColors() {
        //action bar
        ActionBar actBar = getSupportActionBar();
        colors.updateActionBar(actBar);
        colors.setOverflowButtonColor(this);
        ViewGroup backgroundView = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundView);

    }

    public void loadAndDisplayNotifications(){
        // Clears the holder so that only the views added by this call are shown.
        messagesHolder.removeAllViews();

        String[] notificationFilenames=fileHelper.loadArray(messagesFilenamesArrayName);
        for(int i=0;i<notificationFilenames.length;i++) {
            Map<String, String> thisMap=fileHelper.readMapFromFile(notificationFilenames[i]);
            NotificationMessage thisMessage=new NotificationMessage();
            thisMessage.loadFromMap(thisMap);
            thisMessage.setFilename(notificationFilenames[i]);
            notificationMessages.add(thisMessage);
        }

        // After sorting newest first, the first 50 entries are the most recent and everything past
        // them is older.
        Collections.sort(notificationMessages, new NotificationMessagesTimeComparator());

        // Shows at most the first 50 entries; with fewer messages, the size check stops at the end
        // of the list.
        for(int i=0;i<50;i++){

            if(notificationMessages.size()>i){
                if(notificationMessages.get(i)!=null) {
                    NotificationMessage thisMessage = notificationMessages.get(i);
                    addMessageToUI(thisMessage);
                }
            }
        }

        //delete the stored messages beyond the newest 50
        for(int i=50;i<notificationMessages.size();i++) {
                // With 53 messages, indices 50 to 52, the three oldest, lose their ".ser" file and
                // their name in the saved list, though they stay in notificationMessages.
                String fileName=notificationMessages.get(i).getFilename();
                fileHelper.deleteFile(fileName+".ser");
            fileHelper.removeFromArray(messagesFilenamesArrayName,fileName);
        }
    }


    public void addMessageToUI(NotificationMessage thisMessage){
        NotificationMessageView newMessageView = new NotificationMessageView
                (this,thisMessage);

        messagesHolder.addView(newMessageView);
    }


    /**
     * Orders by time, newest first: comparing o2 to o1 reverses the natural order, so a message at
     * 2000 ms comes before one at 1000 ms. Equal times compare as 0 and keep their loaded order,
     * since Collections.sort is stable.
     */
    public class NotificationMessagesTimeComparator implements Comparator<NotificationMessage>
    {
        public int compare(NotificationMessage o1, NotificationMessage o2)
        {
            Long obj1Millis = o1.getTimeMillis();
            Long obj2Millis = o2.getTimeMillis();

            return obj2Millis.compareTo(obj1Millis);

        }
    }



}
