/*
 * Lists the contents of the currently selected channel that were detected and are inside their
 * validity window, newest marker first, and lets the user open or delete them. onCreate builds a
 * header with the channel thumbnail and title, an adapter over validContents, and a click handler.
 * That handler routes each content by its object type to a browser, mail, slide show or AR screen.
 * Ids picked for deletion collect in deletableContents through setToBeDeleted, which also toggles
 * the delete button. The button opens a confirmation dialog; deleteContents then removes local
 * marker and object files, reloads the list and reports completion.
 */
package com.pelnetia.connect.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.R;
import com.pelnetia.connect.components.ContentsListCellView;
import com.pelnetia.connect.config.parser.CG;
import com.pelnetia.connect.config.parser.Channel;
import com.pelnetia.connect.config.parser.Content;
import com.pelnetia.connect.config.parser.Mail;
import com.pelnetia.connect.config.parser.Movie;
import com.pelnetia.connect.config.parser.SlideShow;
import com.pelnetia.connect.config.parser.URL;
import com.pelnetia.connect.config.parser.URLScheme;
import com.pelnetia.connect.core.ApplicationManager;
import com.pelnetia.connect.core.ChannelThumbnailLoader;
import com.pelnetia.connect.core.Log;
import com.pelnetia.connect.core.Logs;
import com.pelnetia.connect.core.MarkerResourceLoader;
import com.pelnetia.connect.core.ObjectResourceLoader;
import com.pelnetia.connect.core.Util;
import com.pelnetia.connect.cuo.CUOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Activity to show list of contents.
 */
public class ContentsListActivity extends Activity {

    /** Adapter for listView. */
    private BaseAdapter adapter;
    
    /** Channel thumbnail image view. */
    private ImageView channelThumbnailImageView;
    
    /** Channel title label. */
    private TextView channelTitleLabel;
    
    /** Contents used in the list. */
    private List<Content> validContents;
    
    /** Ids of the contents selected for deletion. */
    private List<String> deletableContents;
    
    /** Delete button. */
    private Button deleteButton;
    
    /** Content id of the selected (just tapped) content. */
    private String selectedContentId;
    
    /** ListView containing all items. */
    private ListView listView;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents_list);
        
        // The channel is read once here for the header; the log sent after a tap reads the current
        // channel again from the manager.
        Channel channel = ApplicationManager.getDefaultManager().getCurrentSelectedChannel();
        
        listView = (ListView) findViewById(R.id.contentlist_list_view);
        
        deleteButton = (Button) findViewById(R.id.contentlist_delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps an empty selection from opening the dialog, on top of the button being
                // disabled while nothing is selected.
                if (deletableContents.size() > 0) {
                    showContentDeleteConfirmationAlert();
                }
            }
        });
        // Starts disabled because nothing is selected yet; setToBeDeleted and deleteContents
        // switch it afterwards.
        deleteButton.setEnabled(false);
        
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // validContents must be loaded before the adapter is set, because getCount and getView
        // read it; deletableContents starts empty and is only sized from the list.
        validContents = getValidContents();
        deletableContents = new ArrayList<String>(validContents.size());
        
        // Set header.
        View header = getLayoutInflater().inflate(R.layout.list_header_contents, null);
        channelThumbnailImageView = (ImageView) header.findViewById(R.id.contents_list_header_channel_icon);
        channelTitleLabel = (TextView) header.findViewById(R.id.contents_list_header_channel_title);
        channelThumbnailImageView.setImageBitmap(BitmapFactory.decodeFile(ChannelThumbnailLoader.getPath(channel)));
        channelTitleLabel.setText(channel.getTitle());
        // The header is not selectable and takes list position 0, so adapter row n appears at list
        // position n+1; the click handler subtracts one for this reason.
        listView.addHeaderView(header, null, false);
        
        adapter = new BaseAdapter() {
            
            @Override
            public int getCount() {
                // With no contents one row is still reported so the placeholder view is shown; for
                // example 0 contents gives a count of 1 and 3 contents gives 3.
                return validContents.isEmpty() ? 1 : validContents.size();
            }
            
            @Override
            public Content getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (validContents.isEmpty()) {
                    View noItemView = getLayoutInflater().inflate(R.layout.list_item_nocontent, null);
                    return noItemView;
                }
                
                Content content = validContents.get(position);
                
                View cellView;
                // Recycles convertView only when it is a ContentsListCellView, so a recycled
                // placeholder view is never bound as a content cell.
                if (convertView instanceof ContentsListCellView) {
                    cellView = convertView;
                } else {
                    cellView = new ContentsListCellView(ContentsListActivity.this);
                }
                
                ContentsListCellView cell = (ContentsListCellView)cellView;
                
                cell.setContent(content);
                // The selection mark is derived from deletableContents on every bind, so a
                // recycled cell never carries over another row's state.
                cell.setIsSelected(deletableContents.contains(content.getContentId()));
                
                return cellView;
            }
        };
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, and with an empty list the only other row is the
                // placeholder, so neither opens anything.
                if (validContents.size() == 0 || position == 0) {
                    return;
                }
                
                // Example: tapping list position 3 opens validContents index 2, because the header
                // occupies position 0.
                Content selectedContent =  validContents.get(position-1);
                selectedContentId = selectedContent.getContentId();
                if (selectedContent.getObject() instanceof URL || selectedContent.getObject() instanceof URLScheme) {
                    Intent intent = new Intent(ContentsListActivity.this, BrowserActivity.class);
                    intent.putExtra("contentId", selectedContentId);
                    startActivity(intent);
                } else if (selectedContent.getObject() instanceof Mail) {
                    Mail mail = (Mail)selectedContent.getObject();
                    
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    // Builds a mailto URI from the content's recipient and fills subject and body
                    // from the Mail object, leaving sending to whichever mail app handles
                    // ACTION_SENDTO.
                    intent.setData(Uri.parse(String.format("mailto:%s", mail.getToAddress())));
                    intent.putExtra(Intent.EXTRA_SUBJECT, mail.getTitle());
                    intent.putExtra(Intent.EXTRA_TEXT, mail.getMessage());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    startActivity(intent);
                } else if (selectedContent.getObject() instanceof SlideShow) {
                    Intent intent = new Intent(ContentsListActivity.this, SlideShowActivity.class);
                    intent.putExtra("contentId", selectedContentId);
                    startActivity(intent);
                } else {
                    // Any object type not matched above, such as Movie or CG, opens in the AR
                    // screen with IS_NORMAL_KEY set to false.
                    Intent intent = new Intent(ContentsListActivity.this, ARActivity.class);
                    intent.putExtra(ARActivity.IS_NORMAL_KEY, false);
                    intent.putExtra("contentId", selectedContentId);
                    startActivity(intent);
                    // No log is sent here for AR contents.
                    return;
                }
                
                // A usage log with the current time, the current channel id and the content id is
                // sent only for browser, mail and slide show openings.
                Log log = new Log(new Date(), ApplicationManager.getDefaultManager().getCurrentSelectedChannel().getChannelId(),
                        selectedContentId);
                ApplicationManager.getDefaultManager().sendLog(log);
            }
        });
    }
    
    /**
     * The contents in the current channel.
     *
     * @return A list of contents in the current channel.
     */
    public List<Content> getValidContents() {
        // The application's full content list is filtered against the ids saved as detected for
        // the current channel.
        List<Content> contents = ApplicationManager.getDefaultManager().getApplication().getContents();
        List<String> detectedContentIdList = ApplicationManager.getDefaultManager()
                .loadLocalSavedDetectedContentIdList(ApplicationManager.getDefaultManager().getCurrentSelectedChannel());
        
        // A null detected list yields an empty result, which makes the screen show the no-content
        // placeholder.
        if (detectedContentIdList == null) {
            return new ArrayList<Content>();
        }
        
        List<Content> validContents = new ArrayList<Content>(contents.size());
        for (Content content : contents) {
            // A content is kept only when the current time is inside its object's validity window
            // and its id is among the detected ids; both must hold.
            if (CUOUtil.isDateWithinDates(new Date(), content.getObject().getValidStartDate(),
                    content.getObject().getValidEndDate()) == CUOUtil.DateCompare.inside_range
                    && detectedContentIdList.contains(content.getContentId())) {
                Logs.log("add %s", content.getContentId());
                validContents.add(content);
            }
        }
        
        /* Descending order of the marker's valid start date (newest first) */
        Collections.sort(validContents, new Comparator<Content>() {
            @Override
            public int compare(Content lhs, Content rhs) {
                // Comparing rhs to lhs reverses the natural order; for example, marker start dates
                // in January and March put the March content first.
                return rhs.getMarker().getValidStartDate().compareTo(lhs.getMarker().getValidStartDate());
            }
        });
        
        return validContents;
    }
    
    /**
     * Set the contentId as toBeDeleted. If ToBeDeleted, the item will be added in deletableContents.
     * Otherwise, always remove it from deletableContents list. 
     *
     * @param contentId The id of the content that will be changed to deletable or not deletable status.
     * @param isToBeDeleted A boolean as to whether the content is deletable or not.
     */
    public void setToBeDeleted(final String contentId, final boolean isToBeDeleted) {
        // Adding checks contains first so each id appears at most once; removing an id that is
        // absent leaves the list unchanged.
        if (isToBeDeleted) {
            if (!deletableContents.contains(contentId)) {
                deletableContents.add(contentId);
            }
        } else {
            deletableContents.remove(contentId);
        }
        
        deleteButton.setEnabled(deletableContents.size() > 0);
    }
    
    /**
     * Delete the contents from list and local data.
     *
     * @param contentIds The list of contents' ids that will be deleted.
     */
    public void deleteContents(final List<String> contentIds) {
        // Delete selected contents from local data.
        for (String contentId : contentIds) {
            // Ids with no content in the application data are skipped without touching any files
            // or registrations.
            Content c = ApplicationManager.getDefaultManager().getApplication().getContent(contentId);
            
            if (c == null) {
                continue;
            }
            
            // Unregistering the detected id is what makes the getValidContents call at the end
            // drop this content from the list.
            ApplicationManager.getDefaultManager().removeRegisteredDetectedContentId(contentId,
                    ApplicationManager.getDefaultManager().getCurrentSelectedChannel());

            /* Remove the marker. */
            {
                // The marker file path is derived from the content id and the last path component
                // of the marker resource's file name.
                String markerPath = MarkerResourceLoader.getPath(contentId, Util.getLastPathComponent(
                        ApplicationManager.getDefaultManager().getApplication().getResource(c.getMarker().getResourceId()).getFileName()));
                
                // The stored dictionary is loaded, the entry keyed by the marker's context path is
                // removed, and the map is saved back, so it stops pointing at the file deleted
                // below.
                @SuppressWarnings("unchecked")
                Map<String, String> resourceFileNameDictionary = (Map<String, String>)Util
                        .loadObjectFromLocal(Util.getResourceDirectoryPath() + "/" + Config.ASC_MARKER_RESOURCE_FILE_NAME_DICTIONARY);
                // Remove the file's entry from the dictionary.
                resourceFileNameDictionary.remove(Util.getContextPath(markerPath));
                Util.saveObjectToLocal(resourceFileNameDictionary,
                        Util.getResourceDirectoryPath() + "/" + Config.ASC_MARKER_RESOURCE_FILE_NAME_DICTIONARY);
                
                // Delete file.
                File file = new File(markerPath);
                // A failed marker delete is only logged; processing continues with the object
                // resource.
                if (!file.delete()) {
                    Logs.log("Error in deleting file:");
                }
            }

            /* Remove the object. */
            String resourceId;
            // Only Movie and CG objects have an object resource file; for other types the loop
            // moves on after the marker is removed.
            if (c.getObject() instanceof Movie) {
                resourceId = ((Movie)c.getObject()).getResourceId();
            } else if (c.getObject() instanceof CG) {
                resourceId = ((CG)c.getObject()).getResourceId();
            } else {
                continue;
            }
            
            String objectPath = ObjectResourceLoader.getPathForObject(contentId, Util.getLastPathComponent(
                    ApplicationManager.getDefaultManager().getApplication().getResource(resourceId).getFileName()));
            
            // Same load, remove, save cycle as for markers, applied to the object resource
            // dictionary and keyed by the object file's context path.
            @SuppressWarnings("unchecked")
            Map<String, String> resourceFileNameDictionary = (Map<String, String>)Util
                    .loadObjectFromLocal(Util.getResourceDirectoryPath() + "/" + Config.ASC_OBJECT_RESOURCE_FILE_NAME_DICTIONARY);
            // Remove the file's entry from the dictionary.
            resourceFileNameDictionary.remove(Util.getContextPath(objectPath));
            Util.saveObjectToLocal(resourceFileNameDictionary,
                    Util.getResourceDirectoryPath() + "/" + Config.ASC_OBJECT_RESOURCE_FILE_NAME_DICTIONARY);
            
            // Delete file.
            File file = new File(objectPath);
            // The object file is deleted only if it exists, and the delete result is not checked.
            if (file.exists()) {
                file.delete();
            }
        }
        
        // The deleted ids leave the selection, so the delete button is off until a new one.
        deletableContents.clear();
        deleteButton.setEnabled(false);

        // Reloading after the unregistration above rebuilds the list without the deleted contents;
        // notifyDataSetChanged then redraws it, showing the placeholder if nothing remains.
        validContents = getValidContents();
        adapter.notifyDataSetChanged();
        
        showContentDeleteCompletedAlert();
    }
    
    /**
     * Show the confirmation dialog, asking whether user really wants to delete the contents.
     */
    public void showContentDeleteConfirmationAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ContentsListActivity.this);
        builder.setTitle("コンテンツの削除");
        builder.setMessage("選択されたコンテンツを削除します。よろしいですか？");
        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the live deletableContents list itself, so deleteContents iterates it
                // fully before clearing it at the end.
                deleteContents(deletableContents);
            }
        });
        // A null listener means Cancel only dismisses the dialog and keeps the current selection.
        builder.setNegativeButton("キャンセル", null);
        builder.show();
    }
    
    /**
     * Show alert when the contents are successfully deleted.
     */
    public void showContentDeleteCompletedAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ContentsListActivity.this);
        builder.setTitle("コンテンツの削除");
        builder.setMessage("コンテンツを削除しました。");
        builder.setPositiveButton("OK", null);
        builder.show();
    }
}
