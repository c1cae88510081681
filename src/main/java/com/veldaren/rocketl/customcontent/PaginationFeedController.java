/*
 * Base for paged feeds. Subclasses implement onMore to fetch one page and hand it to the listener.
 * startFeed empties the shared items list before the first fetch, while loadMore leaves the list
 * as it is.
 */
package com.veldaren.rocketl.customcontent;

import java.util.ArrayList;
import java.util.List;

public abstract class PaginationFeedController<T> {

    public interface OnPaginationListener<T> {
        void onMoreLoaded(List<T> items);
    }

    public List<T> items;

    public PaginationFeedController(){
        items = new ArrayList<>();
    }

    public abstract void onMore(OnPaginationListener<T> listener);

    public void loadMore(OnPaginationListener<T> listener) {
        onMore(listener);
    }

    public void startFeed(OnPaginationListener<T> listener) {
        items.clear();
        onMore(listener);
    }

}
