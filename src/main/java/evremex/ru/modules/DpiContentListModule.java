/*
 * Shows one level of a book's table of contents and drives navigation between levels. The last
 * rowID in EvreMexActivity.contentViewHistory names the parent node. onShow loads that node's
 * visible children into a list, titles the screen with the parent and labels the back button by
 * depth. Tapping a node with children pushes its rowID and shows MENU_CONTENT again; tapping a
 * leaf selects it and opens DOC_VIEW. onBack pops one level and falls back to MENU_BOOKS when the
 * history is empty.
 */
package evremex.ru.modules;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ModuleView;
import garant.ru.manager.DBManager;
import garant.ru.object.DocumentState;
import garant.ru.object.RecentObject;

import evremex.ru.EvreMexActivity;
import evremex.ru.R;
import evremex.ru.adapter.ContentListAdapter;
import evremex.ru.object.ContentObject;

import java.util.ArrayList;

import utils.reznic.net.Utils;

public class DpiContentListModule extends ModuleView {

    private ListView contentElement;
    private Button backBtn;
    public ContentListAdapter adapter;
    private ArrayList<ContentObject> list;
    private DBManager dbManager;

    public  DpiContentListModule(GarantActivity activity) {
        this.activity = activity;
        this.dbManager = DBManager.getInstance();
    }

    @Override
    public void onShow() {

        try {
            // Resources are looked up by name, and a zero id means not found; the thrown exception
            // jumps to the catch below and skips the rest of the setup.
            int content_list = activity.getResources().getIdentifier("content_list", "layout", activity.getPackageName());
            if (content_list != 0) {
                activity.setContentView(content_list);
            } else {
                throw new Exception("content_list  wasn't found in package:" + activity.getPackageName());
            }
            final ArrayList<DocumentState> stateList;

            // An empty history means no node is selected, so the books screen is shown instead and
            // nothing below is set up.
            if(EvreMexActivity.contentViewHistory.getSize() == 0){
                activity.changeView(GarantActivity.CURRENT_VIEW.MENU_BOOKS, false);
            }
            else {

                //set button caption

                int back_button_id = activity.getResources().getIdentifier("content_view_back_btn", "id", activity.getPackageName());
                if (back_button_id != 0) {

                } else {
                    throw new Exception("back_button_id  wasn't found in package:" + activity.getPackageName());
                }

                Button back_button = (Button) activity.findViewById(back_button_id);
                // One entry means this is a book's top level, so back leads to the books; deeper
                // levels get the content caption because back returns to the previous content
                // list.
                if( EvreMexActivity.contentViewHistory.getSize() == 1 ){
                    back_button.setText(activity.getString(R.string.book_button));
                    Utils.LOG.d(getClass(), "back_button caption:" + activity.getString(R.string.book_button));
                }
                else {
                    int content_button_id = activity.getResources().getIdentifier("content_button", "string", activity.getPackageName());
                    if (content_button_id != 0) { }
                    else {
                        throw new Exception("content_button_id  wasn't found in package:" + activity.getPackageName());
                    }
                    back_button.setText(activity.getString(content_button_id));
                    Utils.LOG.d(getClass(), "back_button caption:" + activity.getString(content_button_id));
                }


                //set bookmarks content

                long rowId = EvreMexActivity.contentViewHistory.getPreviousNotRemove();
                // The last pushed rowID is read without being popped; it stays in the history
                // until onBack removes it.
                DocumentState currentListParent = dbManager.getDocByKey(rowId);

                int content_title_id= activity.getResources().getIdentifier("content_title", "id", activity.getPackageName());
                if (content_title_id != 0) {
                } else {
                    throw new Exception("content_title_id  wasn't found in package:" + activity.getPackageName());
                }

                TextView title = (TextView) activity.findViewById(content_title_id);
                title.setText(currentListParent.title);
                contentElement = (ListView)activity.findViewById(R.id.lv_bookmarks);
                // stateList and list are built in the same order, so one list position indexes
                // both of them.
                stateList =  dbManager.loadAllVisibleNodesByParent(currentListParent);

                list = new ArrayList<ContentObject>();
                for(int i = 0; i<stateList.size(); i++){
                    list.add(new ContentObject(stateList.get(i)));
                }

                adapter = new ContentListAdapter(activity, R.layout.bookmark_row, list);
                contentElement.setAdapter(adapter);
                contentElement.setLongClickable(true);

                contentElement.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        ContentObject contentObject = (ContentObject) parent.getAdapter().getItem(position);
                        // The selected document comes from stateList at the tapped position, and
                        // it gets a new RecentObject holding its rowID and "0".
                        activity.dataManager.selectedDoc = stateList.get(position);
                        activity.dataManager.selectedDoc.recent = new RecentObject(String.valueOf(activity.dataManager.selectedDoc.rowID), "0");

                        // open the nested content list or the document
                        if (contentObject.hasChildren) {
                            // Pushing before changeView makes the next onShow list this node's
                            // children.
                            EvreMexActivity.contentViewHistory.addHistory(contentObject.rowID);
                            activity.changeView(GarantActivity.CURRENT_VIEW.MENU_CONTENT, false);
                        }
                        else{
                            // For the first row of a leaf list, the previous neighbour of the
                            // selected document is opened instead when DBManager finds one;
                            // otherwise the tapped document stays selected.
                            if(position == 0){

                                // get previous if exist
                                DocumentState doc = DBManager.getInstance().loadPreviousNeighbor(activity.dataManager.selectedDoc);
                                if(doc != null){
                                    activity.dataManager.selectedDoc = doc; // --- transfer to prev;
                                    activity.dataManager.selectedDoc.recent = new RecentObject(String.valueOf(activity.dataManager.selectedDoc.rowID), "0");
                                }
                            }

                            activity.changeView(GarantActivity.CURRENT_VIEW.DOC_VIEW, false);
                        }

                    }
                });

                //back

                backBtn = ((Button) activity.findViewById(back_button_id));
                backBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBack();
                    }
                });

                // super.onShow runs only on this branch, after the list and its listeners are in
                // place.
                super.onShow();
            }
        } catch (Exception e) {
            // Any missing resource ends up here; the error is printed and the screen stays as far
            // as setup got.
            e.printStackTrace();
        }
    }

    /**
     * Pops the current level. If entries remain, MENU_CONTENT lists the children of the new last
     * entry, otherwise the books screen is shown; for example, history [A, B] becomes [A] and
     * shows A's children.
     */
    @Override
    public void onBack() {

        EvreMexActivity.contentViewHistory.removeLast();

        if(EvreMexActivity.contentViewHistory.getSize() > 0){
            activity.changeView(GarantActivity.CURRENT_VIEW.MENU_CONTENT, false);
        }
        else {
            activity.changeView(GarantActivity.CURRENT_VIEW.MENU_BOOKS, false);
        }

    }
}
