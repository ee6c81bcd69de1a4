/*
 * Paging loader that runs its page tasks only once the current Query is ready. If the query is
 * still waiting, the task is parked in a listener on the query. It runs on onReady, or the page
 * load is marked cancelled on onCancelled.
 */
package com.belveno.dev.common.adapter.paging.query;

import android.os.AsyncTask;

import com.belveno.dev.common.adapter.paging.PagingLoader;

public abstract class QueryLoader<T, Q extends Query<Q>> extends PagingLoader<T>
{
    private Q query;

    public void setQuery(Q query) {
        // Detaching the listener from the old query keeps a late onReady from starting a task for
        // a query that is no longer in use; reset is then called for the new query.
        if (this.query != null)
            this.query.setListener(null);
        this.query = query;
        reset();
    }

    public Q getQuery() { return query; }

    @Override
    public synchronized void startLoadingNextPage() {
        if (query != null)
            super.startLoadingNextPage();
    }

    @Override
    protected <P, A extends AsyncTask<P, ?, ?>> void execute(final A task, final P... params) {
        if (query.isReady())
            super.execute(task, params);
        else {
            // Only one parked task is kept: a second call while the query is not ready replaces
            // the listener, so only the last task runs on onReady.
            query.setListener(new Query.Listener() {
                @Override
                public void onReady() {
                    QueryLoader.super.execute(task, params);
                }

                @Override
                public void onCancelled() {
                    QueryLoader.this.pageLoadingCancelled();
                }
            });
        }
    }
}
