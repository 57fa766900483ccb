/*
 * Sends usage and device data to Firebase Realtime Database paths under the app name and the
 * current date. The constructor collects device details once, using fixed placeholder strings for
 * missing values, and loadChannelInfo copies the current channel from static fields on ViewImage.
 * report ignores every call until one named "ANONYMOUS_ID" arrives with a non-empty message; after
 * that it dispatches on the name to write status, playback, channel or live-list entries. The
 * statusSent and deviceSent flags make the playback device profile and the per-day device record
 * get written once per instance.
 */
package com.renmenia.followchannel.cache;

import android.content.Context;
import android.provider.Settings;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RetentionReporter {
    SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private Context context;
    private String density, androidVersion, deviceModel, deviceName, language, country, androidId;
    private FirebaseDatabase database;
    private String channelName, channelId, screenSize, dateKey, appName, channelCountry;
    /**
     * statusSent gates the "seeing" writes, deviceSent the device record at the end of report, and
     * anonymousIdSet whether report does anything at all.
     */
    private boolean statusSent,deviceSent=false, anonymousIdSet=false;

    private DatabaseReference currentRef;

    public RetentionReporter(Context context) {
        this.context = context;
        database = FirebaseDatabase.getInstance();
        statusSent = false;

        density = ViewImage.density+"";
        if (density.equals("")) density = "NoDensity";

        androidVersion = ChannelViewHelper.getOsVersion();
        if (androidVersion.equals("")) androidVersion = "NoAndroidVersion";

        deviceModel = ChannelViewHelper.getDeviceName();
        if (deviceModel == null || deviceModel.equals("")) deviceModel = "NoDeviceName";

        // The sanitized name serves as a database path key, while the raw model is stored only as
        // a value.
        deviceName = ChannelViewHelper.sanitizeKey(deviceModel);
        if (deviceName == null || deviceName.equals("")) deviceName = "NoDeviceName";

        language = Locale.getDefault().getDisplayLanguage(); //getDisplayLanguage
        if (language == null || language.equals("")) language = "NoDeviLanguage";

        country = ChannelViewHelper.getCountryName(context,ViewImage.countryCode);

        if (country == null || country.equals("")) country = "NoUserCountry";

        // Any failure reading the ID is caught and replaced by a placeholder, so androidId is
        // never null past the next check.
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            androidId = "UnmanageAndroidID";
        }

        if (androidId == null || androidId.equals("")) androidId = "NoAndroidID";

        appName = "FollowChannel(24)";
        // The resolved dimension is truncated to an int, so a value of 3.0 gives LARGE while 2.9
        // truncates to 2 and gives NORMAL.
        int screenSizeCode = (int) context.getResources().getDimension(R.dimen.screensize);
        screenSize = (screenSizeCode == 1) ? "SMALL" : (screenSizeCode == 2) ? "NORMAL" : (screenSizeCode == 3) ? "LARGE" : (screenSizeCode == 4) ? "XLARGE" : "unknown";
        // The slashes in the pattern make year, month and day three nested levels of each database
        // path.
        dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        loadChannelInfo();
    }

    /**
     * Copies the channel title, ID and country from ViewImage, using placeholders for empty
     * values; report calls it again whenever the title no longer matches.
     */
    public void loadChannelInfo(){
        channelName = ViewImage.channelTitle;
        if (channelName == null || channelName.equals("")) channelName = "NoChannelName";

        channelId = ViewImage.channelId;
        if (channelId == null || channelId.equals("")) channelId = "NoChannelID";

        channelCountry = ChannelViewHelper.getCountryName(context,ViewImage.channelCountry);

        if (channelCountry == null || channelCountry.equals("")) channelCountry = "NoChannelCountry";

    }

    public void report (String name,String message) {

        // An "ANONYMOUS_ID" call with an empty message turns reporting off again, and every later
        // call returns here until a non-empty one arrives.
        if(name.equals("ANONYMOUS_ID")){
            if(message.equals(""))anonymousIdSet=false;
            else anonymousIdSet=true;
        }
        if(!anonymousIdSet) return;

        // If ViewImage.channelTitle is null or empty, channelName holds the placeholder and never
        // matches, so the info is reloaded on every call.
        if(!channelName.equals(ViewImage.channelTitle)) loadChannelInfo();


        // Recomputed on each call, so writes made after midnight land under the new day.
        dateKey = dateFormat.format(new Date());
        if (dateKey == null || dateKey.equals("")) dateKey = "yyyy/MM/dd";
        // Time keys look like " - 14:05:09" and have one-second resolution, so two writes under
        // the same parent in the same second overwrite each other.
        timeFormat = new SimpleDateFormat(" - HH:mm:ss", Locale.US);
        switch (name) {
            case "control":
                String timeKey = timeFormat.format(new Date());
                if (timeKey == null || timeKey.equals("")) timeKey = "NoTime";
                currentRef = database.getReference("/Retention/" + appName + "/" + dateKey + "/" + androidId + "/Status/");
                currentRef.child(timeKey).setValue(message);
                break;

            case "seeing":
                // Each write formats the time again, so the two time keys below can differ by a
                // second if the clock ticks between them.
                if(statusSent )break;//only once
                currentRef = database.getReference("/Retention/" + appName + "/" + dateKey + "/" + androidId + "/Status/");
                currentRef.child(timeFormat.format(new Date())).setValue("Playing:"+message);

                currentRef = database.getReference("/Retention/" + appName + "/" + dateKey + "/" + androidId + "/Channels/" + channelId + "/VideoPlay/");
                currentRef.child(timeFormat.format(new Date())).setValue(message);

                // This device profile lives under a device path with no date, so later writes
                // replace earlier values for the same device.
                currentRef = database.getReference("/Devices/" + appName + "/" + deviceName + "/" + androidId + "/");
                currentRef.child("DeviceOr").setValue(deviceModel);
                currentRef.child("Android").setValue(androidVersion);
                currentRef.child("Screen resolution").setValue(ViewImage.screenWidth + " x " + ViewImage.screenHeight);
                currentRef.child("Screen size").setValue(screenSize);
                currentRef.child("Density").setValue(density);
                currentRef.child("language").setValue(language);
                currentRef.child("country").setValue(country);
                statusSent =true;
                break;

                case "onlychannel":
                // Name and country are rewritten on every call; the first-open flag is added only
                // when the message is "NEW".
                currentRef = database.getReference("/Retention/" + appName + "/" + dateKey + "/" + androidId + "/Channels/" + channelId);
                currentRef.child("name").setValue(channelName);
                currentRef.child("country").setValue(channelCountry);

                if(message.equals("NEW")) {//only set on first open
                    currentRef.child("first_open_time").setValue("true");
                }

                break;

            case "livechannel":
                // Each live entry becomes a child keyed by video ID under its channel ID.
                // Duplicate IDs in one channel keep the last title, and empty IDs go under
                // "Unknown".
                for (int i = 0; i < ViewImage.liveList.size(); i++) {
                    // A null or empty channel ID files the entry under "ChannelUnknown", and a
                    // null or empty title is stored as "NameUnknown".
                    String liveChannelId = ViewImage.liveList.get(i).getChannelId()==null||ViewImage.liveList.get(i).getChannelId().equals("")?"ChannelUnknown":ViewImage.liveList.get(i).getChannelId();
                    String videoTitle =  ViewImage.liveList.get(i).getTitle()==null||ViewImage.liveList.get(i).getTitle().equals("")?"NameUnknown":ViewImage.liveList.get(i).getTitle();
                    // A null video ID becomes "VideoUnknown", while an empty one is mapped to
                    // "Unknown" in the write below.
                    String videoId = ViewImage.liveList.get(i).getVideoId()==null?"VideoUnknown":ViewImage.liveList.get(i).getVideoId() ;
                    currentRef = database.getReference("/LiveChannels/" + appName + "/" + liveChannelId+"/");
                    currentRef.child(videoId.equals("")?"Unknown":videoId).setValue(videoTitle);
                }

                break;

            case "ANONYMOUS_ID":

                // The message is non-empty here, because the gate above returns otherwise; it
                // becomes the child key set to true.
                currentRef = database.getReference("/3KETNtlM2T").child(message);
                currentRef.setValue(true);
                break;


            default:
                break;

        }

        // Runs on the first call that passes the gate, which is the "ANONYMOUS_ID" call itself; it
        // records the device once under that day's date and sets message to an empty string.
        if(!deviceSent) {
            currentRef = database.getReference("/Retention/" + appName + "/" + dateKey + "/" + androidId + "/Device/");
            currentRef.child("density").setValue(density);
            currentRef.child("language").setValue(language);
            currentRef.child("name").setValue(deviceName);
            currentRef.child("resolution_px").setValue(ViewImage.screenWidth + " x " + ViewImage.screenHeight);
            currentRef.child("android").setValue(androidVersion);
            currentRef.child("country").setValue(country);
            currentRef.child("screen_size").setValue(screenSize);
            currentRef.child("message").setValue("");
            deviceSent=true;
        }

    }

}
