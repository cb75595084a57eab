package com.allalin.pageslibrary.models.interfaces;

import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.allalin.pageslibrary.models.TWXPage;
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder;

import java.util.List;

/**
 * A view showing an article's pages (one page, or a pager of pages). Java, because callers read both
 * getCurrentPage() and .currentPage and implementers override the page lists with different
 * nullability.
 */
public interface IPageViewHolder {
    int getCurrentPage();

    int getPagesCount();

    void showPage(int page, boolean animated);

    void showNextPage(boolean animated);

    void showPreviousPage(boolean animated);

    /**
     * sender is whoever started the reset, e.g. a holder passing itself.
     */
    void onReset(boolean animated, Object sender);

    void goToTopOfPage(boolean animated);

    void goToBottomOfPage(boolean animated);

    boolean isPageVisible(int page);

    /**
     * Button actions use this to find the holder of the element with that id.
     */
    TWXBaseViewHolder<?> getItemViewHolder(String id);

    boolean areTheSamePages(List<TWXPage> pages);

    void refreshPages(List<TWXPage> pages);

    void setScale(double scale);

    void setLayoutParams(RelativeLayout.LayoutParams params);

    void setRecycledViewPool(RecyclerView.RecycledViewPool pool);

    void onResume();

    void onPause();
}
