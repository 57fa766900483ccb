package com.renmenia.followchannel.cache;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.squareup.picasso.MemoryPolicy;
import com.renmenia.followchannel.BackgroundCompat;
import com.renmenia.followchannel.BaselineShiftSpan;
import com.renmenia.followchannel.DrawableCache;
import com.renmenia.followchannel.FontCache;
import com.renmenia.followchannel.R;
import com.renmenia.followchannel.StyledTypefaceSpan;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.ViewImageDialogs;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelViewHelper {

    private static AnimationDrawable loadingAnimation;
    private static int flagPosY = -1;
    public WeakReference<ViewImage> viewRef;
    public ViewImage view;
    private Picasso imageLoader;
    private Picasso fallbackImageLoader;
    private PicassoCache loaderProvider;

    public ChannelViewHelper(ViewImage view, ThumbnailCache loaderProvider, PicassoCache loaderFallback) {
        this.viewRef = new WeakReference<>(view);
        // The view field keeps a strong reference for the helper's lifetime alongside viewRef.
        this.view = viewRef.get();
        this.imageLoader = loaderProvider.getPicasso();
        // The loaderProvider field holds the fallback PicassoCache, not the ThumbnailCache
        // parameter.
        this.loaderProvider = loaderFallback;
        this.fallbackImageLoader = loaderFallback.getPicasso();
    }

    public static float addIconPadding(float width, Context context) {
        // The maximized-icon dimension is added only while ViewImage.iconsMaximized is set.
        return ViewImage.iconsMaximized ? width + context.getResources().getDimension(R.dimen.inconmaximixed) : width;
    }

    /***
     * labels
     */

    public static SpannableStringBuilder buildLabelSpannable(Context ctx, int string, String text, String cicon, String ctext) {
        // An empty text returns null, and callers must handle that. Otherwise the first character
        // of the string resource is drawn as the icon and the rest as bold text.
        if (text.equals("")) {
            return null;
        } else {
            String ms = ctx.getResources().getString(string);
            String stream = ms + text;
            int startPos = 0;
            int endPos = stream.length();
            int iconPos = 1;
            SpannableStringBuilder bui = new SpannableStringBuilder(stream);
            int iconColor = Color.parseColor(cicon);
            int textColor = Color.parseColor(ctext);
            bui.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, iconColor), startPos, iconPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            bui.setSpan(new RelativeSizeSpan(1.3f), startPos, iconPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            bui.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/robotobold.ttf"), 0, textColor), iconPos, endPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            bui.setSpan(new RelativeSizeSpan(0.9f), iconPos, endPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            bui.setSpan(new BaselineShiftSpan(0.2f), iconPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return bui;
        }
    }

    /***
     * Comments quests
     */

    public static SpannableStringBuilder buildCommentSpannable(Context ctx, int string, String text, String cicon, String ctext, int scode) {
        String ms = ctx.getResources().getString(string);
        String nextLine = (scode == 2) ? "\n" : "";
        String stream = ms + nextLine + text;
        int startPos = 0;
        int endPos = stream.length();
        int iconPos = 1;
        SpannableStringBuilder bui = new SpannableStringBuilder(stream);
        int iconColor = Color.parseColor(cicon);
        int textColor = Color.parseColor(ctext);
        bui.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, iconColor), startPos, iconPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        bui.setSpan(new RelativeSizeSpan(2f), startPos, iconPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bui.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/robotobold.ttf"), 0, textColor), iconPos, endPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        if (scode == 2) {
            bui.setSpan(new RelativeSizeSpan(0.9f), iconPos, endPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            bui.setSpan(new RelativeSizeSpan(1.0f), iconPos, endPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        }
        // The baseline shift is applied only for inline messages with text. With scode 2 the text
        // sits on its own line at 0.9 size instead.
        if (scode != 2 && !text.equals(""))
            bui.setSpan(new BaselineShiftSpan(0.5f), iconPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return bui;
    }

    /***
     * Channel Details
     */

    public static SpannableStringBuilder buildDetailSpannable(Context ctx, String iconChannelTopic, String topicName, String iconChannelLocation, String channelCountry) {

        String iconStart = ctx.getResources().getString(R.string.icon_barr);
        String stream = iconStart + iconChannelTopic + topicName + "\n" + iconStart + iconChannelLocation + channelCountry;

        // offsets: end of the topic icon, end of the topic name, end of the location icon
        int startPos = 0;
        int textSz = 1;
        int iconPos = textSz + iconChannelTopic.length();
        int textTp = iconPos + topicName.length();
        // The offsets assume R.string.icon_barr is exactly one character, since textSz is fixed at
        // 1. With a one-character topic icon and topicName "Music", iconPos is 2 and textTp is 7;
        // the newline sits at 7 and the second bar at 8, which is why the bar span runs from
        // textTp + 1 to textTp + 2.
        int tPos = textTp + iconChannelLocation.length() + 1;

        SpannableStringBuilder bui = new SpannableStringBuilder(stream);
        int text1Color = Color.parseColor("#f2e2ce");
        int text2Color = Color.parseColor("#a8a8a8");
        bui.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, 1934468863), startPos, textSz, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        bui.setSpan(new RelativeSizeSpan(1.0f), startPos, textSz, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bui.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, text1Color), textSz, iconPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        bui.setSpan(new RelativeSizeSpan(1.3f), textSz, iconPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bui.setSpan(new ForegroundColorSpan(text2Color), iconPos, textTp, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bui.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, 1934468863), textTp + 1, textTp + 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        bui.setSpan(new RelativeSizeSpan(1.0f), textTp + 1, textTp + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bui.setSpan(new ForegroundColorSpan(text1Color), textTp + 2, tPos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bui.setSpan(new ForegroundColorSpan(text2Color), tPos + 1, tPos + channelCountry.length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return bui;
    }

    /***
     * Item Stats
     */

    public static SpannableStringBuilder buildStatsSpannable(Context ctx, String date, String views, String like, String dislike, String iconReplyHide) {

        int startPos = 0;
        String separator = System.getProperty("line.separator");
        String v = ctx.getResources().getString(R.string.published);
        String i = formatDate(date, DateFormat.MEDIUM);
        String t = v + i + separator;
        String p2 = views + ctx.getResources().getString(R.string.views);
        String t2 = t + p2 + separator;
        // position of the like icon
        int p2EndPos = t2.length();
        String p3 = ctx.getResources().getString(R.string.icon_like) + like + "     ";
        String t3 = t2 + p3;
        // position of the dislike icon
        int p3EndPos = t3.length();
        String p4 = ctx.getResources().getString(R.string.icon_dislike) + dislike + separator;
        String t4 = t3 + p4;
        // position of the reply icon
        int p4EndPos = t4.length();

        String t5 = t4 + ctx.getResources().getString(R.string.icon_reply_hide) + iconReplyHide;
        int whiteColor = Color.parseColor("#BFFFFFFF");

        int yellowColor = Color.parseColor("#73ff0000");
        int orangeColor = Color.parseColor("#734da6ff");
        int purpleColor = Color.parseColor("#6600ff00");
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(t5);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(whiteColor), startPos, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Each icon span covers one character at the recorded offset, so the like, dislike and
        // reply icon strings must each be exactly one character long.
        spannableStringBuilder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, orangeColor), p2EndPos, p2EndPos + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new RelativeSizeSpan(1.5f), p2EndPos, p2EndPos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, yellowColor), p3EndPos, p3EndPos + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new RelativeSizeSpan(1.5f), p3EndPos, p3EndPos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, purpleColor), p4EndPos, p4EndPos + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new RelativeSizeSpan(1.5f), p4EndPos, p4EndPos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(purpleColor), p4EndPos, p4EndPos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableStringBuilder;

    }

    /***
     * Links
     */

    public static SpannableStringBuilder buildLinkSpannable(String format, String title, String link) {
        SpannableStringBuilder spannableStringBuilder = null;
        String tt = String.format(format, title, link);
        int linkColor = Color.parseColor("#4394be");
        int textColor = Color.parseColor("#D9ffffff");
        int whiteColor = Color.parseColor("#ffffff");

        spannableStringBuilder = new SpannableStringBuilder(tt);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(whiteColor), 0, tt.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // indexOf styles the first occurrence. The format must yield text that contains both title
        // and link, and if title also appears earlier in the format, that earlier copy is the one
        // styled.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(whiteColor), tt.indexOf(title), tt.indexOf(title) + title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new UnderlineSpan(), tt.indexOf(link), tt.indexOf(link) + link.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(linkColor), tt.indexOf(link), tt.indexOf(link) + link.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return spannableStringBuilder;
    }

    /***
     * Texts
     */

    public static SpannableStringBuilder buildTextSpannable(String iconStart, String t1, String iconText2, String t2, String iconText3, String t3, String topicName, String channelCountry) {

        String stream = iconStart + t1 + "\n" + iconText2 + t2 + "\n" + iconText3 + t3 + "\n" + topicName + channelCountry;

        int startPos = 0;
        int endPos1 = iconStart.length();
        int endPos2 = endPos1 + t1.length();
        int endPos3 = endPos2 + iconText2.length();
        int endPos4 = endPos3 + t2.length();
        int endPos5 = endPos4 + iconText3.length();
        int endPos6 = endPos5 + t3.length();
        int endPos7 = endPos6 + topicName.length();
        int endPos8 = endPos7 + channelCountry.length();

        SpannableStringBuilder bui = new SpannableStringBuilder(stream);
        int text1Color = Color.parseColor("#f2e2ce");
        int text2Color = Color.parseColor("#a8a8a8");
        bui.setSpan(new ForegroundColorSpan(text1Color), startPos, endPos1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bui.setSpan(new ForegroundColorSpan(text1Color), endPos1, endPos2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The +1, +2 and +3 shifts skip the newlines inserted between the groups. Each later
        // offset is one position further than the plain length sums.
        bui.setSpan(new ForegroundColorSpan(text1Color), endPos2 + 1, endPos3 + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bui.setSpan(new ForegroundColorSpan(text2Color), endPos3 + 1, endPos4 + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bui.setSpan(new ForegroundColorSpan(text1Color), endPos4 + 2, endPos5 + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bui.setSpan(new ForegroundColorSpan(text2Color), endPos5 + 2, endPos6 + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bui.setSpan(new ForegroundColorSpan(text1Color), endPos6 + 3, endPos7 + 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bui.setSpan(new ForegroundColorSpan(text2Color), endPos7 + 3, endPos8 + 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return bui;
    }

    public static SpannableStringBuilder buildHighlightSpannable(String iconStart, String t1, String iconText2, String channelCountry, boolean fav) {

        String stream = iconStart + t1 + "\n" + iconText2 + channelCountry;


        int endPos = iconStart.length();
        int endPos2 = endPos + t1.length();
        // The +1 accounts for the newline between t1 and the second icon.
        int endPos3 = endPos2 + iconText2.length() + 1;
        int endPos4 = endPos3 + channelCountry.length();

        SpannableStringBuilder bui = new SpannableStringBuilder(stream);
        int text1Color = Color.parseColor(fav ? "#E6f2e2ce" : "#fff2e2ce");
        int text2Color = Color.parseColor("#D9ffffff");

        bui.setSpan(new ForegroundColorSpan(text2Color), 0, endPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bui.setSpan(new ForegroundColorSpan(text1Color), endPos, endPos2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bui.setSpan(new ForegroundColorSpan(text1Color), endPos2 + 1, endPos3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bui.setSpan(new ForegroundColorSpan(text2Color), endPos3, endPos4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return bui;
    }

    public static String getCountryCode(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            // The SIM country is preferred. The network country is not used on CDMA phones, and
            // only two-letter codes are accepted. Locale.US keeps the upper-casing independent of
            // the device language. Any exception, or no usable code, returns the literal string
            // "null".
            if (simCountry != null && simCountry.length() == 2) {
                return simCountry.toUpperCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available

                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {

        }
        return "null";
    }


    private static String readRawResource(Context context, int id) {

        InputStream inputStream = context.getResources().openRawResource(id);

        byte[] bb;
        try {
            bb = new byte[inputStream.available()];
            inputStream.read(bb);
            inputStream.close();
            return new String(bb, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    public static String getTimeAgo(Context context, String entryDateString) {
        // The trailing Z is matched as a literal, so the formatter is set to UTC, the zone it
        // names.
        final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        Date entryDate;
        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        long millis;
        try {
            entryDate = dateFormatter.parse(entryDateString);
            millis = getTodayMidnight().getTime() - entryDate.getTime();
        } catch (ParseException e) {
            millis = 0;
        }
        // An entry later than today's midnight gives a negative difference, so anything from today
        // reads as the "today" string.
        if (millis < 0) {
            return context.getString(R.string.ago_dd_today);
        } else {
            // The count starts at today's local midnight and has one day added. For example, 400
            // days gives 1 year; 45 gives 1 month (45 / 30); 20 gives 2 weeks (20 / 7); 3 gives 3
            // days. A parse failure leaves millis at 0, so dd is 1 and the result is the singular
            // day string.
            long dd = TimeUnit.MILLISECONDS.toDays(millis);
            dd += 1;
            int y = (int) ((int)dd / 365);
            int m = (int) ((int)dd % 365) / 30;
            int d = (((int) dd % 365) % 30) / 7;
            int z = (((int) dd % 365) % 30) % 7;
            if (y == 1) {
                return context.getString(R.string.ago_yyy_singular, String.valueOf(y));
            } else if (y > 1) {
                return context.getString(R.string.ago_yyy_plural, String.valueOf(y));
            } else if (m == 1) {
                return context.getString(R.string.ago_MM_singular, String.valueOf(m));
            } else if (m > 1) {
                return context.getString(R.string.ago_MM_plural, String.valueOf(m));
            } else if (d == 1) {
                return context.getString(R.string.ago_SM_singular, String.valueOf(d));
            } else if (d > 1) {
                return context.getString(R.string.ago_SM_plural, String.valueOf(d));
            } else if (z == 1) {
                return context.getString(R.string.ago_dd_singular, String.valueOf(z));
            } else {
                return context.getString(R.string.ago_dd_plural, String.valueOf(z));
            }
        }
    }

    public static String getYoutubeVideoId(String url) {
        String pattern = "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\u200C\u200B2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(url);
        if (matcher.find()) {
            return matcher.group();
        } else {
            return null;
        }

    }

    public static String formatDate(String entryDateString, int dateStyle) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date entryDate = null;
        try {
            entryDate = dateFormatter.parse(entryDateString);
        } catch (ParseException e) {
            entryDate = null;
        }
        DateFormat df = DateFormat.getDateInstance(dateStyle);

        return df.format(entryDate);
    }

    /**
     * Start of the current day in the default time zone.
     */
    public static Date getTodayMidnight() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static void recycleFrames(AnimationDrawable anim) {
        for (int i = 0; i < anim.getNumberOfFrames(); i++) {
            Drawable d = anim.getFrame(i);
            // Only bitmap frames are recycled, while callbacks are cleared on every frame and on
            // the animation so none of them keeps a reference to a view.
            if (d instanceof BitmapDrawable)
                ((BitmapDrawable) d).getBitmap().recycle();
            d.setCallback(null);
        }
        anim.setCallback(null);
    }

    public static void setupPopupWindow(Window window, int x, int y, float width, float height, Drawable bc, int gravity) {
        WindowManager.LayoutParams wlp = window.getAttributes();
        // START is always added, so x is measured from the start edge whatever gravity the caller
        // passes.
        wlp.gravity = gravity | Gravity.START;

        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wlp.y = y;
        wlp.x = x;
        wlp.width = (int) width;
        wlp.height = (int) height;
        wlp.dimAmount = 0;
        window.setAttributes(wlp);
        window.setBackgroundDrawable(bc);

        // FLAG_NOT_TOUCH_MODAL lets touches outside the popup reach the windows behind it, and
        // FLAG_WATCH_OUTSIDE_TOUCH still delivers an ACTION_OUTSIDE event to it.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

    }

    public static SpannableStringBuilder buildMessageSpannable(Context ctx, int string, String text, String cicon, String ctext, int scode) {
        String ms = ctx.getResources().getString(string);
        String nextLine = (scode == 2) ? "\n" : "";
        String stream = ms + nextLine + text;
        int startPos = 0;
        int endPos = stream.length();
        // Null is returned only when both the resource string and the text are empty. iconPos 1
        // assumes the stream is at least one character long.
        if (endPos <= 0)
            return null;
        int iconPos = 1;
        SpannableStringBuilder bui = new SpannableStringBuilder(stream);
        int iconColor = Color.parseColor(cicon);
        int textColor = Color.parseColor(ctext);
        bui.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, iconColor), startPos, iconPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        bui.setSpan(new RelativeSizeSpan(1.0f), startPos, iconPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bui.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/robotobold.ttf"), 0, textColor), iconPos, endPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        bui.setSpan(new RelativeSizeSpan(1.0f), iconPos, endPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return bui;
    }

    public static String getOsVersion() {
        // For example "13 (33)", the release name followed by the API level.
        String version = Build.VERSION.RELEASE;
        version += " (" + Build.VERSION.SDK_INT + ")";
        return version;
    }

    public static String getCountryName(Context context, String channelCountryCode) {
        String notavailable = "...";
        try {
            // The raw resource is read and parsed again on every call. Entries that lack iso2 are
            // skipped by the inner catch. Returns "..." when the code is not found or the table
            // cannot be parsed.
            final JSONArray jsonArray = new JSONArray(readRawResource(context, R.raw.countries));
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    String countryCodeIso2 = jsonObject.getString("iso2");
                    if (channelCountryCode.equals(countryCodeIso2)) {
                        String countryName = jsonObject.getString("ctry");
                        return countryName;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notavailable;
    }

    public static String formatIsoDuration(String duration) {
        boolean hasHours = duration.contains("H");
        boolean hasMinutes = duration.contains("M");
        boolean hasSeconds = duration.contains("S");
        String formattedStamp = "";
        if (hasHours) {
            // Each part is read between the previous designator and its own letter, and one-digit
            // values are zero padded. "PT1H2M3S" gives "01:02:03", "PT15M" gives "00:15:00" and
            // "PT45S" gives "00:00:45". Longer values are kept as they are, so "PT125M" gives
            // "00:125:00".
            String stamp = duration.substring((duration.indexOf("T") + 1), duration.indexOf("H"));
            stamp = (stamp.length() == 1) ? ("0" + stamp) : stamp;
            formattedStamp += (stamp + ":");
        } else {
            formattedStamp += ("" + "00:");
        }

        if (hasMinutes) {
            String splitter = (hasHours) ? "H" : "T";
            String stamp = duration.substring((duration.indexOf(splitter) + 1), duration.indexOf("M"));
            stamp = (stamp.length() == 1) ? ("0" + stamp) : stamp;
            formattedStamp += (stamp + ":");
        } else {
            formattedStamp += ("00:");
        }

        if (hasSeconds) {
            String splitter;
            if (hasHours) {
                splitter = (hasMinutes) ? "M" : "H";
            } else {
                splitter = (hasMinutes) ? "M" : "T";
            }

            String stamp = duration.substring((duration.indexOf(splitter) + 1), duration.indexOf("S"));
            stamp = (stamp.length() == 1) ? ("0" + stamp) : stamp;
            formattedStamp += (stamp);
        } else
            formattedStamp += ("00");


        return formattedStamp;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive, so a model that already starts with the manufacturer
        // name is not repeated.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String capitalize(String s) {
        // Null and empty input both give "", and only the first character is changed.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    private static void loadFlagPosition(Context context, String channelCountryCode) {
        // The position is reset first so that a code missing from the table leaves -1 and the
        // plain flag is used. flagPosY is static, so loadFlagImage must read it right after this
        // call on the same thread.
        flagPosY = -1;
        try {
            final JSONArray jsonArray = new JSONArray(readRawResource(context, R.raw.countries));
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    String countryCodeIso2 = jsonObject.getString("iso2");
                    if (channelCountryCode.equals(countryCodeIso2)) {
                        flagPosY = jsonObject.getInt("posy");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String sanitizeKey(String key) {
        // The characters . $ # [ ] / are removed, the result is trimmed, and runs of ASCII spaces
        // are collapsed to one. "  x..y   z# " becomes "xy z". A key that ends up empty becomes
        // "unknown".
        key = key.replaceAll("[.$#\\[\\]/]", "");
        String unicodeSpaces = key.trim().replaceAll("( )+", " ");
        if (unicodeSpaces.equals(""))
            return "unknown";
        return unicodeSpaces;
    }

    public static void placeholder() {


    }

    public void loadIconImage(Context ctx, int ensign, ImageView ico) {
        imageLoader.load(ensign).fit().centerCrop().placeholder((ensign == R.drawable.link) ? BackgroundCompat.loadDrawable(ctx, R.drawable.link) : DrawableCache.getInstance().loadDrawable(ctx, R.drawable.flag)).into(ico);
    }

    public void loadFlagImage(Context ctx, String code, ImageView ico2) {
        loadFlagPosition(ctx, code);
        // crop the flag out of the flags sprite when its position is known
        ((flagPosY != -1) ? imageLoader.load(R.drawable.flags).placeholder(DrawableCache.getInstance().loadDrawable(ctx, R.drawable.flag)).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).transform(new CropTransformation(0, flagPosY, 25, 17)) : imageLoader.load(R.drawable.flag).placeholder(DrawableCache.getInstance().loadDrawable(ctx, R.drawable.flag))).into(ico2);
    }

    public void loadChannelImage(Context ctx, String iurl, ImageView iconChannel, Drawable flag) {
        // An empty URL is turned into null before it is handed to the loader.
        if (iurl.equals("")) iurl = null;
        else {
            // Only the text before the first "=w" is kept, and anything after it is replaced by
            // the thumbnail width. "x=w88-c-k" becomes "x=w" plus thumbnailWidth. If the rewrite
            // throws, iurl stays as it was.
            if (iurl.contains("=w")) {
                try {
                    String ww = iurl.split("=w")[0];
                    iurl = ww + "=w" + ViewImage.thumbnailWidth;
                } catch (Exception ignore) {
                }
            } else if (iurl.contains("/w") && iurl.contains("-fcrop")) {
                // The width segment is cut back to the last "/w" before "-fcrop", and the rest
                // after the first "-fcrop" is kept. ".../w88-h88-fcrop64=1" becomes ".../w" plus
                // thumbnailWidth plus "-fcrop64=1". If "/w" occurs only after "-fcrop", substring
                // throws and the URL is left unchanged.
                try {
                    String ww1 = iurl.split("-fcrop")[0];
                    String ww2 = iurl.split("-fcrop")[1];
                    String ww11 = ww1.substring(0, ww1.lastIndexOf("/w"));
                    iurl = ww11 + "/w" + ViewImage.thumbnailWidth + "-fcrop" + ww2;
                } catch (Exception ignore) {
                }
            }
        }
        imageLoader.load(iurl).placeholder(flag != null ? flag : DrawableCache.getInstance().loadDrawable(ctx, R.drawable.iconchannel)).memoryPolicy(MemoryPolicy.NO_STORE, MemoryPolicy.NO_CACHE).tag("ImagewallView").into(iconChannel);
    }

    /**
     * The circle transformation is applied only when current is true. A null flag falls back to
     * the iconchannel drawable.
     */
    public void loadCircleChannelImage(Context ctx, String iurl, ImageView iconChannel, Drawable flag, boolean current) {
        (current ? imageLoader.load(iurl).placeholder(flag != null ? flag : DrawableCache.getInstance().loadDrawable(ctx, R.drawable.iconchannel)).transform(new CircleTransformation()) : imageLoader.load(iurl).placeholder(flag != null ? flag : DrawableCache.getInstance().loadDrawable(ctx, R.drawable.iconchannel))).tag("ImageChannel").into(iconChannel);
    }

    public void sizeDialog(DialogInterface dialogc, int width, int height) {
        Window window = ((Dialog) dialogc).getWindow();
        window.setLayout(width, height);
        final DialogInterface dialogInterface = dialogc;
        // Any touch on the dialog's root view dismisses it. Returning false leaves the event
        // unconsumed.
        window.getDecorView().getRootView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                dialogInterface.dismiss();
                v.performClick();
                return false;
            }
        });
    }

    public void startLoadingAnimation(ImageView imageView) {
        // The animation is static and shared by all helpers. Starting again replaces the
        // reference, so only the latest animation is reached by stopLoadingAnimation. Eight frames
        // at 250 ms give a 2 s loop that repeats.
        loadingAnimation = new AnimationDrawable();
        loadingAnimation.setOneShot(false);
        loadingAnimation.addFrame(this.view.getResources().getDrawable(R.drawable.a1), 250);
        loadingAnimation.addFrame(this.view.getResources().getDrawable(R.drawable.a2), 250);
        loadingAnimation.addFrame(this.view.getResources().getDrawable(R.drawable.a3), 250);
        loadingAnimation.addFrame(this.view.getResources().getDrawable(R.drawable.a4), 250);
        loadingAnimation.addFrame(this.view.getResources().getDrawable(R.drawable.a5), 250);
        loadingAnimation.addFrame(this.view.getResources().getDrawable(R.drawable.a6), 250);
        loadingAnimation.addFrame(this.view.getResources().getDrawable(R.drawable.a7), 250);
        loadingAnimation.addFrame(this.view.getResources().getDrawable(R.drawable.a8), 250);
        BackgroundCompat.setBackgroundCompat(imageView, loadingAnimation);
        imageView.setVisibility(View.VISIBLE);
        loadingAnimation.start();
    }

    public void stopLoadingAnimation(ImageView imageView) {
        // The null check makes a second stop call do nothing. The frames' bitmaps belong to the
        // resources' drawable cache, which the next start draws from, so they are not recycled;
        // only the animation lets go of its callback. The background is cleared in every case.
        if (loadingAnimation != null) {
            loadingAnimation.stop();
            loadingAnimation.setCallback(null);
            System.gc();
            loadingAnimation = null;
        }
        BackgroundCompat.setBackgroundCompat(imageView, null);
    }

    public void loadImageWithCallback(String uri, ImageView view, Drawable flag, String tag, final Dialog loadingDialog, ImageView iconChannelDialog, final ViewImageDialogs dialogs) {
        // The loading dialog is shown only after the image loads, and errors are ignored.
        fallbackImageLoader.load(uri).placeholder(flag).tag(tag).into(view, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    public static class CircleTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Centre-crops to a square before masking. A 200 by 120 source gives size 120, x 40
            // and y 0, and a circle of radius 60.
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            if (squaredBitmap != source) {
                source.recycle();
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
            squaredBitmap.recycle();
            return bitmap;

        }

        @Override
        public String key() {
            // Picasso includes this key in the cache key of transformed images, so it must differ
            // from any other transformation's key.
            return "circle";
        }
    }


}
