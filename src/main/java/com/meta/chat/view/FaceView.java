/*
 * A panel for picking faces. It holds one ViewPager per FaceData.pageFaceIds row, stacked in
 * page_frame, and only the current tab's pager is visible; a DotView shows that pager's pages, and
 * the tab buttons switch pagers or send a delete. Tab 0 shows recently picked faces, loaded from
 * and saved to Preferences as resource entry names. Tapping a face reports its drawable id to
 * OnFaceInputListener; outside tab 0 it also moves that id to the front of the history and
 * refreshes adapters[0]. Each FacePagerAdapter splits its id array into pages of FACES_PER_PAGE
 * cells.
 */
package com.meta.chat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.driftbottle.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import emoji.FaceData;
import app.image.Preferences;

/**
 * 表情输入控件
 */
public class FaceView extends LinearLayout implements View.OnClickListener
{
    /**
     * The first two entries are the tabs and match pager indices 0 and 1; face_del is the delete
     * button, not a tab.
     */
    public int[] tabIds = { R.id.face_tab0, R.id.face_tab1,R.id.face_del };
    // Tab图标（选中）
    public int[] tabIconsSelected = { R.drawable.face_tab_icon_000_0,
            R.drawable.face_tab_icon_001_1, R.drawable.face_tab_icon_002_1,
            R.drawable.face_tab_icon_003_1, R.drawable.face_tab_icon_004_1,
            R.drawable.face_tab_icon_005_1 };
    // Tab图标（未选中）
    public int[] tabIcons = { R.drawable.face_tab_icon_000,
            R.drawable.face_tab_icon_001, R.drawable.face_tab_icon_002,
            R.drawable.face_tab_icon_003, R.drawable.face_tab_icon_004,
            R.drawable.face_tab_icon_005, R.drawable.face_tab_icon_006 };

    /**
     * View ids of the cells in face_layout, one per slot of a page. These are not the drawable ids
     * held in FacePagerAdapter.faceIds.
     */
    public int[] faceIds = { R.id.face_00, R.id.face_01, R.id.face_02,
            R.id.face_03, R.id.face_04, R.id.face_05, R.id.face_06,
            R.id.face_07, R.id.face_08, R.id.face_09, R.id.face_10,
            R.id.face_11, R.id.face_12, R.id.face_13, R.id.face_14,
            R.id.face_15, R.id.face_16, R.id.face_17, R.id.face_18,
            R.id.face_19, R.id.face_20 };

    /**
     * 每一个表情切版面显示的表情数量
     */
    public final static int FACES_PER_PAGE = 21;
    public final static int TAB_ICON_COUNT = 7;
    public final static int TAB_COUNT = 3;


    public DotView dotView;
    public ImageView[] tabViews;
    public OnFaceInputListener inputListener;
    public ViewPager pages[];

    public Preferences prefs;

    public void setOnFaceInputListener(OnFaceInputListener listener) {
        this.inputListener = listener;
    }

    public FacePagerAdapter adapters[];

    public FacePagerAdapter currentAdapter;

    /**
     * Drawable ids, most recent first, kept to at most FACES_PER_PAGE so the history fits on one
     * page.
     */
    public List<Integer> historyFaces = new ArrayList<Integer>();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event that reaches this view writes the history to preferences.
        saveHistory(historyFaces);
        return super.onTouchEvent(event);
    }

    /**
     * Moves the id to the front, or inserts it there if new. Example: [a, b, c] plus c gives [c,
     * a, b], and plus a leaves [a, b, c] unchanged. A 22nd entry causes the last one, at index 21,
     * to be dropped.
     */
    public void setHistoryFaces(int faceId)
    {
        int index = historyFaces.indexOf(faceId);
        if(index>0){
            historyFaces.remove(index);
            historyFaces.add(0,faceId);
        } else if(index<0) {
            historyFaces.add(0,faceId);
        }

        if(historyFaces.size()>FACES_PER_PAGE)
            historyFaces.remove(FACES_PER_PAGE);
    }

    /**
     * Copies the list to the int array that FacePagerAdapter takes.
     */
    private int[] getEmojiRecoreds() {
        int[] ret = new int[historyFaces.size()];
        for(int i=0;i<ret.length;i++){
            ret[i] = historyFaces.get(i);
        }
        return ret;
    }

    public FaceView(Context context, AttributeSet attrSet)
    {
        super(context, attrSet);
        this.context = context;
        init();
    }

    public FaceView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.face_tab0){
            setCurrentFace(0);
        }else if(v.getId()==R.id.face_tab1){
            setCurrentFace(1);
        }else if(v.getId()==R.id.face_del){
            if(inputListener!=null)
                inputListener.onDelete();
        }
    }

    /**
     * If nothing has been stored yet, the history starts with one face: the first face of row 1.
     */
    private void loadHistory(List<Integer> faceIds){
        // Entries are stored as comma-separated drawable names, which keep naming the same face
        // when an update renumbers the resources; a name no longer found is skipped.
        String data = prefs.getString("EMOJI_NAMES", getResources().getResourceEntryName(FaceData.pageFaceIds[1][0]));
        String[] values = data.split(",");
        for(int i=0;i<values.length;i++){
            int id = getResources().getIdentifier(values[i], "drawable", context.getPackageName());
            if(id != 0)
                faceIds.add(id);
        }
    }

    public void saveHistory(List<Integer> faceIds)
    {
        // An empty list writes nothing, so the stored value stays. The trailing comma is cut, e.g.
        // the faces e001 and e415 become "e001,e415".
        int count = faceIds.size();
        if(count>0){
            StringBuilder sb = new StringBuilder();
            for(int i=0;i<count;i++){
                sb.append(getResources().getResourceEntryName(faceIds.get(i)))
                        .append(",");
            }
            String raw = sb.toString();
            raw = raw.substring(0,raw.length()-1);
            prefs.putString("EMOJI_NAMES",raw);
        }
    }

    // 设置当前表情
    private void setCurrentFace(int index)
    {
        // currentTab starts at 0 and init asks for tab 1, so the first call does not return here;
        // it styles tab 0 as unselected and tab 1 as selected.
        if (currentTab == index)
            return;
        tabViews[currentTab].setBackgroundResource(R.drawable.face_tab_icon_bg);
        tabViews[currentTab].setImageResource(tabIcons[currentTab]);

        tabViews[index].setBackgroundResource(R.drawable.mic_bottom_p);
        tabViews[index].setImageResource(tabIconsSelected[index]);
        
        // The dots take the target adapter's page count and the page it last recorded, so each tab
        // comes back on the page it was left on.
        dotView.setCount(adapters[index].getCount());
        dotView.setPos(adapters[index].getCurrentPage());
        
        for (int i = 0; i < pages.length; i++)
        {
            pages[i].setVisibility(i==index ? VISIBLE : GONE);
        }
        currentTab = index;

    }

    public Context context;

    /**
     * The order matters. The layout is inflated before any findViewById. prefs is created before
     * loadHistory reads it. History is loaded before adapters[0] gets its ids. The tab views and
     * dotView are looked up before setCurrentFace uses them.
     */
    private void init()
    {
        LayoutInflater.from(context).inflate(R.layout.view_face, this);

        // Each pager fills page_frame; overlapping pagers are told apart only by visibility.
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

        FrameLayout pageFrame = ((FrameLayout) this.findViewById(R.id.page_frame));
        pages = new ViewPager[FaceData.pageFaceIds.length];
        adapters = new FacePagerAdapter[FaceData.pageFaceIds.length];
        PageChangeListener pageChangeListener = new PageChangeListener();
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new ViewPager(context, null);
            adapters[i] = new FacePagerAdapter(FaceData.pageFaceIds[i]);
            pageFrame.addView(pages[i], lp);
            
            pages[i].setOnPageChangeListener(pageChangeListener);
            pages[i].setAdapter(adapters[i]);
        }
        prefs = new Preferences(context);
        loadHistory(historyFaces);
        currentAdapter = adapters[0];
        currentAdapter.setFaceIds(getEmojiRecoreds());
        // bindPage only fills page views already instantiated by the pager.
        currentAdapter.bindPage(0);

        tabViews = new ImageView[tabIds.length];
        for (int i = 0; i < tabViews.length; i++)
        {
            tabViews[i] = (ImageView) findViewById(tabIds[i]);
            tabViews[i].setOnClickListener(this);
        }

        dotView = (DotView) findViewById(R.id.dot);
        findViewById(R.id.face_del).setOnClickListener(this);
        setCurrentFace(1);
        
    }

    /**
     * Each face cell shares this listener. The tag read here is the drawable id that bindPage
     * stored. With no input listener nothing happens, not even a history update. On tab 0 the
     * history order is kept, so picking from it does not reshuffle the page.
     */
    public View.OnClickListener faceClickListener = new OnClickListener()
    {
        public void onClick(View src) {
            
            int id = (Integer) src.getTag();
            if(inputListener!=null)
            {
                if(currentTab!=0){
                    setHistoryFaces(id);
                    saveHistory(historyFaces);
                    currentAdapter.setFaceIds(getEmojiRecoreds());
                    currentAdapter.bindPage(0);
                    currentAdapter.notifyDataSetChanged();
                }
                inputListener.onFaceSelected(id);
            }
        }
    };

    public int currentTab = 0;

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * One listener serves every pager. The page is recorded on the current tab's adapter so
         * that setCurrentFace can restore the dot later.
         */
        public void onPageSelected(int index) {
            
            dotView.setPos(index);
            adapters[currentTab].setCurrentPage(index);
        }

    }

    /**
     * Caches one page view per position in pageViews; instantiateItem reuses it and destroyItem
     * drops it.
     */
    public class FacePagerAdapter extends PagerAdapter
    {
        public int[] faceIds;
        public int currentPage;
        
        /**
         * This field initializer reads FaceView's context, which is why the constructors assign
         * context before calling init.
         */
        public LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("UseSparseArrays")
        public HashMap<Integer, View> pageViews = new HashMap<Integer, View>();
        
        public FacePagerAdapter(int faceIds[]){
            this.faceIds = faceIds;
        }

        public int[] getFaceIds() {
            return faceIds;
        }

        @Override
        public void destroyItem(View container, int position, Object object)
        {
            // A page that is removed is also dropped from the cache, so it is rebuilt on its next
            // use.
            if (pageViews.containsKey(position))
            {
                View view = pageViews.remove(position);
                ((ViewPager) container).removeView(view);
            }

        }

        @Override
        public void finishUpdate(View container)
        {

        }


        /**
         * Rounds up. Example: 45 ids give 45 / 21 = 2 pages, plus 1 for the remaining 3, so 3
         * pages. An empty array gives 0.
         */
        public int getCount() { 
            return faceIds.length/FACES_PER_PAGE + (faceIds.length%FACES_PER_PAGE >0 ? 1:0);
        }

        /**
         * Builds a page from face_layout on its first use. It collects the FACES_PER_PAGE cells
         * into a ViewHolder kept as the view's tag, attaches faceClickListener to each cell, and
         * adds the page to the pager. Every call then rebinds the page from the current ids.
         */
        public Object instantiateItem(View container, int position)
        {
            View view = pageViews.get(position);
            if (view == null)
            {
                inflater.inflate(R.layout.guide_item, null);
                ViewHolder holder = new ViewHolder();
                view = inflater.inflate(R.layout.face_layout, null);
                view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,Gallery.LayoutParams.FILL_PARENT));
                holder.imageViews = new ImageView[FaceView.this.faceIds.length];
                for(int i = 0; i < FaceView.this.faceIds.length; i++)
                {
                    holder.imageViews[i] = (ImageView) view.findViewById(FaceView.this.faceIds[i]);
                    holder.imageViews[i].setOnClickListener(faceClickListener);
                }
                view.setTag(holder);
                pageViews.put(position, view);
                ((ViewPager) container).addView(view);
            }
            bindPage(position);
            return view;
        }
        
        public class ViewHolder
        {
            public ImageView[] imageViews;
        }

        private void bindPage(int position)
        {
            View view = pageViews.get(position);
            if(view != null)
            {
                ViewHolder holder = (ViewHolder) view.getTag();
                for(int i = 0; i < holder.imageViews.length; i++)
                {
                    // Example: page 1, cell 3 gives index 21 + 3 = 24. Cells past the end are made
                    // INVISIBLE rather than GONE, so the grid keeps its layout.
                    int faceIndex = position*FACES_PER_PAGE + i;
                    if(faceIndex < faceIds.length){
                        holder.imageViews[i].setImageResource(faceIds[faceIndex]);
                        if(!holder.imageViews[i].isShown())
                            holder.imageViews[i].setVisibility(View.VISIBLE);
                        holder.imageViews[i].setTag(faceIds[faceIndex]);
                    } else{
                        holder.imageViews[i].setVisibility(View.INVISIBLE);
                    }
                }
                
                
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key.
            return view == object;
        }

        /**
         * Replacing the ids also changes getCount; the notify lets the pager pick up the new page
         * count.
         */
        public void setFaceIds(int[] faceIds){
            this.faceIds = faceIds;
            this.notifyDataSetChanged();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {
        }

        @Override
        public Parcelable saveState()
        {
            return null;
        }

       
        @Override
        public void startUpdate(View container)
        {
        }

        /**
         * Written by PageChangeListener and read back by setCurrentFace.
         */
        public void setCurrentPage(int page){
            this.currentPage = page;    
        }

        public int getCurrentPage() {
            return this.currentPage;
        }
    }



    /**
     * onFaceSelected gets a drawable resource id; onDelete comes from the face_del button.
     */
    public interface OnFaceInputListener {
        void onFaceSelected(int faceId);
        void onDelete();
    }



}
