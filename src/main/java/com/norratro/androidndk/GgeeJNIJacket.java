/*
 * Manages a banner overlay drawn over the game's base layout, either a full-width bar or a
 * fixed-size icon, and reports where it sits on screen. init must run first: it adds a clickable
 * RelativeLayout on top of the base layout, records the display size and creates one JacketView
 * per type, with the bar selected. The synchronized static entry points change the current type,
 * its alignment rules and visibility. Each JacketView applies those changes by posting runnables
 * to the overlay, so the view work happens on its UI thread. getBannerRect computes the rectangle
 * from the stored screen size and rules rather than measuring the view.
 */
package com.norratro.androidndk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.norratro.GgeeSdk;

public class GgeeJNIJacket
{
    /**
     * Bar height and icon size go straight into LayoutParams, which takes pixels, and are used
     * again in getRect.
     */
    static final private int JACKET_BAR_SIZE_HEIGHT = 60;

    static final private int JACKET_ICON_SIZE_WIDTH  = 96;
    static final private int JACKET_ICON_SIZE_HEIGHT = 96;

    /**
     * Keys accepted by setValues; any other key returns -2.
     */
    static final private int GGEE_JACKET_KEY_LAYOUT_JACKET = 0x2000;
    static final private int GGEE_JACKET_KEY_TYPE_JACKET   = 0x2001;

    static final private int GGEE_JACKET_TYPE_BAR  = 0;
    static final private int GGEE_JACKET_TYPE_ICON = 1;

    /**
     * Display size is captured only in init, so getRect results do not follow later size or
     * orientation changes.
     */
    private static int mScreenWidth;
    private static int mScreenHeight;
    private static RelativeLayout mLayoutView;
    /**
     * Requested visibility, kept apart from the views so a type switch can hide the old jacket and
     * show the new one.
     */
    private static boolean mVisible;
    private static int mType;
    /**
     * Indexed by the GGEE_JACKET_TYPE values; mJacket is the entry at mType.
     */
    static private JacketView[] mJackets;
    static private JacketView mJacket;

    static void init(RelativeLayout baseLayout)
    {
        mLayoutView = new RelativeLayout(GgeeJNI.getContext());
        mLayoutView.setClickable(true);

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        baseLayout.addView(mLayoutView, layoutParams);

        Display display = GgeeJNI.getActivity().getWindowManager().getDefaultDisplay();
        mScreenWidth  = display.getWidth();
        mScreenHeight = display.getHeight();
        
        mVisible = false;

        mType = GGEE_JACKET_TYPE_BAR;

        mJackets = new JacketView[2];
        mJackets[GGEE_JACKET_TYPE_BAR]  = new JacketBar();
        mJackets[GGEE_JACKET_TYPE_ICON] = new JacketIcon();
        mJacket = mJackets[mType];
    }

    /**
     * Returns 0 on success, -5 for an unknown jacket type and -2 for an unknown key. For a layout
     * key it passes through the current jacket's error, such as the bar's -2. Layout changes apply
     * only to the current type; the other type keeps its own rules until it is selected and laid
     * out again.
     */
    static synchronized int setValues(int key, int value)
    {
        int ret;

        ret = -2;
        switch(key)
        {
        case GGEE_JACKET_KEY_LAYOUT_JACKET:

            ret = mJacket.setLayout(value);
            // -9 means the rules did not change, so no relayout is posted and the caller still
            // sees success.
            if(ret == -9)
            {
                // same layout as before
                ret = 0;
            }
            else if(ret == 0)
            {
                // A hidden jacket has no view to relayout; its new rules are read by
                // getLayoutParams when it is next shown.
                if(mVisible)
                {
                    mJacket.updateLayout();
                }
                ret = 0;
            }
            break;

        case GGEE_JACKET_KEY_TYPE_JACKET:
            switch(value)
            {
            case GGEE_JACKET_TYPE_BAR:
            case GGEE_JACKET_TYPE_ICON:
                if(mType != value)
                {
                    // Hiding the old view before the swap keeps only one jacket attached to the
                    // overlay at a time.
                    if(mVisible)
                    {
                        mJacket.setVisibility(false);
                    }

                    mType = value;
                    mJacket = mJackets[mType];

                    if(mVisible)
                    {
                        mJacket.setVisibility(true);
                    }
                }
                ret = 0;
                break;

            default:
                ret = -5;
                break;
            }
            break;
        }

        return ret;
    }

    /**
     * Posts a show or hide only on a real change, so repeated calls with the same flag do nothing;
     * the result is 0 either way.
     */
    static synchronized int drawBanner(boolean visible)
    {
        if(mVisible != visible)
        {
            mVisible = visible;
            mJacket.setVisibility(mVisible);
        }

        return 0;
    }

    static synchronized boolean isDrawBanner()
    {
        return mVisible;
    }

    /**
     * Fills rect with x, y, width and height, so the array needs at least four elements; the
     * values reflect the stored rules even while the banner is hidden.
     */
    static synchronized int getBannerRect(int[] rect)
    {
        mJacket.getRect(rect);
        return 0;
    }

    static synchronized int getSocialStatus()
    {
        return 0;
    }

    /**
     * Types 0 and 3 both open the social activity and 5 opens the social circle; any other type is
     * ignored, and 0 is returned in every case.
     */
    static synchronized int requestNavigateTo(int type, String json)
    {
        if(type == 0)
        {
            GgeeSdk.getInstance().startSocialActivity();
        }
        else if(type == 3)
        {
            GgeeSdk.getInstance().startSocialActivity();
        }
        else if(type == 5)
        {
            GgeeSdk.getInstance().startSocialCircleActivity();
        }

        return 0;
    }

    private interface JacketViewIF
    {
        public View getView();
        public int setLayout(int layout);
        public LayoutParams getLayoutParams();
        public void getRect(int[] rect);
    }

    private abstract static class JacketView implements JacketViewIF
    {
        protected View mView;

        /**
         * The view is built lazily on show and removed and dropped on hide, so each show creates a
         * fresh view with the current layout params. Both branches run inside the posted runnable,
         * in the order the posts were made.
         */
        public void setVisibility(final boolean visible)
        {
            mLayoutView.post(
                new Runnable()
                {
                    public void run()
                    {
                        if(visible)
                        {
                            if(mView == null)
                            {
                                mView = getView();
                                mLayoutView.addView(mView, getLayoutParams());
                            }
                            mView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            mView.setVisibility(View.GONE);
                            mLayoutView.removeView(mView);
                            mView = null;
                        }
                    }
                }
            );
        }

        /**
         * Called by setValues only while the banner is visible, so the earlier show post has
         * attached mView by the time this runnable runs.
         */
        public void updateLayout()
        {
            mLayoutView.post(
                new Runnable()
                {
                    public void run()
                    {
                        mLayoutView.updateViewLayout(mView, getLayoutParams());
                    }
                }
            );
        }
    }

    private static class JacketIcon extends JacketView
    {
        /**
         * Default top-left placement, used until setLayout changes it.
         */
        int mRuleV = RelativeLayout.ALIGN_PARENT_TOP;
        int mRuleH = RelativeLayout.ALIGN_PARENT_LEFT;

        public View getView()
        {
            Context context = GgeeJNI.getContext();
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(Color.parseColor("#00000000"));
            imageView.setImageResource(R.drawable.ggee_game_jacket_type_icon);
            return imageView;
        }

        /**
         * Within each axis the first matching flag wins in the order tested, and no matching flag
         * falls back to top or left. Returns -9 when the resolved rules equal the current ones;
         * otherwise it stores them and returns 0, so it never rejects a layout.
         */
        public int setLayout(int layout)
        {
            int ret = 0;
            int ruleV;
            int ruleH;

            if((layout & GgeeJNI.GGEE_LAYOUT_ALIGN_TOP) != 0)
            {
                ruleV = RelativeLayout.ALIGN_PARENT_TOP;
            }
            else if((layout & GgeeJNI.GGEE_LAYOUT_ALIGN_BOTTOM) != 0)
            {
                ruleV = RelativeLayout.ALIGN_PARENT_BOTTOM;
            }
            else if((layout & GgeeJNI.GGEE_LAYOUT_CENTER_VERTICAL) != 0)
            {
                ruleV = RelativeLayout.CENTER_VERTICAL;
            }
            else
            {
                ruleV = RelativeLayout.ALIGN_PARENT_TOP;
            }

            if((layout & GgeeJNI.GGEE_LAYOUT_ALIGN_LEFT) != 0)
            {
                ruleH = RelativeLayout.ALIGN_PARENT_LEFT;
            }
            else if((layout & GgeeJNI.GGEE_LAYOUT_ALIGN_RIGHT) != 0)
            {
                ruleH = RelativeLayout.ALIGN_PARENT_RIGHT;
            }
            else if((layout & GgeeJNI.GGEE_LAYOUT_CENTER_HORIZONTAL) != 0)
            {
                ruleH = RelativeLayout.CENTER_HORIZONTAL;
            }
            else
            {
                ruleH = RelativeLayout.ALIGN_PARENT_LEFT;
            }

            // centering on both axes is not allowed; fall back to top-left
            if(ruleV == RelativeLayout.CENTER_VERTICAL && ruleH == RelativeLayout.CENTER_HORIZONTAL)
            {
                ruleV = RelativeLayout.ALIGN_PARENT_TOP;
                ruleH = RelativeLayout.ALIGN_PARENT_LEFT;
            }

            if(mRuleV == ruleV && mRuleH == ruleH)
            {
                ret = -9;
            }
            else
            {
                mRuleV = ruleV;
                mRuleH = ruleH;
            }

            return ret;
        }

        public LayoutParams getLayoutParams()
        {
            LayoutParams layoutParams = new LayoutParams(JACKET_ICON_SIZE_WIDTH, JACKET_ICON_SIZE_HEIGHT);
            layoutParams.addRule(mRuleV);
            layoutParams.addRule(mRuleH);

            return layoutParams;
        }

        /**
         * Mirrors the RelativeLayout rules using the stored screen size; for example, on an
         * 800-pixel-tall screen a vertically centred icon gets y = (800 - 96) / 2 = 352 and a
         * bottom one gets 800 - 96 = 704.
         */
        public void getRect(int[] rect)
        {
            int sx;
            int sy;

            sx = 0;
            sy = 0;

            switch(mRuleV)
            {
            case RelativeLayout.CENTER_VERTICAL:
                sy = (mScreenHeight - JACKET_ICON_SIZE_HEIGHT) / 2;
                break;
            case RelativeLayout.ALIGN_PARENT_TOP:
                sy = 0;
                break;
            case RelativeLayout.ALIGN_PARENT_BOTTOM:
                sy = mScreenHeight - JACKET_ICON_SIZE_HEIGHT;
                break;
            }

            switch(mRuleH)
            {
            case RelativeLayout.CENTER_HORIZONTAL:
                sx = (mScreenWidth - JACKET_ICON_SIZE_WIDTH) / 2;
                break;
            case RelativeLayout.ALIGN_PARENT_LEFT:
                sx = 0;
                break;
            case RelativeLayout.ALIGN_PARENT_RIGHT:
                sx = mScreenWidth - JACKET_ICON_SIZE_WIDTH;
                break;
            }

            rect[0] = sx;
            rect[1] = sy;
            rect[2] = JACKET_ICON_SIZE_WIDTH;
            rect[3] = JACKET_ICON_SIZE_HEIGHT;
        }
    }

    private static class JacketBar extends JacketView
    {
        int mRuleV = RelativeLayout.ALIGN_PARENT_TOP;

        public View getView()
        {
            Activity activity = GgeeJNI.getActivity();
            LayoutInflater inflater;
            View view;

            inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.ggee_game_jacket_bar, null);

            view.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        GgeeSdk.getInstance().startSocialActivity();
                    }
                }
            );

            return view;
        }

        /**
         * Only the top or bottom flag is honoured, top first; a layout with neither, including a
         * centred one, returns -2 and leaves the rule unchanged.
         */
        public int setLayout(int layout)
        {
            int ret = 0;
            int ruleV;

            if((layout & GgeeJNI.GGEE_LAYOUT_ALIGN_TOP) != 0)
            {
                ruleV = RelativeLayout.ALIGN_PARENT_TOP;
            }
            else if((layout & GgeeJNI.GGEE_LAYOUT_ALIGN_BOTTOM) != 0)
            {
                ruleV = RelativeLayout.ALIGN_PARENT_BOTTOM;
            }
            else
            {
                ret = -2;
                return ret;
            }

            if(mRuleV == ruleV)
            {
                ret = -9;
            }
            else
            {
                mRuleV = ruleV;
            }
            return ret;
        }

        public LayoutParams getLayoutParams()
        {
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, JACKET_BAR_SIZE_HEIGHT);

            layoutParams.addRule(mRuleV);

            return layoutParams;
        }

        /**
         * Any rule other than bottom is reported as the top strip; on an 800-pixel-tall screen a
         * bottom bar starts at y = 800 - 60 = 740 and spans the full width.
         */
        public void getRect(int[] rect)
        {
            int sy;

            if(mRuleV == RelativeLayout.ALIGN_PARENT_BOTTOM)
            {
                sy = mScreenHeight - JACKET_BAR_SIZE_HEIGHT;
                rect[0] = 0;
                rect[1] = sy;
                rect[2] = mScreenWidth;
                rect[3] = JACKET_BAR_SIZE_HEIGHT;
            }
            else
            {
                rect[0] = 0;
                rect[1] = 0;
                rect[2] = mScreenWidth;
                rect[3] = JACKET_BAR_SIZE_HEIGHT;
            }
        }
    }

}
