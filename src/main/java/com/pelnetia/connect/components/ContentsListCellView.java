/*
 * Row for one content item in the contents list, showing its title, a valid-until date and a
 * toggle button that marks the row for deletion. Each tap flips the row's selected state, swaps
 * the button image and passes the content ID with the new state to the owning
 * ContentsListActivity. setContent must be called before the button can be tapped, because the
 * click handler reads the content's ID.
 */
package com.pelnetia.connect.components;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnetia.connect.R;
import com.pelnetia.connect.activities.ContentsListActivity;
import com.pelnetia.connect.config.parser.Content;
import com.pelnetia.connect.core.Util;
import com.pelnetia.connect.cuo.CUOUtil;

public class ContentsListCellView extends RelativeLayout {

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Variables
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    private ContentsListActivity parentActivity;
    private TextView validDateLabel;
    private TextView titleLabel;
    private ImageButton selectButton;
    private Content content;
    /**
     * Starts false; setIsSelected keeps it in step with the button image.
     */
    private boolean isSelected;

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Initialization
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    public ContentsListCellView(final ContentsListActivity parentActivity) {
        super(parentActivity);

        this.parentActivity = parentActivity;
        View v = inflate(parentActivity, R.layout.list_item_content, this);
        validDateLabel = (TextView)v.findViewById(R.id.list_item_content_valid_date);
        titleLabel = (TextView)v.findViewById(R.id.list_item_content_title);
        selectButton = (ImageButton)v.findViewById(R.id.list_item_delete_button);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is flipped first, so the activity receives the new value.
                setIsSelected(!isSelected);
                parentActivity.setToBeDeleted(content.getContentId(), isSelected);
            }
        });
    }

    /**
     * ContentsListCellにコンテンツを設定します。
     * @param content 設定するコンテンツ
     */
    public void setContent(Content content) {
        this.content = content;

        // The content object's end-date string is parsed by CUOUtil and re-formatted by Util; the
        // result is followed by a fixed suffix in the label.
        String validDateString = Util.getDateString(CUOUtil.getDateFromString(content.getObject().getValidEndDate()));
        String validDateLabelString = String.format("%sまで", validDateString);
        validDateLabel.setText(validDateLabelString);

        titleLabel.setText(content.getTitle());

    }

    /**
     * Changes only this row's state and image; unlike a tap, it does not notify the activity.
     */
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
        if (isSelected) {
            selectButton.setImageResource(R.drawable.settings_edit_selected);
        }
        else {
            selectButton.setImageResource(R.drawable.settings_edit_notselected);
        }
    }

}
