/*
 * Runs one page of a channel search for the query, starting from ViewImage.channelPageToken, then
 * updates the search dialog's controls from the outcome. The dialog is registered in
 * YouTubeApi.searchDialog before the search starts. onPostExecute drops the result if another
 * dialog has since taken that slot, so only the newest search touches the UI. On success it checks
 * ViewImage.pendingList only to tell an empty page from a filled one, then refreshes the adapter.
 */
package com.renmenia.followchannel.tasks;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmenia.followchannel.R;
import com.renmenia.followchannel.ViewImage;
import com.renmenia.followchannel.YouTubeApi;
import com.renmenia.followchannel.adapters.VideoAdapter;

import java.lang.ref.WeakReference;

public class ChannelSelectTask extends AsyncTask<Void, Integer, Boolean> {

    WeakReference<ViewImage> imageRef;
    ViewImage image;
    private EditText searchBox;
    private TextView statusView;
    private ProgressBar loadingBar;
    private View moreButton;
    private VideoAdapter adapter;
    private Dialog dialog;
    private Button searchButton;
    private TextView emptyView;
    /**
     * tag picks how an error is shown. footerView shows an error dialog and re-enables the more
     * button; any other value writes the error into the empty view.
     */
    private String tag;
    private String query;

    public ChannelSelectTask(ViewImage imageActivity, TextView emptyTextView, Dialog searchDialog, String queryString,
                             Button button, EditText editView,
                             TextView status, ProgressBar progress, View showMore,
                             VideoAdapter videoAdapter, String tag) {
        statusView = status;
        loadingBar = progress;
        moreButton = showMore;
        adapter = videoAdapter;
        dialog = searchDialog;
        query = queryString;
        searchBox = editView;
        searchButton = button;
        emptyView = emptyTextView;

        imageRef = new WeakReference<ViewImage>(imageActivity);
        image = imageRef.get();
        this.tag = tag;

    }


    @Override
    protected void onPreExecute() {
        image.setStatus("onPreExecute ChannelSelectDialog: "+ tag);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        YouTubeApi.searchDialog = dialog;
        return YouTubeApi.searchChannels(query, ViewImage.channelPageToken, dialog, image);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // If the dialog is null, or a later task has put another dialog into
        // YouTubeApi.searchDialog, every view is left untouched.
        if ( (dialog==null) || (dialog!=null && YouTubeApi.searchDialog!=dialog) )
            return;

        image.setStatus("onPostExecute ChannelSelectDialog: "+ tag);

        // The search controls are re-enabled and the spinner hidden for both outcomes.
        searchButton.setEnabled(true);
        searchBox.setEnabled(true);
        emptyView.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.GONE);
        statusView.setVisibility(View.VISIBLE);
        if (result) {
            // A successful search that left pendingList empty shows the no-more-results text in
            // place of the status line.
            if (ViewImage.pendingList.size()==0) {
                emptyView.setText(image.getResources().getString(R.string.nomoreresults));
                emptyView.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.GONE);
            }  else {
                // A non-empty page token means another page exists, so the status reads show-more
                // and the more button is enabled. Otherwise the status reads no-more-results.
                if (ViewImage.channelPageToken != null && !ViewImage.channelPageToken.equals("")) {
                    statusView.setText(image.getResources().getString(R.string.showmore));
                    moreButton.setEnabled(true);
                } else {
                    statusView.setText(image.getResources().getString(R.string.nomoreresults));
                }
            }
            adapter.refresh();
        } else {
            if (dialog != YouTubeApi.searchDialog) return; // check if there is the same user`s dialog
            if (tag.equals("footerView")) {
                image.showMessageDialog(R.string.icon_confirm_cancel,image.getResources().getString(R.string.anerroroccurred),"RED");
                moreButton.setEnabled(true);
            } else { emptyView.setText(image.getResources().getString(R.string.anerroroccurred)); emptyView.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.INVISIBLE); }
        }
    }
}
