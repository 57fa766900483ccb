/*
 * Builds styled SpannableStringBuilder texts for labels, comments, channel details, stats, links
 * and messages by joining icon glyph strings with text and laying typeface, size, color and
 * baseline spans over character offsets worked out from the pieces' lengths. It also offers date,
 * duration, country, device and key string helpers, and loads icons, flags and channel images
 * through Picasso. An instance holds two Picasso loaders, one taken from the ThumbnailCache and
 * one from the PicassoCache, plus the ViewImage whose resources supply the loading animation
 * frames. Two static fields are shared by all instances: the current loading animation, which
 * startLoadingAnimation replaces and stopLoadingAnimation clears, and the flag offset, which
 * loadFlagPosition writes just before loadFlagImage reads it. Country lookups parse the raw
 * countries JSON resource again on every call.
 */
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

    /**
     * Static, so it is shared by every helper: startLoadingAnimation overwrites it and
     * stopLoadingAnimation acts on whichever animation was stored last.
     */
    private static AnimationDrawable loadingAnimation;
    /**
     * Vertical offset of a flag inside the flags sprite. A value of -1 means no entry was found,
     * and loadFlagImage then falls back to the plain flag drawable.
     */
    private static int flagPosY = -1;
    public WeakReference<ViewImage> viewRef;
    /**
     * Read once from viewRef when the helper is built. startLoadingAnimation uses it only to reach
     * the resources for the animation frames.
     */
    public ViewImage view;
    /**
     * Picasso from the ThumbnailCache. It serves the icon, flag and channel image loads.
     */
    private Picasso imageLoader;
    /**
     * Picasso from the PicassoCache. Only loadImageWithCallback uses it.
     */
    private Picasso fallbackImageLoader;
    private PicassoCache picassoCache;

    public ChannelViewHelper(ViewImage view, ThumbnailCache thumbnailCache, PicassoCache picassoCache) {
        this.viewRef = new WeakReference<>(view);
        this.view = viewRef.get();
        this.imageLoader = thumbnailCache.getPicasso();
        this.picassoCache = picassoCache;
        this.fallbackImageLoader = picassoCache.getPicasso();
    }

    /**
     * Adds the inconmaximixed dimension only while ViewImage.iconsMaximized is set. For example, a
     * size of 12 with a dimension of 4 gives 16; otherwise the size is returned unchanged.
     */
    public static float addIconPadding(float size, Context context) {
        return ViewImage.iconsMaximized ? size + context.getResources().getDimension(R.dimen.inconmaximixed) : size;
    }

    /***
     * labels
     */

    public static SpannableStringBuilder buildLabelSpannable(Context ctx, int iconStringRes, String text, String iconColorHex, String textColorHex) {
        // An empty text gives null instead of a builder that would hold only the icon, so callers
        // must handle null. A null text throws a NullPointerException from equals.
        if (text.equals("")) {
            return null;
        } else {
            String icon = ctx.getResources().getString(iconStringRes);
            String stream = icon + text;
            int startPos = 0;
            int endPos = stream.length();
            // Index 1 marks the end of the icon, so the icon resource string is assumed to be a
            // single character. Everything after it is treated as text.
            int iconPos = 1;
            SpannableStringBuilder builder = new SpannableStringBuilder(stream);
            int iconColor = Color.parseColor(iconColorHex);
            int textColor = Color.parseColor(textColorHex);
            // The icon character gets the icon font in iconColor and is enlarged; the remaining
            // characters get the bold font in textColor, are shrunk to 0.9 and are shifted by the
            // baseline span.
            builder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, iconColor), startPos, iconPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(1.3f), startPos, iconPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            builder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/robotobold.ttf"), 0, textColor), iconPos, endPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(0.9f), iconPos, endPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            builder.setSpan(new BaselineShiftSpan(0.2f), iconPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return builder;
        }
    }

    /***
     * Comments quests
     */

    public static SpannableStringBuilder buildCommentSpannable(Context ctx, int iconStringRes, String text, String iconColorHex, String textColorHex, int scode) {
        String icon = ctx.getResources().getString(iconStringRes);
        // With scode 2 a newline goes between icon and text. Because iconPos stays 1, the newline
        // falls inside the text spans. Icon "X" with text "Hi" gives "X\nHi", and the text spans
        // run from 1 to 4.
        String nextLine = (scode == 2) ? "\n" : "";
        String stream = icon + nextLine + text;
        int startPos = 0;
        int endPos = stream.length();
        int iconPos = 1;
        SpannableStringBuilder builder = new SpannableStringBuilder(stream);
        int iconColor = Color.parseColor(iconColorHex);
        int textColor = Color.parseColor(textColorHex);
        builder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, iconColor), startPos, iconPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(2f), startPos, iconPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/robotobold.ttf"), 0, textColor), iconPos, endPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // The text is sized 0.9 when it sits on its own line (scode 2) and 1.0 when it follows the
        // icon inline.
        if (scode == 2) {
            builder.setSpan(new RelativeSizeSpan(0.9f), iconPos, endPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            builder.setSpan(new RelativeSizeSpan(1.0f), iconPos, endPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        }
        // The baseline shift is applied only in the inline layout, and only when there is text for
        // it to act on.
        if (scode != 2 && !text.equals(""))
            builder.setSpan(new BaselineShiftSpan(0.5f), iconPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /***
     * Channel Details
     */

    public static SpannableStringBuilder buildDetailSpannable(Context ctx, String icon, String label, String count, String countLabel) {

        // Both lines open with this bar glyph, which gets the icon font in the 0x734DA6FF color at
        // both positions.
        String iconStart = ctx.getResources().getString(R.string.icon_barr);
        String stream = iconStart + icon + label + "\n" + iconStart + count + countLabel;

        // offsets: end of the bar, end of the icon, end of the label
        int startPos = 0;
        int barEnd = 1;
        int iconPos = barEnd + icon.length();
        int textTp = iconPos + label.length();
        // The offsets assume R.string.icon_barr is exactly one character, since barEnd is fixed at
        // 1. With a one-character icon and label "Music", iconPos is 2 and textTp is 7;
        // the newline sits at 7 and the second bar at 8, which is why the bar span runs from
        // textTp + 1 to textTp + 2.
        int tPos = textTp + count.length() + 1;

        SpannableStringBuilder builder = new SpannableStringBuilder(stream);
        int text1Color = Color.parseColor("#f2e2ce");
        int text2Color = Color.parseColor("#a8a8a8");
        builder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, 0x734DA6FF), startPos, barEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(1.0f), startPos, barEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The icon after the first bar gets the icon font at 1.3 size, and the label after it is
        // drawn in the grey text2Color.
        builder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, text1Color), barEnd, iconPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(1.3f), barEnd, iconPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(text2Color), iconPos, textTp, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, 0x734DA6FF), textTp + 1, textTp + 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(1.0f), textTp + 1, textTp + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The count runs from textTp + 2 to tPos + 1. With textTp 7 and count "12", tPos is 10, so
        // the count covers 9 and 10 and the count label starts at 11 in the grey color.
        builder.setSpan(new ForegroundColorSpan(text1Color), textTp + 2, tPos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(text2Color), tPos + 1, tPos + countLabel.length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return builder;
    }

    /***
     * Item Stats
     */

    public static SpannableStringBuilder buildStatsSpannable(Context ctx, String date, String views, String like, String dislike, String commentCount) {

        int startPos = 0;
        // Every position below is measured from the strings actually concatenated, so the
        // separator length and the resource lengths do not shift the spans. Only the icons are
        // assumed to be one character, since each icon span ends at position + 1.
        String separator = System.getProperty("line.separator");
        String publishedLabel = ctx.getResources().getString(R.string.published);
        // The date line reads the published label followed by the date in the medium style of the
        // default locale.
        String publishedDate = formatDate(date, DateFormat.MEDIUM);
        String dateLine = publishedLabel + publishedDate + separator;
        String viewsText = views + ctx.getResources().getString(R.string.views);
        String upToViews = dateLine + viewsText + separator;
        // position of the like icon
        int likeIconPos = upToViews.length();
        // Five spaces separate the like count from the dislike icon on the same line.
        String likeText = ctx.getResources().getString(R.string.icon_like) + like + "     ";
        String upToLike = upToViews + likeText;
        // position of the dislike icon
        int dislikeIconPos = upToLike.length();
        String dislikeText = ctx.getResources().getString(R.string.icon_dislike) + dislike + separator;
        String upToDislike = upToLike + dislikeText;
        // position of the reply icon
        int replyIconPos = upToDislike.length();

        String fullText = upToDislike + ctx.getResources().getString(R.string.icon_reply_hide) + commentCount;
        int whiteColor = Color.parseColor("#BFFFFFFF");

        int dislikeColor = Color.parseColor("#73ff0000");
        int likeColor = Color.parseColor("#734da6ff");
        int replyColor = Color.parseColor("#6600ff00");
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(fullText);
        // A white color covers the whole text first. The like, dislike and reply icon characters
        // then get their own font, color and 1.5 size spans on top of it.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(whiteColor), startPos, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, likeColor), likeIconPos, likeIconPos + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new RelativeSizeSpan(1.5f), likeIconPos, likeIconPos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, dislikeColor), dislikeIconPos, dislikeIconPos + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new RelativeSizeSpan(1.5f), dislikeIconPos, dislikeIconPos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, replyColor), replyIconPos, replyIconPos + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new RelativeSizeSpan(1.5f), replyIconPos, replyIconPos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The reply icon gets a ForegroundColorSpan in replyColor besides the color carried by its
        // typeface span.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(replyColor), replyIconPos, replyIconPos + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableStringBuilder;

    }

    /***
     * Links
     */

    public static SpannableStringBuilder buildLinkSpannable(String format, String title, String link) {
        // The format is expected to place title and link as its two arguments. Spans are found
        // with indexOf, so the first occurrence is styled. If title or link is missing from the
        // result, indexOf gives -1 and setSpan throws.
        String text = String.format(format, title, link);
        int linkColor = Color.parseColor("#4394be");
        int whiteColor = Color.parseColor("#ffffff");

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(whiteColor), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The title keeps white, and the link is underlined and drawn in linkColor.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(whiteColor), text.indexOf(title), text.indexOf(title) + title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new UnderlineSpan(), text.indexOf(link), text.indexOf(link) + link.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(linkColor), text.indexOf(link), text.indexOf(link) + link.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return spannableStringBuilder;
    }

    /***
     * Texts
     */

    public static SpannableStringBuilder buildTextSpannable(String iconStart, String t1, String iconText2, String t2, String iconText3, String t3, String iconText4, String t4) {

        // Builds four lines, each an icon-like prefix followed by its text.
        String stream = iconStart + t1 + "\n" + iconText2 + t2 + "\n" + iconText3 + t3 + "\n" + iconText4 + t4;

        int startPos = 0;
        // These ends are running totals of the piece lengths without the newlines, so each later
        // span adds the number of newlines before it (+1, +2, +3). With iconStart "A" and t1 "bc",
        // endPos2 is 3, the newline sits at 3 and iconText2 starts at 4.
        int endPos1 = iconStart.length();
        int endPos2 = endPos1 + t1.length();
        int endPos3 = endPos2 + iconText2.length();
        int endPos4 = endPos3 + t2.length();
        int endPos5 = endPos4 + iconText3.length();
        int endPos6 = endPos5 + t3.length();
        int endPos7 = endPos6 + iconText4.length();
        int endPos8 = endPos7 + t4.length();

        SpannableStringBuilder builder = new SpannableStringBuilder(stream);
        int text1Color = Color.parseColor("#f2e2ce");
        int text2Color = Color.parseColor("#a8a8a8");
        // The prefixes and the first text use text1Color, and texts two to four use the grey
        // text2Color.
        builder.setSpan(new ForegroundColorSpan(text1Color), startPos, endPos1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(text1Color), endPos1, endPos2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(text1Color), endPos2 + 1, endPos3 + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(text2Color), endPos3 + 1, endPos4 + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(text1Color), endPos4 + 2, endPos5 + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(text2Color), endPos5 + 2, endPos6 + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(text1Color), endPos6 + 3, endPos7 + 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(text2Color), endPos7 + 3, endPos8 + 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return builder;
    }

    public static SpannableStringBuilder buildHighlightSpannable(String iconStart, String t1, String iconText2, String t2, boolean fav) {

        // Builds two lines: iconStart + t1, then iconText2 + t2.
        String stream = iconStart + t1 + "\n" + iconText2 + t2;


        int endPos = iconStart.length();
        int endPos2 = endPos + t1.length();
        // Unlike buildTextSpannable, the newline is already counted here, so endPos3 is the true
        // end of iconText2 and the last two spans need no shift.
        int endPos3 = endPos2 + iconText2.length() + 1;
        int endPos4 = endPos3 + t2.length();

        SpannableStringBuilder builder = new SpannableStringBuilder(stream);
        // fav only changes the alpha of the text1 color; both prefixes use text2Color.
        int text1Color = Color.parseColor(fav ? "#E6f2e2ce" : "#fff2e2ce");
        int text2Color = Color.parseColor("#D9ffffff");

        builder.setSpan(new ForegroundColorSpan(text2Color), 0, endPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(text1Color), endPos, endPos2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(text1Color), endPos2 + 1, endPos3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(text2Color), endPos3, endPos4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return builder;
    }

    /**
     * Prefers the SIM country and tries the network country only on phones that are not CDMA.
     * Either value must be two letters and is returned uppercased. Any exception is swallowed, and
     * the literal string "null" is returned when no code is found.
     */
    public static String getCountryCode(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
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


    /**
     * Sizes the buffer from available(), reads once and decodes as UTF-8. An IOException prints
     * the trace and returns null.
     */
    private static String readRawResource(Context context, int id) {

        InputStream inputStream = context.getResources().openRawResource(id);

        byte[] buffer;
        try {
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Measures from the local midnight that starts today back to the parsed entry time. A parse
     * failure counts as 0 ms, and an entry later than that midnight counts as today.
     */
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
        if (millis < 0) {
            return context.getString(R.string.ago_dd_today);
        } else {
            // One day is added, so an entry exactly at midnight reads as 1 day. Years are 365 days
            // and months 30 days. Entry 40 days back gives dd 41, which is years 0 and months 1,
            // so the singular month string is used.
            long dd = TimeUnit.MILLISECONDS.toDays(millis);
            dd += 1;
            int years = (int) dd / 365;
            int months = ((int) dd % 365) / 30;
            int weeks = (((int) dd % 365) % 30) / 7;
            int days = (((int) dd % 365) % 30) % 7;
            // The largest nonzero unit wins, in the order years, months, weeks, days. Each unit
            // picks the singular string at 1 and the plural string above 1.
            if (years == 1) {
                return context.getString(R.string.ago_yyy_singular, String.valueOf(years));
            } else if (years > 1) {
                return context.getString(R.string.ago_yyy_plural, String.valueOf(years));
            } else if (months == 1) {
                return context.getString(R.string.ago_MM_singular, String.valueOf(months));
            } else if (months > 1) {
                return context.getString(R.string.ago_MM_plural, String.valueOf(months));
            } else if (weeks == 1) {
                return context.getString(R.string.ago_SM_singular, String.valueOf(weeks));
            } else if (weeks > 1) {
                return context.getString(R.string.ago_SM_plural, String.valueOf(weeks));
            } else if (days == 1) {
                return context.getString(R.string.ago_dd_singular, String.valueOf(days));
            } else {
                return context.getString(R.string.ago_dd_plural, String.valueOf(days));
            }
        }
    }

    public static String getYoutubeVideoId(String url) {
        // A lookbehind accepts the id only after one of the listed watch, embed, short-link or
        // percent-encoded prefixes. The id runs until a #, &, ? or newline.
        String pattern = "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\u200C\u200B2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(url);
        // Only the first match is returned; null means no known prefix was found.
        if (matcher.find()) {
            return matcher.group();
        } else {
            return null;
        }

    }

    /**
     * Parses the same UTC timestamp format as getTimeAgo.
     */
    public static String formatDate(String entryDateString, int dateStyle) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date entryDate = null;
        try {
            entryDate = dateFormatter.parse(entryDateString);
        } catch (ParseException e) {
            entryDate = null;
        }
        // This formatter uses the default locale and time zone, not UTC, so a timestamp near
        // midnight UTC can show as the adjacent day.
        DateFormat df = DateFormat.getDateInstance(dateStyle);

        return df.format(entryDate);
    }

    /**
     * Midnight at the start of today in the device's default time zone.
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

    /**
     * Recycles the bitmap of every BitmapDrawable frame and detaches all callbacks, so the frames
     * cannot be drawn again after this call.
     */
    public static void recycleFrames(AnimationDrawable anim) {
        for (int i = 0; i < anim.getNumberOfFrames(); i++) {
            Drawable d = anim.getFrame(i);
            if (d instanceof BitmapDrawable)
                ((BitmapDrawable) d).getBitmap().recycle();
            d.setCallback(null);
        }
        anim.setCallback(null);
    }

    public static void setupPopupWindow(Window window, int x, int y, float width, float height, Drawable background, int gravity) {
        WindowManager.LayoutParams wlp = window.getAttributes();
        // START is always added, so x is measured from the start edge, while the passed gravity
        // sets the other axis.
        wlp.gravity = gravity | Gravity.START;

        // Dimming behind the window is turned off both by clearing the flag and by setting
        // dimAmount to 0.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wlp.y = y;
        wlp.x = x;
        wlp.width = (int) width;
        wlp.height = (int) height;
        wlp.dimAmount = 0;
        window.setAttributes(wlp);
        window.setBackgroundDrawable(background);

        // NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it, and
        // WATCH_OUTSIDE_TOUCH still reports them as outside events.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

    }

    /**
     * Same layout as buildCommentSpannable, but both parts are sized 1.0 and there is no baseline
     * shift.
     */
    public static SpannableStringBuilder buildMessageSpannable(Context ctx, int iconStringRes, String text, String iconColorHex, String textColorHex, int scode) {
        String icon = ctx.getResources().getString(iconStringRes);
        String nextLine = (scode == 2) ? "\n" : "";
        String stream = icon + nextLine + text;
        int startPos = 0;
        int endPos = stream.length();
        // The length is 0 only when the icon and the text are both empty and scode is not 2.
        if (endPos <= 0)
            return null;
        int iconPos = 1;
        SpannableStringBuilder builder = new SpannableStringBuilder(stream);
        int iconColor = Color.parseColor(iconColorHex);
        int textColor = Color.parseColor(textColorHex);
        builder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/xenixefollowc.ttf"), 0, iconColor), startPos, iconPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(1.0f), startPos, iconPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new StyledTypefaceSpan("", FontCache.loadTypeface(ctx, "fonts/robotobold.ttf"), 0, textColor), iconPos, endPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(1.0f), iconPos, endPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return builder;
    }

    /**
     * Returns the release name followed by the SDK level in parentheses.
     */
    public static String getOsVersion() {
        String version = Build.VERSION.RELEASE;
        version += " (" + Build.VERSION.SDK_INT + ")";
        return version;
    }

    /**
     * Scans the countries array for an exact, case-sensitive match on "iso2" and returns its
     * "ctry" value. Entries that fail to read are skipped, and "..." is returned when nothing
     * matches.
     */
    public static String getCountryName(Context context, String channelCountryCode) {
        String notavailable = "...";
        try {
            final JSONArray jsonArray = new JSONArray(readRawResource(context, R.raw.countries));
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    String countryCodeIso2 = jsonObject.getString("iso2");
                    if (channelCountryCode.equals(countryCodeIso2)) {
                        return jsonObject.getString("ctry");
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

    /**
     * Turns an ISO 8601 duration into HH:MM:SS, zero-padding single digits and filling missing
     * parts with 00. "PT1H2M3S" gives "01:02:03", "PT45S" gives "00:00:45" and "PT123H" gives
     * "123:00:00".
     */
    public static String formatIsoDuration(String duration) {
        boolean hasHours = duration.contains("H");
        boolean hasMinutes = duration.contains("M");
        boolean hasSeconds = duration.contains("S");
        String formattedStamp = "";
        if (hasHours) {
            String stamp = duration.substring((duration.indexOf("T") + 1), duration.indexOf("H"));
            stamp = (stamp.length() == 1) ? ("0" + stamp) : stamp;
            formattedStamp += (stamp + ":");
        } else {
            formattedStamp += ("00:");
        }

        if (hasMinutes) {
            // Each field is cut from just after the nearest marker that precedes it: T, H or M,
            // depending on which parts are present.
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

    /**
     * Avoids repeating the manufacturer when the model already begins with it. The check is
     * case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and leaves the rest as given. Null or empty input gives
     * "".
     */
    public static String capitalize(String s) {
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


    /**
     * Resets the shared offset to -1 first, so a failed lookup never leaves an earlier country's
     * offset behind. A match stores its integer "posy" and stops the scan.
     */
    private static void loadFlagPosition(Context context, String channelCountryCode) {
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

    /**
     * Removes the characters . $ # [ ] /, trims, and collapses runs of spaces (not tabs) into one.
     * "a.b  c/ " becomes "ab c"; input that ends up empty becomes "unknown".
     */
    public static String sanitizeKey(String key) {
        key = key.replaceAll("[.$#\\[\\]/]", "");
        String sanitized = key.trim().replaceAll("( )+", " ");
        if (sanitized.equals(""))
            return "unknown";
        return sanitized;
    }

    public void loadIconImage(Context ctx, int drawableRes, ImageView target) {
        // The link resource gets itself as placeholder through BackgroundCompat; every other
        // resource gets the cached flag drawable.
        imageLoader.load(drawableRes).fit().centerCrop().placeholder((drawableRes == R.drawable.link) ? BackgroundCompat.loadDrawable(ctx, R.drawable.link) : DrawableCache.getInstance().loadDrawable(ctx, R.drawable.flag)).into(target);
    }

    public void loadFlagImage(Context ctx, String code, ImageView target) {
        // Must run before the request is built, because the request reads the shared flagPosY that
        // this call sets.
        loadFlagPosition(ctx, code);
        // crop the flag out of the flags sprite when its position is known
        ((flagPosY != -1) ? imageLoader.load(R.drawable.flags).placeholder(DrawableCache.getInstance().loadDrawable(ctx, R.drawable.flag)).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).transform(new CropTransformation(0, flagPosY, 25, 17)) : imageLoader.load(R.drawable.flag).placeholder(DrawableCache.getInstance().loadDrawable(ctx, R.drawable.flag))).into(target);
    }

    public void loadChannelImage(Context ctx, String url, ImageView target, Drawable placeholder) {
        // An empty url becomes null, so Picasso starts no request and only shows the placeholder.
        if (url.equals("")) url = null;
        else {
            // Only the text before the first "=w" is kept, and anything after it is replaced by
            // the thumbnail width. "x=w88-c-k" becomes "x=w" plus thumbnailWidth. If the rewrite
            // throws, url stays as it was.
            if (url.contains("=w")) {
                try {
                    String prefix = url.split("=w")[0];
                    url = prefix + "=w" + ViewImage.thumbnailWidth;
                } catch (Exception ignore) {
                }
            } else if (url.contains("/w") && url.contains("-fcrop")) {
                try {
                    String beforeCrop = url.split("-fcrop")[0];
                    String afterCrop = url.split("-fcrop")[1];
                    String prefix = beforeCrop.substring(0, beforeCrop.lastIndexOf("/w"));
                    url = prefix + "/w" + ViewImage.thumbnailWidth + "-fcrop" + afterCrop;
                } catch (Exception ignore) {
                }
            }
        }
        // The memory cache is skipped for reading and writing. The tag groups these requests so
        // that they can be paused or cancelled together.
        imageLoader.load(url).placeholder(placeholder != null ? placeholder : DrawableCache.getInstance().loadDrawable(ctx, R.drawable.iconchannel)).memoryPolicy(MemoryPolicy.NO_STORE, MemoryPolicy.NO_CACHE).tag("ImagewallView").into(target);
    }

    /**
     * The circle transformation is applied only when circle is true. A null placeholder falls back
     * to the iconchannel drawable.
     */
    public void loadCircleChannelImage(Context ctx, String url, ImageView target, Drawable placeholder, boolean circle) {
        (circle ? imageLoader.load(url).placeholder(placeholder != null ? placeholder : DrawableCache.getInstance().loadDrawable(ctx, R.drawable.iconchannel)).transform(new CircleTransformation()) : imageLoader.load(url).placeholder(placeholder != null ? placeholder : DrawableCache.getInstance().loadDrawable(ctx, R.drawable.iconchannel))).tag("ImageChannel").into(target);
    }

    /**
     * Sets the dialog window size and dismisses the dialog on any touch of its root view.
     * Returning false lets the touch continue to other handlers.
     */
    public void sizeDialog(DialogInterface dialog, int width, int height) {
        Window window = ((Dialog) dialog).getWindow();
        window.setLayout(width, height);
        window.getDecorView().getRootView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.dismiss();
                v.performClick();
                return false;
            }
        });
    }

    public void startLoadingAnimation(ImageView imageView) {
        // Eight frames of 250 ms looping without end make a 2-second cycle. A new animation is
        // built on each call and stored in the shared field.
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
        // The animation is set as the background and the view is made visible before start, so the
        // first frame shows right away.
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

    /**
     * Uses the PicassoCache loader. The loading dialog is shown only after the image loads
     * successfully, and a failed load does nothing.
     */
    public void loadImageWithCallback(String uri, ImageView target, Drawable placeholder, String tag, final Dialog loadingDialog, ImageView iconChannelDialog, final ViewImageDialogs dialogs) {
        fallbackImageLoader.load(uri).placeholder(placeholder).tag(tag).into(target, new com.squareup.picasso.Callback() {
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

    /**
     * Center-crops the source to a square and draws it through a shader as an anti-aliased circle.
     * A 200 by 100 source gives size 100, x 50 and y 0.
     */
    public static class CircleTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // The source is recycled only when cropping produced a new bitmap, because
            // createBitmap may return the source itself when it is already square.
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
            return "circle";
        }
    }


}
