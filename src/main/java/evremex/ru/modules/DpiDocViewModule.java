/*
 * Adapts the shared document viewer to this app's toolbar. It sets up no content button, and
 * search opens the search screen only once the document is no longer loading. The back caption
 * becomes the content caption when the viewer was reached from a content list, and it is capped at
 * a length taken from resources. The title is kept to one line that ends in an ellipsis.
 */
package evremex.ru.modules;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.modules.DocViewModule;

import evremex.ru.R;

import garant.ru.view.DocumentView;

import utils.reznic.net.StringUtils;

public class DpiDocViewModule extends DocViewModule {

    public DpiDocViewModule(GarantActivity activity) {
        super(activity);
    }


    /**
     * Overriding with an empty body means no content button setup runs for this viewer.
     */
    @Override
    public void setContentButtonForToolBar() {}

    @Override
    public void setSearchButtonForToolBar() {
        ImageButton search = (ImageButton) activity.findViewById(R.id.doc_view_search_btn);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while the DocumentView is in the LOADING state are ignored.
                if (bookView.getState() != DocumentView.STATE.LOADING)
                    activity.changeView(GarantActivity.CURRENT_VIEW.MENU_SEARCH, false);
            }
        });
        search.setBackgroundDrawable(null);


    }

    @Override
    protected void setDefaultBackBtnText(){
        super.setDefaultBackBtnText();

        try {
            // With no previous view recorded, the caption set by the base class stays.
            if (GarantActivity.curHistory.getPreviousNotRemove() == null)
                return;
            // Only when the viewer was opened from a content list is the caption replaced; other
            // previous views keep the base text.
            if (GarantActivity.curHistory.getPreviousNotRemove() ==GarantActivity.CURRENT_VIEW.MENU_CONTENT) {
                int content_button_id = activity.getResources().getIdentifier("content_button", "string", activity.getPackageName());
                if (content_button_id != 0) {
                } else {
                    throw new Exception("content_button_id  wasn't found in package:" + activity.getPackageName());
                }
                changeBackBtnText(activity.getString(content_button_id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTitleProperties(){
        TextView title = (TextView) activity.findViewById(R.id.doc_view_title_textview);
        title.setLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setSingleLine(true);
    }

    @Override
    protected void changeBackBtnText(String text){
        String trimmedStr = text;
        try{
            // A missing length resource skips the button update entirely, since the exception is
            // caught below.
            int back_button_title_len_id = activity.getResources().getIdentifier("back_button_title_len", "integer", activity.getPackageName());
            if (back_button_title_len_id != 0) {
            } else {
                throw new Exception("back_button_title_len_id  wasn't found in package:" + activity.getPackageName());
            }

            int back_button_title_len = activity.getResources().getInteger(back_button_title_len_id);

            // Only texts strictly longer than the limit change. With a limit of 10, a 17 character
            // title becomes trimToSize(title, 10) plus "...", while a 10 character title is shown
            // as it is.
            if (text.length() > back_button_title_len ){
                trimmedStr = StringUtils.trimToSize(text, back_button_title_len);
                trimmedStr = trimmedStr + "...";
            }

            Button backBtn = (Button) activity.findViewById(R.id.doc_view_back_btn);
            backBtn.setText(trimmedStr);
            backBtn.invalidate();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
