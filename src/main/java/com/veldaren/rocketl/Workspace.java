package com.veldaren.rocketl;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.veldaren.rocketl.customcontent.RightSwipeContentView;
import com.veldaren.rocketl.customcontent.email.InboxCustomContentView;
import com.veldaren.rocketl.customcontent.news.NewsPagerView;
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxView;
import com.veldaren.rocketl.customcontent.weather.WeatherView;
import com.veldaren.rocketl.settings.SettingsItemPresenter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The launcher's pages, swiped sideways: the custom content pages (the launcher's
 * rightSwipeContentViews, in order) and, right of them, the home page, this view's child in the
 * layout. A custom page hears onContentShown when it comes into view and onContentHidden
 * when it leaves.
 */
public class Workspace extends ViewPager {

    private final Launcher mLauncher;
    private View homePage;
    private RightSwipeContentView shownPage;
    private final Set<RightSwipeContentView> pagesShownBefore = new HashSet<>();

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLauncher = (Launcher) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The home page stays this view's child, so its views can be found before the first
        // layout; the adapter hands it out as the last page.
        homePage = getChildAt(0);
        setAdapter(new PagesAdapter());
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown();
            }
        });
    }

    /**
     * Creates the custom content pages left of the home page: inbox, weather, news (while the news
     * setting is on) and SMS. Pages of an earlier container are dropped.
     */
    public void createCustomContentContainer() {
        List<RightSwipeContentView> pages = mLauncher.rightSwipeContentViews;
        pages.clear();
        pagesShownBefore.clear();
        pages.add(new InboxCustomContentView(mLauncher));
        pages.add(new WeatherView(mLauncher));
        if (new SettingsItemPresenter(mLauncher).isNewsContentEnabled()) {
            pages.add(new NewsPagerView(mLauncher));
        }
        pages.add(new SMSInboxView(mLauncher));
        pagesChanged();
    }

    /**
     * Throws IllegalArgumentException when no page has the id.
     */
    public void removeCustomContentPage(long screenId) {
        RightSwipeContentView page = getCustomContentPage(screenId);
        if (page == null) {
            throw new IllegalArgumentException("No custom content page " + screenId);
        }
        mLauncher.rightSwipeContentViews.remove(page);
        pagesChanged();
    }

    /**
     * Shows the page with the id; without one nothing moves.
     */
    public void moveToCustomContentScreen(long screenId, boolean animate) {
        RightSwipeContentView page = getCustomContentPage(screenId);
        if (page != null) {
            setCurrentItem(mLauncher.rightSwipeContentViews.indexOf(page), animate);
            onPageShown();
        }
    }

    public void moveToHomePage(boolean animate) {
        setCurrentItem(mLauncher.rightSwipeContentViews.size(), animate);
        onPageShown();
    }

    /**
     * The custom content page in view, or null while the home page is.
     */
    public RightSwipeContentView getShownPage() {
        return shownPage;
    }

    private RightSwipeContentView getCustomContentPage(long screenId) {
        for (RightSwipeContentView page : mLauncher.rightSwipeContentViews) {
            if (page.getCustomScreenId() == screenId) {
                return page;
            }
        }
        return null;
    }

    private void pagesChanged() {
        boolean onHomePage = shownPage == null;
        getAdapter().notifyDataSetChanged();
        // Every page stays attached, so none loses its state while another is shown.
        setOffscreenPageLimit(Math.max(1, mLauncher.rightSwipeContentViews.size()));
        if (onHomePage) {
            setCurrentItem(mLauncher.rightSwipeContentViews.size(), false);
        }
        onPageShown();
    }

    /**
     * Tells the page that left the view, and the one that came into it, and hides the navigation
     * bar while a page asks for that.
     */
    private void onPageShown() {
        List<RightSwipeContentView> pages = mLauncher.rightSwipeContentViews;
        int current = getCurrentItem();
        RightSwipeContentView page = current < pages.size() ? pages.get(current) : null;
        if (page == shownPage) {
            return;
        }
        if (shownPage != null) {
            shownPage.onContentHidden();
        }
        shownPage = page;
        if (page != null) {
            page.onContentShown(pagesShownBefore.add(page));
        }
        setSystemUiVisibility(page != null && page.shouldHideNavBar() ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0);
    }

    private class PagesAdapter extends PagerAdapter {

        private View pageAt(int position) {
            List<RightSwipeContentView> pages = mLauncher.rightSwipeContentViews;
            return position < pages.size() ? pages.get(position) : homePage;
        }

        @Override
        public int getCount() {
            return mLauncher.rightSwipeContentViews.size() + 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pageAt(position);
            if (page.getParent() == null) {
                container.addView(page);
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object != homePage) {
                container.removeView((View) object);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            if (object == homePage) {
                return mLauncher.rightSwipeContentViews.size();
            }
            int position = mLauncher.rightSwipeContentViews.indexOf(object);
            return position < 0 ? POSITION_NONE : position;
        }
    }
}
