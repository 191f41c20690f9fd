/*
 * Runs the main books screen, a paged grid of book covers with a page indicator. onShow sets the
 * layout, clears the content-list history, stores screen metrics in Params and calls
 * calculatePage. calculatePage builds one DpiCoverObject per entry of DataManager.parents on first
 * use. It then posts a runnable that, after layout, sizes the grid, splits the covers into pages,
 * wires the ViewPager and indicator, and finally calls load. load either marks covers as already
 * loaded or starts a CoversManager, whose update callbacks change cover states and refresh the
 * adapter on the UI thread. Ad show and hide events run the paging again.
 */
package evremex.ru.modules;

import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ICoverResponder;
import garant.ru.interfaces.ModuleView;
import garant.ru.manager.CoversManager;
import garant.ru.manager.DataManager;
import garant.ru.object.DocumentState;
import garant.ru.utils.Params;

import evremex.ru.EvreMexActivity;
import evremex.ru.R;
import evremex.ru.adapter.ViewPagerAdapter;
import evremex.ru.guicomponents.IconPageIndicator;
import evremex.ru.object.DpiCoverObject;

import java.util.ArrayList;

import utils.reznic.net.Utils;

public class DpiMainModule extends ModuleView implements ICoverResponder {

    /**
     * Holds the same list as DataManager.parents once load has run.
     */
    private ArrayList<DocumentState> documents;
    /**
     * Built once from DataManager.parents; its indices line up with the documents and with the
     * index passed to onCoverTaskUpdate.
     */
    private ArrayList<DpiCoverObject> coverObjects;

    private DataManager dataManager;
    /**
     * Created on first need in load and reused afterwards.
     */
    private CoversManager cm;

    /**
     * Replaced on every layout pass; it is null until the first posted runnable has run.
     */
    private ViewPagerAdapter viewPagerAdapter;

    public DpiMainModule(GarantActivity activity) {
        // The cast requires a EvreMexActivity; any other activity throws ClassCastException
        // here.
        this.activity = (EvreMexActivity)activity;
        this.dataManager = DataManager.getInstance();
    }

    /**
     * These four overrides return this module's tab button image, active drawable, layout and
     * label ids.
     */
    @Override
    protected int getTabButtonImageViewResource() {
        return R.id.iv_button_book;
    }

    @Override
    protected int getTabButtonActiveDrawableResource() {
        return R.drawable.codex__active;
    }

    @Override
    protected int getTabButtonLayoutResource() {
        return R.id.books_btn;
    }

    @Override
    protected int getTabButtonTextResource() {
        return R.id.tv_button_book;
    }


    @Override
    public void onShow() {
        {
            int content_list = activity.getResources().getIdentifier("booksdpi", "layout", activity.getPackageName());
            // A zero id only prints a stack trace here; onShow still goes on to call
            // setContentView with that id.
            if (content_list == 0) {
                try {
                    throw new Exception("booksdpi layout wasn't found in package:" + activity.getPackageName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            activity.setContentView(content_list);

            activateTabBarButton();
            // Clearing here means the content list module finds an empty history unless an entry
            // is added after this point.
            EvreMexActivity.contentViewHistory.clear();
        }

        {
            // get multiresolution params
            DisplayMetrics metrics = new DisplayMetrics();
            Display dsp = activity.getWindowManager().getDefaultDisplay();
            dsp.getMetrics(metrics);
            // These global Params fields are refreshed each time the screen is shown, so a later
            // orientation or size is picked up on the next show.
            Params.screenDPI = metrics.density;
            Params.screenW = metrics.widthPixels;
            Params.screenH = metrics.heightPixels;
            Params.screenDensityDPI = metrics.densityDpi;
            Params.screenIsPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            Params.coef = Params.screenW / 320;

            // These values only go to the log. For example, an 800 px height at densityDpi 240
            // gives 800 * 240 / 160 = 1200.
            int dpHeight = Params.screenH  * Params.screenDensityDPI / DisplayMetrics.DENSITY_DEFAULT;
            int dpWigth = Params.screenW * Params.screenDensityDPI / DisplayMetrics.DENSITY_DEFAULT;
            Utils.LOG.d(getClass(), Params.print());
            Utils.LOG.d(getClass(), " SCREEN SIZE DP height :: " + dpHeight +" SCREEN SIZE DP width :: " + dpWigth);

            calculatePage();

            super.onShow();
        }
    }

    private void calculatePage() {
        // The null check builds covers only once, so later calls from ad events keep the existing
        // objects and their loaded states.
        if (coverObjects == null) {
            coverObjects = new ArrayList<DpiCoverObject>();
            for (int i = 0; i < dataManager.parents.size(); i++) {
                coverObjects.add(new DpiCoverObject(dataManager.parents.get(i)));
            }
        }
            setBookMarkButton();
            setSearchButton();
            final GarantActivity activity = this.activity;

            int main_screen_id = activity.getResources().getIdentifier("main_screen", "id", activity.getPackageName());
            // A missing main_screen id is only printed; the method continues with the id as
            // returned.
            if (main_screen_id != 0) {

            } else {
                try {
                    throw new Exception("main_screen_id wasn't found in package:" + activity.getPackageName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            final View root = activity.findViewById(main_screen_id); // main_screen

            // runs after layout so that the covers area has its real size
            class PagesLayoutRunnable implements Runnable {
                /**
                 * These fields hold the activity, module and cover list given at posting time;
                 * inside run, this.activity refers to the field here.
                 */
                GarantActivity activity;
                DpiMainModule mainModule;
                ArrayList<DpiCoverObject> coverObjects;

                PagesLayoutRunnable(GarantActivity activity, DpiMainModule mainModule, ArrayList<DpiCoverObject> coverObjects) {
                    this.activity = activity;
                    this.coverObjects = coverObjects;
                    this.mainModule = mainModule;
                }

                /**
                 * Sizes are read first and pages computed from them; then the pager and indicator
                 * are bound, and load runs last so its already-loaded branch has an adapter to
                 * notify.
                 */
                public void run() {

                    //INIT VIEW PAGER

                    try {

                        //get covers layout

                        View grid_layout = activity.findViewById(R.id.books_codecs_layout_main);
                        // These sizes are real only after layout, which is why this code runs from
                        // a posted runnable.
                        int coversLayoutH = grid_layout.getHeight();
                        int coversLayoutW = grid_layout.getWidth();

                        int page_indicator_height_id = activity.getResources().getIdentifier("page_indicator_height", "dimen", activity.getPackageName());
                        int pageIndicatorH = 0;
                        int gridView_H = 0;
                        int gridView_W = 0;

                        if (page_indicator_height_id != 0) {
                            pageIndicatorH = (int) activity.getResources().getDimension(page_indicator_height_id);
                            // The grid gets the covers area minus the indicator strip: a 900 px
                            // tall area with a 60 px indicator leaves 840 px.
                            gridView_H = coversLayoutH - pageIndicatorH;
                            gridView_W = coversLayoutW;
                        } else {
                            // Each missing dimension throws and skips the rest of the pager setup;
                            // the catch below lets load run anyway.
                            throw new Exception("page_indicator_height_id dimension wasn't found in package:" + activity.getPackageName());
                        }


                        int grid_view_horizontal_spacing_id = activity.getResources().getIdentifier("grid_view_horizontal_spacing", "dimen", activity.getPackageName());
                        int horizontalSpacing = 0;
                        if (grid_view_horizontal_spacing_id != 0) {
                            horizontalSpacing = (int) activity.getResources().getDimension(grid_view_horizontal_spacing_id);
                        } else {
                            throw new Exception("grid_view_horizontal_spacing_id dimension wasn't found in package:" + activity.getPackageName());
                        }

                        int grid_view_vertical_spacing_id = activity.getResources().getIdentifier("grid_view_vertical_spacing", "dimen", activity.getPackageName());
                        int verticalSpacing = 0;
                        if (grid_view_vertical_spacing_id != 0) {
                            verticalSpacing = (int) activity.getResources().getDimension(grid_view_vertical_spacing_id);
                        } else {
                            throw new Exception("grid_view_vertical_spacing_id dimension wasn't found in package:" + activity.getPackageName());
                        }


                        int grid_view_item_height_id = activity.getResources().getIdentifier("grid_view_item_height", "dimen", activity.getPackageName());
                        int itemH = 0;
                        if (grid_view_item_height_id != 0) {
                            itemH = (int) activity.getResources().getDimension(grid_view_item_height_id);
                        } else {
                            throw new Exception("grid_view_item_height_id dimension wasn't found in package:" + activity.getPackageName());
                        }


                        int grid_view_item_width_id = activity.getResources().getIdentifier("grid_view_item_width", "dimen", activity.getPackageName());
                        int itemW = 0;
                        if (grid_view_item_width_id != 0) {
                            itemW = (int) activity.getResources().getDimension(grid_view_item_width_id);
                        } else {
                            throw new Exception("grid_view_item_width_id dimension wasn't found in package:" + activity.getPackageName());
                        }

                        // Integer division counts only whole cells, at least one. For example, 700 px
                        // wide with 150 px items and 20 px spacing gives 700 / 170 = 4 columns.
                        int colCount = Math.max(1, gridView_W / (itemW + horizontalSpacing));
                        // With 840 px of height, 200 px items and 20 px spacing, 840 / 220 gives 3
                        // rows, so 4 columns make 12 covers per page.
                        int rowCount = Math.max(1, gridView_H / (itemH + verticalSpacing));

                        int countPerPage = colCount * rowCount;

                        ArrayList<ArrayList<DpiCoverObject>> pages = new ArrayList<ArrayList<DpiCoverObject>>();


                        int coversCount = coverObjects.size();
                        for (int i = 0; i < coversCount; i = i + countPerPage) {
                            // Each page is a copied slice of consecutive covers: 26 covers at 12
                            // per page give slices 0-11, 12-23 and 24-25. With no covers, no page
                            // is created.
                            ArrayList<DpiCoverObject> page = new ArrayList<DpiCoverObject>(coverObjects.subList(i, Math.min(coversCount, i + countPerPage)));
                            pages.add(page);
                        }

                        //calculate space for center covers on the page
                        int coversGridViewH;

                        // When all covers fit on one page, only the rows they fill count: 5 covers
                        // over 4 columns gives ceil(5 / 4.0) = 2 rows. The float cast stops the
                        // division from truncating before ceil.
                        if (coversCount < countPerPage) {
                            rowCount = (int) Math.ceil((float) coversCount / colCount);
                        }

                        //get indent top_buttom
                        coversGridViewH = gridView_H - rowCount * (itemH + verticalSpacing);


                        // view pager init

                        int pager_id = activity.getResources().getIdentifier("pager", "id", activity.getPackageName());
                        if (pager_id != 0) {

                        } else {
                            throw new Exception("pager_id wasn't found in package:" + activity.getPackageName());
                        }

                        ViewPager pager = (ViewPager) grid_layout.findViewById(pager_id);
                        // Half of the unused height goes to the adapter: 840 - 2 * 220 = 400
                        // leaves 200. this.activity here is the runnable's own field.
                        viewPagerAdapter = new ViewPagerAdapter(this.activity, pages, coversGridViewH / 2);
                        pager.setAdapter(viewPagerAdapter);

                        int indicator_id = activity.getResources().getIdentifier("indicator", "id", activity.getPackageName());
                        if (indicator_id != 0) {

                        } else {
                            throw new Exception("indicator_id wasn't found in package:" + activity.getPackageName());
                        }

                        IconPageIndicator pageIndicator = (IconPageIndicator) activity.findViewById(indicator_id);
                        // The indicator is optional: if the view is absent, the pager runs without
                        // one.
                        if (pageIndicator != null)
                            pageIndicator.setViewPager(pager);


                    } catch (Exception e) {
                        // Errors are only printed; load still runs after this, so covers start
                        // loading even if the pager was not built.
                        e.printStackTrace();
                    }

                    //END INIT VIEW PAGER

                    mainModule.load(dataManager.parents, mainModule);
                }
            }

            // Every call posts a fresh runnable, so each ad event rebuilds the pages and adapter
            // and calls load again.
            root.post(new PagesLayoutRunnable(activity, this, coverObjects));
    }


    /**
     * Showing or hiding the ad changes the space for covers, so the pages are computed again.
     */
    @Override
    protected void onAdvHided(){
        calculatePage();
    }

    @Override
    protected void onAdvShown(){
        calculatePage();
    }

    /**
     * If the first document already has its normalBitmap, every cover is marked LOADED_ALL and one
     * adapter refresh is queued per cover. Otherwise the covers are loaded through CoversManager,
     * and responder receives the callbacks. An empty list takes the loading branch.
     */
    public void load(final ArrayList<DocumentState> parents, final ICoverResponder responder) {
        documents = parents;
        if (this.documents.size() > 0 && this.documents.get(0).normalBitmap != null) {
            for (DpiCoverObject cv : this.coverObjects) {
                cv.changeLoadedTo(DpiCoverObject.LOADED_STATE.LOADED_ALL);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                         viewPagerAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else {

            // cm is created once and reused, so repeated load calls go through the same
            // CoversManager.
            if (cm == null)
                cm = new CoversManager(responder, this.activity);

            cm.loadCovers(this.documents);
        }

    }

    /**
     * The start and finish callbacks are ignored; only per-cover updates change state.
     */
    @Override
    public void onCoverTaskStarted(final GarantActivity.TASK task) {
    }

    @Override
    public void onCoverTaskFinished(ArrayList<DocumentState> documentStates) {
    }


    /**
     * index points into coverObjects, which shares the order of DataManager.parents. Every update
     * sets the state that LOADED_STATE.getStateByInt returns for 1, whatever the index.
     */
    @Override
    public void onCoverTaskUpdate(int index) {
        Utils.LOG.d(getClass(), "onCoverTaskUpdate");
            int docOrder = 1;
            coverObjects.get(index).changeLoadedTo(DpiCoverObject.LOADED_STATE.getStateByInt(docOrder));

            // The refresh goes through runOnUiThread. The null check covers an update that arrives
            // before the posted runnable has created the adapter.
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (viewPagerAdapter != null)
                        viewPagerAdapter.notifyDataSetChanged();
                }
            });

    }

}
