/*
 * Builds and drives an overlay panel with a ticket bar, a frame for a web view, a bottom footer of
 * five image buttons, and a grid menu that the fifth button opens and closes. init sets up the
 * layouts once, picks resources by screen width, and asks FooterManager to load footer data. When
 * loading finishes, the footer buttons, the menu grid and the extra URL prefixes are built on the
 * UI thread, and the footer opens. Touches on the footer and the menu are mapped to buttons by
 * dividing coordinates by sizes measured on the first window focus, and each button's image is
 * switched between released, pressed and highlight states. Slide animations show and hide the
 * panel, the footer and the menu, and their callbacks, along with clicks, are reported to one
 * SnsEventListener.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norratro.GgeeSdk;
import com.norratro.service.RegionManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * init must be called once before the footer or menu work. Until the footer data loads, the footer
 * and menu animations stay null, so the open and close methods do nothing.
 */
public class SNSView extends RelativeLayout implements View.OnClickListener, noProguardInterface {

    /**
     * View id of the fifth footer button, the one that opens and closes the menu; code compares
     * buttons against it by getId rather than by list position.
     */
    private static final int FOOTER_BUTTON05_RES_ID = GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button05");
    /**
     * Two URL prefixes from RegionManager, one for its HTTP type and one for its HTTPS type; init
     * copies them into the per-instance pattern list, which the loaded footer tags then extend.
     */
    private static final String[] FOOTER_VISIBLE_URL_DEFAULT = new String[] { RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTP), RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTPS) };
    /**
     * Buttons per menu row; it sets the grid width and the row count, e.g. 10 items give ceil(10 /
     * 4) = 3 rows.
     */
    private static final int FOOTER_MENU_COLUMN_NUM = 4;

    /**
     * Callbacks for clicks and for the start and end of the panel and menu animations. The view
     * holds one listener and calls it without a null check, so init must be given a non-null one.
     */
    public interface SnsEventListener {
        public void onTicketStartClicked();
        public void onTicketUpdateClicked();
        public void onFooterButtonClicked(String url);
        public void onFooterMenuOpened();
        public void onFooterMenuClosing();
        public void onFooterMenuClosed();
        public void onViewShowing(String url);
        public void onViewShown();
        public void onViewHiding(String url);
        public void onViewHidden();
        public void onFooterMenuItemClicked(String url);
    }

    private Activity mActivity;
    private SnsEventListener mEventListener;
    /**
     * Set by init and cleared on the first window focus change, so the footer sizes are measured
     * exactly once.
     */
    private boolean mIsFirst = false;
    private View mTicketTitle;
    private Button mTicketStartButton;
    /**
     * Becomes true the first time the panel finishes sliding out, which swaps the start button to
     * its restart image only once.
     */
    private boolean isTicketStarted = false;
    private Button mUpdateButton;

    /**
     * URL handed to onViewShowing or onViewHiding when the next slide animation starts; reset to
     * an empty string when that animation ends.
     */
    private String mWillLoadUrl;
    private LinearLayout mFooter;
    private LinearLayout mFooterButtonArea;
    /**
     * Indexes 0 to 3 hold the four URL buttons in layout order, and index 4 holds the menu button,
     * added last; the touch and highlight code index into this list directly.
     */
    private List<FooterButton> mFooterButtonList;
    /**
     * Footer items from FooterManager. The first four configure the URL buttons, and the list is
     * then re-sorted, so code finds a button through each item's order, not its position.
     */
    private ArrayList<FooterButton2> mFooterResItemList;
    private View mFooterMenuDimBg;
    private LinearLayout mFooterMenuLayout;
    /**
     * Menu buttons by [row][column]; cells past the last item in the final row stay null.
     */
    private FooterButton[][] mFooterMenuButtonArray;

    /**
     * Measured once in getFooterViewSize and used to turn touch coordinates into a button or a
     * cell; zero until then.
     */
    private int mFooterButtonWidth;
    private int mFooterMenuButtonWidth;
    private int mFooterMenuRowHeight;
    /**
     * Button under the finger during the current footer gesture, kept so its image can be restored
     * when the finger moves elsewhere.
     */
    private FooterButton mLastPressedFooterButton;
    private FooterButton mLastPressedFooterMenuButton;
    /**
     * Footer button whose page is current; it stays highlighted until another button takes its
     * place.
     */
    private FooterButton mLastSelectedFooterButton;

    /**
     * Created with the view, so bound to the looper of the thread that constructs it; worker
     * threads only post to it, which keeps every view change on that thread.
     */
    private Handler mUIHandler = new Handler();
    private boolean mIsInitialized = false;
    private Animation mAnimViewSlideIn;
    private Animation mAnimViewSlideOut;
    private Animation mAnimFooterOpen;
    private Animation mAnimFooterClose;
    private Animation mAnimFooterMeunOpen;
    private Animation mAnimFooterMeunClose;
    /**
     * Default layout and drawable ids; setResourceByResolution replaces them for wider screens
     * before anything is inflated.
     */
    private int mResLayoutFooter = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer");
    private int mResLayoutFooterMenu = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu");
    private int mResLayoutFooterMenuRow = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_row");
    private int mResLayoutFooterMenuButton = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_button");
    private int mResDrawableTicketStartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_start_button");
    private int mResDrawableTicketRestartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_restart_button");
    private int mResDrawableTicketUpdateButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_update_button");
    private int mResDrawableTicketBg = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_bg");

    /**
     * Prefixes of the URLs for which the footer is shown; filled in init and extended with footer
     * tags once loading finishes.
     */
    private ArrayList<String> mFooterVisibleUrlPatterns;

    public SNSView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs once, and a second call only logs. Resource selection must come before inflation and
     * the ticket bar setup, because both read the chosen ids. The footer and menu are built later,
     * in the load callback, because they need FooterManager's data.
     */
    public void init(Activity activity, SnsEventListener listener, ProgressBar progBar, WebView wb) {
        RuntimeLog.d("init() mIsInitialized:" + this.mIsInitialized);
        if (!this.mIsInitialized) {
            mIsInitialized = true;

            this.mActivity = activity;
            this.mEventListener = listener;
            this.mIsFirst = true;

            setResourceByResolution();
            inflateLayout();
            prepareTicketBar();

            // footer visible URL patterns
            mFooterVisibleUrlPatterns = new ArrayList<String>();
            for (int i = 0 ; i < FOOTER_VISIBLE_URL_DEFAULT.length ; i++) {
                mFooterVisibleUrlPatterns.add(FOOTER_VISIBLE_URL_DEFAULT[i]);
                RuntimeLog.d("init() mFooterVisibleUrlPatterns.add() url:" + FOOTER_VISIBLE_URL_DEFAULT[i]);
            }

            // The given web view goes in at index 0 of the activity's web frame, so it is drawn
            // beneath that frame's other children.
            RelativeLayout webFrame = (RelativeLayout)mActivity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_web_view2"));
            webFrame.addView(wb, 0, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            mTicketTitle = findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_title"));
            mTicketTitle.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    mTicketTitle.requestFocus();
                }
            });
            mTicketTitle.requestFocus();

            // Called when FooterManager has finished loading, and skipped when the activity is
            // finishing. The work is posted to the UI handler because it changes views.
            FooterManager.LoadedListener l = new FooterManager.LoadedListener() {
                public void onLoaded() {
                    if (!mActivity.isFinishing()) {
                        new Thread(new Runnable() {
                            public void run() {
                                mUIHandler.post(new Runnable() {
                                    public void run() {
                                        ArrayList<String> footerTags = FooterManager.getInstance(mActivity.getApplicationContext()).getFooterTags();
                                        // Non-empty tags are appended as extra visible-URL
                                        // prefixes; a null or empty tag list leaves only the two
                                        // defaults.
                                        if (footerTags != null
                                                && footerTags.size() != 0) {
                                            for (String tag : footerTags) {
                                                if (tag != null && tag.length() != 0) {
                                                    mFooterVisibleUrlPatterns.add(tag);
                                                }
                                            }
                                        }
                                        // Order matters: prepareFooter creates the open animation
                                        // that footerOpen needs, and prepareFooterMenu fills the
                                        // menu that the fifth button opens and closes.
                                        prepareFooter();
                                        prepareFooterMenu();
                                        footerOpen();
                                    }
                                });
                            }
                        }).start();
                    }
                }
            };

            FooterManager.getInstance(mActivity.getApplicationContext()).startLoading(l);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        RuntimeLog.d("onWindowFocusChanged() hasWindowFocus:" + hasFocus);

        // The first focus is the first point where the layout has real sizes, so the footer and
        // menu are measured here and then hidden.
        if(this.mIsFirst) {
            this.mIsFirst = false;
            getFooterViewSize();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        // Back on key release closes an open menu and consumes the key; any other key, or back
        // while the menu is hidden, goes to the default dispatch.
        if(event.getAction() == KeyEvent.ACTION_UP) {
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: //戻るキー
                    if(this.mFooterMenuLayout.isShown()) {
                        footerMenuClose();
                        return ret;
                    }
                    break;
            }
        }
        ret = super.dispatchKeyEvent(event);
        return ret;
    }

    public void onClick(View v) {
        // All three clickable views are disabled first and re-enabled 500 ms later on the UI
        // handler, so further taps in that time are not delivered.
        this.clickableViewsSetEnabled(false);
        if(v == this.mTicketStartButton) {
            RuntimeLog.d("onClick() mTicketStartButton");
            //Handle ticket start button.
            mEventListener.onTicketStartClicked();
        }else if(v == this.mUpdateButton) {
            RuntimeLog.d("onClick() mUpdateButton");
            //Handle update button.
            mEventListener.onTicketUpdateClicked();
        }else if(v == this.mFooterMenuDimBg) {
            RuntimeLog.d("onClick() mFooterMenuDimBg");
            //close footer menu
            footerMenuClose();
        }
        new Thread(new Runnable() {
            public void run() {
                mUIHandler.postDelayed(new Runnable() {
                    public void run() {
                        clickableViewsSetEnabled(true);
                    }
                }, 500);
            }
        }).start();
    }

    /**
     * Show ggeeSNSView.
     */
    public void viewSlideIn() {
        // Does nothing until prepareTicketBar has loaded the animation; visibility is set before
        // the animation starts so the animation can be seen.
        if(this.mAnimViewSlideIn != null) {
            RuntimeLog.d("viewSlideIn()");
            this.setVisibility(View.VISIBLE);
            this.startAnimation(this.mAnimViewSlideIn);
        }
    }

    /**
     * Hide ggeeSNSView.
     */
    public void viewSlideOut() {
        if(this.mAnimViewSlideOut != null) {
            RuntimeLog.d("viewSlideOut()");
            // The view stays visible while it slides out; the animation's end callback sets it to
            // GONE.
            this.startAnimation(this.mAnimViewSlideOut);
        }
    }

    /**
     * Show ggeeSNSView.
     */
    public void viewSlideIn(String url) {
        if(this.mAnimViewSlideIn != null) {
            RuntimeLog.d("viewSlideIn() url:" + url);
            // The url is stored before the animation so that its start callback hands it to
            // onViewShowing.
            this.mWillLoadUrl = url;
            this.setVisibility(View.VISIBLE);
            this.startAnimation(this.mAnimViewSlideIn);
        }
    }

    /**
     * Hide ggeeSNSView.
     */
    public void viewSlideOut(String url) {
        if(this.mAnimViewSlideOut != null) {
            RuntimeLog.d("viewSlideOut() url:" + url);
            // The url is stored before the animation so that its start callback hands it to
            // onViewHiding.
            this.mWillLoadUrl = url;
            this.startAnimation(this.mAnimViewSlideOut);
        }
    }

    /**
     * Switch show and hide ggeeSNSView.
     */
    public void switchView() {
        RuntimeLog.d("switchView()");
        // isShown also needs every ancestor to be visible, so a hidden parent makes this call
        // slide the panel in.
        if(this.isShown()) {
            viewSlideOut();
        }else{
            viewSlideIn();
        }
    }

    /**
     * Show footer.
     */
    public void footerOpen() {
        // Null before inflation. The isShown check skips the call once the footer is visible, and
        // the footer becomes VISIBLE only when the open animation ends.
        if(this.mFooter == null) {
            return;
        }
        if(this.mFooter.isShown()) {
            return;
        }
        if(this.mAnimFooterOpen != null) {
            RuntimeLog.d("footerOpen()");
            this.mFooter.startAnimation(this.mAnimFooterOpen);
        }
    }

    /**
     * Hide footer.
     */
    public void footerClose() {
        // The close animation sets the footer to GONE as soon as it starts, so a second close
        // during that animation returns here.
        if(this.mFooter == null) {
            return;
        }
        if(!this.mFooter.isShown()) {
            return;
        }
        if(this.mAnimFooterClose != null) {
            RuntimeLog.d("footerClose()");
            this.mFooter.startAnimation(this.mAnimFooterClose);
        }
    }

    /**
     * Show footer menu.
     */
    public void footerMenuOpen() {
        // The guards match footerOpen; the menu becomes VISIBLE at the start of its open
        // animation.
        if(this.mFooterMenuLayout == null) {
            return;
        }
        if(this.mFooterMenuLayout.isShown()) {
            return;
        }
        if(this.mAnimFooterMeunOpen != null) {
            RuntimeLog.d("footerMenuOpen()");
            this.mFooterMenuLayout.startAnimation(this.mAnimFooterMeunOpen);
        }
    }

    /**
     * Hide footer menu.
     */
    public void footerMenuClose() {
        // Only a visible menu is closed. The end of the animation hides the menu and the dim
        // background and releases the menu button's image.
        if(this.mFooterMenuLayout == null) {
            return;
        }
        if(!this.mFooterMenuLayout.isShown()) {
            return;
        }
        if(this.mAnimFooterMeunClose != null) {
            RuntimeLog.d("footerMenuClose()");
            this.mFooterMenuLayout.startAnimation(this.mAnimFooterMeunClose);
        }
    }

    /**
     * Change all footer button image to released. (except the footer menu button)
     */
    public void changeFooterImgReleasedAll() {
        RuntimeLog.d("changeFooterImgReleasedAll()");
        // The fifth button is skipped by its id, so its image keeps showing whether the menu is
        // open.
        for(FooterButton fb : this.mFooterButtonList) {
            if(fb.getId() == FOOTER_BUTTON05_RES_ID) {
                continue;
            }
            fb.changeImgReleased();
        }
    }

    /**
     * Change footer button image to highlight. Depending on url.
     *
     * @param url
     */
    public void changeFooterImgHighlight(String url) {
        RuntimeLog.d("changeFooterImgHighlight() url:" + url);
        boolean isSearched = false;
        // Example: an item whose name equals url and whose order is 3 highlights list index 2,
        // releases a different previously selected button, and becomes the selection. A null,
        // empty or unmatched url releases the current selection's image but keeps that button as
        // the selection.
        if(url != null && url.length() != 0) {
            for(FooterButton2 item : this.mFooterResItemList) {
                if(url.equals(item.getName())) {
                    isSearched = true;
                    FooterButton fb = this.mFooterButtonList.get(item.getOrder() - 1);
                    fb.changeImgHighlight();
                    if(this.mLastSelectedFooterButton != null
                        && this.mLastSelectedFooterButton != fb) {
                        this.mLastSelectedFooterButton.changeImgReleased();
                    }
                    this.mLastSelectedFooterButton = fb;
                    break;
                }
            }
        }
        if(!isSearched && this.mLastSelectedFooterButton != null) {
            this.mLastSelectedFooterButton.changeImgReleased();
        }
    }

    /**
     * judgment, footer visible or hidden depending on url.
     *
     * @param url
     */
    public void checkFooterVisibleUrlPatterns(String url) {
        RuntimeLog.d("checkFooterVisibleUrlPatterns() url:" + url);
        // Prefixes are tested in list order. The first match opens the footer, no match closes it,
        // and a null or empty url leaves it as it is.
        if(url == null || url.length() == 0) {
            return;
        }
        for(String pattern : this.mFooterVisibleUrlPatterns) {
            if(url.startsWith(pattern)) {
                this.footerOpen();
                return;
            }
        }
        this.footerClose();
    }

    private void inflateLayout() {
        RuntimeLog.d("inflateLayout()");
        try {
            // The footer container belongs to the activity layout, and the footer layout for this
            // screen size is inflated into it.
            this.mFooter = (LinearLayout)this.mActivity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer"));
            LayoutInflater inflater = LayoutInflater.from(this.mActivity.getApplicationContext());
            View footer = inflater.inflate(this.mResLayoutFooter, null);
            this.mFooter.addView(footer);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The menu is added to this view, aligned to the bottom and centred horizontally, at
            // the child index that the footer holds in its own parent.
            ViewGroup parent = (ViewGroup)this.mFooter.getParent();
            int footerIndex = parent.indexOfChild(this.mFooter);
            this.mFooterMenuLayout = (LinearLayout) inflater.inflate(this.mResLayoutFooterMenu, null);
            this.addView(this.mFooterMenuLayout, footerIndex, rlp);
        } catch(Exception e) {
            RuntimeLog.e("inflateLayout() e:" + e.toString());
        }
    }

    private void getFooterViewSize() {
        RuntimeLog.d("getFooterViewSize()");
        try {
            // Both views must already be laid out for getWidth and getHeight to be nonzero. The
            // dummy menu button supplies the size of a menu cell and is then removed from layout.
            FooterButton fb01 = (FooterButton)this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button01"));
            this.mFooterButtonWidth = fb01.getWidth();
            RuntimeLog.d("mFooterButtonWidth:" + this.mFooterButtonWidth);
            FooterButton mbtn = (FooterButton)this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_menu_dummy_button"));
            this.mFooterMenuRowHeight = mbtn.getHeight();
            RuntimeLog.d("mFooterMenuRowHeight:" + this.mFooterMenuRowHeight);
            this.mFooterMenuButtonWidth = mbtn.getWidth();
            RuntimeLog.d("mFooterMenuButtonWidth:" + this.mFooterMenuButtonWidth);
            mbtn.setVisibility(View.GONE);
            // The footer and menu are hidden only after measuring, so they start hidden and appear
            // through their animations.
            this.mFooter.setVisibility(View.GONE);
            this.mFooterMenuLayout.setVisibility(View.GONE);
        } catch(Exception e) {
            RuntimeLog.e("getFooterViewSize() e:" + e.toString());
        }
    }

    private void prepareTicketBar() {
        RuntimeLog.d("prepareTicketBar()");
        try {
            View ticketBar = this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_bar"));
            ticketBar.setBackgroundResource(this.mResDrawableTicketBg);

            this.mTicketStartButton = (Button)this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_start_button"));
            this.mTicketStartButton.setBackgroundResource(this.mResDrawableTicketStartButton);
            this.mTicketStartButton.setOnClickListener(this);
            this.mUpdateButton = (Button)this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_update_button"));
            this.mUpdateButton.setBackgroundResource(this.mResDrawableTicketUpdateButton);
            this.mUpdateButton.setOnClickListener(this);

            // The slide-in's start passes the stored url to onViewShowing; its end reports
            // onViewShown and clears the url.
            this.mAnimViewSlideIn = AnimationUtils.loadAnimation(
                this.mActivity.getApplicationContext(), GgeeSdk.getInstance().getResourceId("R.anim.ggee_slide_in_top"));
            this.mAnimViewSlideIn.setDuration(500);
            this.mAnimViewSlideIn.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mEventListener.onViewShowing(mWillLoadUrl);
                }

                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }

                public void onAnimationEnd(Animation animation) {
                    mEventListener.onViewShown();
                    mWillLoadUrl = "";
                }
            });

            this.mAnimViewSlideOut = AnimationUtils.loadAnimation(
                this.mActivity, GgeeSdk.getInstance().getResourceId("R.anim.ggee_slide_out_top"));
            this.mAnimViewSlideOut.setDuration(500);
            this.mAnimViewSlideOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mEventListener.onViewHiding(mWillLoadUrl);
                }

                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }

                public void onAnimationEnd(Animation animation) {
                    // Only the first completed slide-out swaps in the restart image;
                    // isTicketStarted stops any later swap.
                    if(mTicketStartButton != null && !isTicketStarted) {
                        isTicketStarted = true;
                        mTicketStartButton.setBackgroundResource(mResDrawableTicketRestartButton);
                    }
                    // GONE is set at the end so the panel stays visible while the slide-out plays.
                    setVisibility(View.GONE);
                    mEventListener.onViewHidden();
                    mWillLoadUrl = "";
                }
            });
        } catch(Exception e) {
            RuntimeLog.e("prepareTicketBar() e:" + e.toString());
        }
    }

    private void prepareFooter() {
        RuntimeLog.d("prepareFooter()");
        try {
            this.mFooterButtonArea = (LinearLayout)this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button_area"));
            FooterManager manager = FooterManager.getInstance(this.mActivity.getApplicationContext());
            // FooterManager must return at least four items, because each of the four buttons
            // takes its url and three images from the item at the same index. A shorter list
            // throws, the catch logs it, and the rest of this method is not run.
            this.mFooterResItemList = manager.getFooterItems();
            //generate ordered(1 to ) button list.
            this.mFooterButtonList = new ArrayList<FooterButton>();

            FooterButton fb01 = (FooterButton)this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button01"));
            this.mFooterButtonList.add(fb01);
            FooterButton fb02 = (FooterButton)this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button02"));
            this.mFooterButtonList.add(fb02);
            FooterButton fb03 = (FooterButton)this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button03"));
            this.mFooterButtonList.add(fb03);
            FooterButton fb04 = (FooterButton)this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button04"));
            this.mFooterButtonList.add(fb04);

            for(int i = 0; i < this.mFooterButtonList.size(); i++) {
                FooterButton fb = this.mFooterButtonList.get(i);
                fb.setUrl(this.mFooterResItemList.get(i).getName());
                fb.setImgReleased(this.mFooterResItemList.get(i).getReleasedDrawable());
                fb.setImgPressed(this.mFooterResItemList.get(i).getPressedDrawable());
                fb.setImgHighlight(this.mFooterResItemList.get(i).getHighlightDrawable());
                fb.changeImgReleased();
            }
            // Sorts the items longest name first. The buttons were mapped before this, and
            // changeFooterImgHighlight finds buttons by order, so the sort does not change which
            // button an item lights.
            Collections.sort(this.mFooterResItemList,new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareItems((FooterButton2)o1, (FooterButton2)o2);
                }
            public int compareItems(FooterButton2 item1, FooterButton2 item2){
                return -(item1.getName().length() - item2.getName().length());
                }
            });
            // The fifth button gets its four images from the main-button icons, one of them for
            // pressing it while it is highlighted; no url is set here.
            FooterIcons icons = manager.getMainButton();
            FooterButton fb05 = (FooterButton)this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button05"));
            fb05.setImgReleased(icons.getReleasedIcon());
            fb05.setImgPressed(icons.getPressedIcon());
            fb05.setImgHighlight(icons.getHighlightIcon());
            fb05.setImgOpenedPressed(icons.getOpenedPressedIcon());
            fb05.changeImgReleased();
            this.mFooterButtonList.add(fb05);

            // The button area is looked up again under the footer, and one touch listener on it
            // handles all five buttons by their position.
            this.mFooterButtonArea = (LinearLayout) this.mFooter.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button_area"));
            this.mFooterButtonArea.setOnTouchListener(this.mFooterTouchListener);

            View footerRoot = this.mFooter.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_root"));
            footerRoot.setBackgroundDrawable(manager.getBackground());

            this.mAnimFooterOpen = AnimationUtils.loadAnimation(
                this.mActivity.getApplicationContext(), GgeeSdk.getInstance().getResourceId("R.anim.ggee_slide_in_bottom"));
            this.mAnimFooterOpen.setDuration(500);
            // fillAfter keeps the final frame after the animation, and the footer and its area are
            // set VISIBLE when the animation ends.
            this.mAnimFooterOpen.setFillAfter(true);
            this.mAnimFooterOpen.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    // NOP
                }

                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }

                public void onAnimationEnd(Animation animation) {
                    mFooter.setVisibility(View.VISIBLE);
                    mFooterButtonArea.setVisibility(View.VISIBLE);
                }
            });

            this.mAnimFooterClose = AnimationUtils.loadAnimation(
                this.mActivity.getApplicationContext(), GgeeSdk.getInstance().getResourceId("R.anim.ggee_slide_out_bottom"));
            mAnimFooterClose.setDuration(500);
            mAnimFooterClose.setFillAfter(true);
            mAnimFooterClose.setAnimationListener(new Animation.AnimationListener() {
                // The footer is set to GONE when the close animation starts, so footerClose's
                // isShown check sees it as closed at once.
                public void onAnimationStart(Animation animation) {
                    mFooter.setVisibility(View.GONE);
                    mFooterButtonArea.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }

                public void onAnimationEnd(Animation animation) {
                    // NOP
                }
            });
        } catch(Exception e) {
            RuntimeLog.e("prepareFooter() e:" + e.toString());
        }
    }

    private void prepareFooterMenu() {
        RuntimeLog.d("prepareFooterMenu()");
        try {
            FooterManager manager = FooterManager.getInstance(this.mActivity.getApplicationContext());
            ArrayList<FooterElementItem> footerMenuIcons = manager.getMenuItems();

            View mTitle = this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_menu_header"));
            mTitle.setBackgroundDrawable(manager.getMenuTitleBackground());
            ImageView mTitleImage = (ImageView)this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_menu_title"));
            mTitleImage.setImageDrawable(manager.getMenuTitle());
            // Example: 10 items give ceil(10 / 4.0) = 3 rows. The counter c stops the inner loop
            // after the 10th item, so row 2 holds two buttons and cells [2][2] and [2][3] stay
            // null. Zero items give zero rows.
            int row_num = (int)(Math.ceil(((double)(footerMenuIcons.size()))/FOOTER_MENU_COLUMN_NUM));
            this.mFooterMenuButtonArray = new FooterButton[row_num][FOOTER_MENU_COLUMN_NUM];
            FooterButton mb;
            LayoutInflater inflater = LayoutInflater.from(this.mActivity);
            for(int i = 0, c = 0; i < row_num; i++) {
                LinearLayout mRow = (LinearLayout) inflater.inflate(this.mResLayoutFooterMenuRow, null);
                for(int j = 0; j < FOOTER_MENU_COLUMN_NUM; j++) {
                    if(c == footerMenuIcons.size()) {
                        break;
                    }
                    FooterElementItem item = footerMenuIcons.get(c);

                    // Each cell inflates its own wrapper view; the button inside it is stored in
                    // the grid, and the wrapper is added to the row.
                    View dmb = inflater.inflate(this.mResLayoutFooterMenuButton, null);
                    mb = (FooterButton)dmb.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_menu_button"));
                    mb.setImgReleased(item.getReleasedDrawable());
                    mb.setImgPressed(item.getPressedDrawable());
                    mb.setUrl(item.getUrl());
                    mb.changeImgReleased();
                    mb.setVisibility(View.VISIBLE);
                    this.mFooterMenuButtonArray[i][j] = mb;
                    mRow.addView(dmb);
                    c++;
                }
                this.mFooterMenuLayout.addView(mRow);
            }
            // One touch listener on the whole menu layout maps touch positions to grid cells.
            this.mFooterMenuLayout.setOnTouchListener(this.mFooterMenuTouchListener);

            this.mFooterMenuDimBg = this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_menu_dim_bg"));
            // A tap on the dim background goes through onClick, which closes the menu.
            this.mFooterMenuDimBg.setOnClickListener(this);

            this.mAnimFooterMeunOpen = AnimationUtils.loadAnimation(
                this.mActivity.getApplicationContext(), GgeeSdk.getInstance().getResourceId("R.anim.ggee_footer_menu_sub_open"));
            this.mAnimFooterMeunOpen.setDuration(200);
            // The menu becomes VISIBLE when opening starts; the dim background appears, and the
            // listener is told, only when opening ends.
            this.mAnimFooterMeunOpen.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mFooterMenuLayout.setVisibility(View.VISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }

                public void onAnimationEnd(Animation animation) {
                    mFooterMenuDimBg.setVisibility(View.VISIBLE);
                    mEventListener.onFooterMenuOpened();
                }
            });

            this.mAnimFooterMeunClose = AnimationUtils.loadAnimation(
                this.mActivity.getApplicationContext(), GgeeSdk.getInstance().getResourceId("R.anim.ggee_footer_menu_sub_close"));
            this.mAnimFooterMeunClose.setDuration(200);
            this.mAnimFooterMeunClose.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mEventListener.onFooterMenuClosing();
                }

                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }

                // After closing, the menu and the dim background are hidden, the fifth button at
                // list index 4 returns to released, and any last-pressed menu button is released.
                public void onAnimationEnd(Animation animation) {
                    mFooterMenuLayout.setVisibility(View.GONE);
                    mFooterMenuDimBg.setVisibility(View.GONE);
                    mEventListener.onFooterMenuClosed();

                    mFooterButtonList.get(4).changeImgReleased();
                    if(mLastPressedFooterMenuButton != null) {
                        mLastPressedFooterMenuButton.changeImgReleased();
                    }
                }
            });
        } catch(Exception e) {
            RuntimeLog.e("prepareFooterMenu() e:" + e.toString());
        }
    }

    private void setResourceByResolution() {
        // Uses the default display width in pixels. Widths of 1080 and up, 720 and up, and 540 and
        // up each pick their own layouts, the two widest share the 720 drawables, and narrower
        // screens keep the defaults.
        WindowManager wMgr = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        int width = wMgr.getDefaultDisplay().getWidth();
        RuntimeLog.v("setResourceByResolution() width:" + width);
        if(1080 <= width) {
            mResLayoutFooter = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_w1080");
            mResLayoutFooterMenu = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_w1080");
            mResLayoutFooterMenuRow = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_row_w1080");
            mResLayoutFooterMenuButton = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_button_w1080");
            mResDrawableTicketStartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_start_button_w720");
            mResDrawableTicketRestartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_restart_button_w720");
            mResDrawableTicketUpdateButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_update_button_w720");
            mResDrawableTicketBg = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_bg_w720");
        } else if(720 <= width) {
            mResLayoutFooter = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_w720");
            mResLayoutFooterMenu = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_w720");
            mResLayoutFooterMenuRow = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_row_w720");
            mResLayoutFooterMenuButton = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_button_w720");
            mResDrawableTicketStartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_start_button_w720");
            mResDrawableTicketRestartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_restart_button_w720");
            mResDrawableTicketUpdateButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_update_button_w720");
            mResDrawableTicketBg = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_bg_w720");
        } else if(540 <= width) {
            mResLayoutFooter = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_w540");
            mResLayoutFooterMenu = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_w540");
            mResLayoutFooterMenuRow = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_row_w540");
            mResLayoutFooterMenuButton = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_button_w540");
            mResDrawableTicketStartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_start_button_w540");
            mResDrawableTicketRestartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_restart_button_w540");
            mResDrawableTicketUpdateButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_update_button_w540");
            mResDrawableTicketBg = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_bg_w540");
        }
    }

    /**
     * Each view may still be null when this runs, e.g. the dim background before the menu is
     * built.
     */
    private void clickableViewsSetEnabled(boolean isEnable) {
        RuntimeLog.d("clickableViewsSetEnabled() enabled:" + isEnable);
        if(mTicketStartButton != null) {
            mTicketStartButton.setEnabled(isEnable);
        }
        if(mUpdateButton != null) {
            mUpdateButton.setEnabled(isEnable);
        }
        if(mFooterMenuDimBg != null) {
            mFooterMenuDimBg.setEnabled(isEnable);
        }
    }

    /*---------- 内部クラス ---------*/

    private OnTouchListener mFooterTouchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Only touches inside the button area pick a button; a touch outside it restores the
            // last pressed button.
            if(event.getX() >= 0 && event.getX() <= mFooterButtonArea.getWidth() && event.getY() >= 0 && event.getY() <= mFooterButtonArea.getHeight()) {
                // The slots are equal widths: with a measured width of 216 px, x = 500 gives index
                // 2, the third button. An index past the end of the list, such as from a touch at
                // the far right edge, throws and is ignored by the catch.
                int index = (int) (event.getX() / (float) mFooterButtonWidth);
                FooterButton fb;
                try {
                    fb = mFooterButtonList.get(index);
                    // A release selects: the area is locked for 500 ms, and the button is
                    // highlighted and reported. The fifth button then opens or closes the menu,
                    // while any other button closes the menu and becomes the selection.
                    if(MotionEvent.ACTION_UP == event.getAction()) {
                        mFooterButtonArea.setEnabled(false);
                        fb.changeImgHighlight();
                        mEventListener.onFooterButtonClicked(fb.getUrl());
                        if(fb.getId() == FOOTER_BUTTON05_RES_ID) {
                            RuntimeLog.d("fb.getId() == FOOTER_BUTTON05_RES_ID " + fb.getId());
                            RuntimeLog.d("mFooterMenuArea.isShown():" + mFooterMenuLayout.isShown());
                            if(!mFooterMenuLayout.isShown()) {
                                footerMenuOpen();
                            } else {
                                footerMenuClose();
                            }
                        }else{
                            footerMenuClose();
                            if(mLastSelectedFooterButton != null && mLastSelectedFooterButton != fb){
                                mLastSelectedFooterButton.changeImgReleased();
                            }
                            mLastSelectedFooterButton = fb;
                        }
                        new Thread(new Runnable() {
                            public void run() {
                                mUIHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        mFooterButtonArea.setEnabled(true);
                                    }
                                }, 500);
                            }
                        }).start();
                    } else {
                            // A move that stays on the same button changes nothing and keeps the
                            // last pressed button.
                            if(MotionEvent.ACTION_MOVE == event.getAction() && mLastPressedFooterButton != null && mLastPressedFooterButton == fb) {
                                return true;
                            }
                        // A button gets its pressed image unless it is already pressed and not
                        // highlighted; the fifth button, when highlighted, gets its opened-pressed
                        // image instead.
                        if(!fb.isStatePressed() || fb.isStateHighlight()) {
                            if(fb.getId() == FOOTER_BUTTON05_RES_ID && fb.isStateHighlight()) {
                                fb.changeImgOpendPressed();
                            } else {
                                fb.changeImgPressed();
                            }
                        }
                    }
                    // When the finger slides from one button to another, the button left behind
                    // returns to highlight if it was highlighted, or if it is the fifth button
                    // with the menu shown, and otherwise to released.
                    if(mLastPressedFooterButton != null && mLastPressedFooterButton != fb && mLastPressedFooterButton.isStatePressed()) { //押されていたボタンが異なる
                        if(mLastPressedFooterButton.isStateHighlight()) {
                            mLastPressedFooterButton.changeImgHighlight();
                        } else if(mLastPressedFooterButton.isStatePressed()) {
                            if(mLastPressedFooterButton.getId() == FOOTER_BUTTON05_RES_ID && mFooterMenuLayout.isShown()) {
                                mLastPressedFooterButton.changeImgHighlight();
                            } else {
                                mLastPressedFooterButton.changeImgReleased();
                            }
                        }
                    }
                    // Recorded on every handled event, including the release.
                    mLastPressedFooterButton = fb;
                } catch(IndexOutOfBoundsException e) {
                    // do nothing.
                }
            } else {
                // Leaving the area restores the last pressed button to highlight or released and
                // forgets it.
                if(mLastPressedFooterButton != null) {
                    if(mLastPressedFooterButton.isStateHighlight()) {
                        mLastPressedFooterButton.changeImgHighlight();
                    } else {
                        mLastPressedFooterButton.changeImgReleased();
                    }
                    mLastPressedFooterButton = null;
                }
            }
            // Returning true claims the whole gesture, so the later move and up events come to
            // this listener.
            return true;
        }
    };

    private OnTouchListener mFooterMenuTouchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Cell from position: with cells 270 px wide and rows 200 px high, x = 600 and y = 250
            // give column 2, row 1. Positions past the grid throw and are ignored, and empty cells
            // are null and skipped.
            if(event.getX() >= 0 && event.getX() <= mFooterMenuLayout.getWidth() && event.getY() >= 0 && event.getY() <= mFooterMenuLayout.getHeight()) {
                int col = (int) (event.getX() / (float) mFooterMenuButtonWidth);
                int row = (int) (event.getY() / (float) mFooterMenuRowHeight);
                FooterButton mb;
                try {
                    mb = mFooterMenuButtonArray[row][col];
                    if(mb != null) {
                        // A release releases the button's image and, for a non-empty url, reports
                        // the url and closes the menu; the layout is locked for 500 ms in either
                        // case.
                        if(MotionEvent.ACTION_UP == event.getAction()) {
                            mFooterMenuLayout.setEnabled(false);
                            mb.changeImgReleased();
                            if (mb.getUrl() != null && mb.getUrl().length() != 0) {
                                mEventListener.onFooterMenuItemClicked(mb.getUrl());
                                footerMenuClose();
                            }
                            new Thread(new Runnable() {
                                        public void run() {
                                            mUIHandler.postDelayed(new Runnable() {
                                                        public void run() {
                                                            mFooterMenuLayout.setEnabled(true);
                                                        }
                                                    }, 500);
                                        }
                                    }).start();
                        } else {
                            // Both branches set the pressed image.
                            if(mLastPressedFooterMenuButton == null || (mLastPressedFooterMenuButton != null && mLastPressedFooterMenuButton != mb)) {
                                mb.changeImgPressed();
                            } else {
                                mb.changeImgPressed();
                            }
                        }
                        // Sliding to another cell releases the button left behind.
                        if(mLastPressedFooterMenuButton != null && mLastPressedFooterMenuButton != mb && mLastPressedFooterMenuButton.isStatePressed()) { //押されていたボタンが異なる
                            mLastPressedFooterMenuButton.changeImgReleased();
                        }
                        mLastPressedFooterMenuButton = mb;
                    }
                } catch(ArrayIndexOutOfBoundsException e) {
                    // do nothing.
                }
            } else {
                // Outside the menu, a pressed button is released and forgotten; a button that is
                // not pressed stays recorded.
                if(mLastPressedFooterMenuButton != null && mLastPressedFooterMenuButton.isStatePressed()) {
                    mLastPressedFooterMenuButton.changeImgReleased();
                    mLastPressedFooterMenuButton = null;
                }
            }
            return true;
        }
    };
}
