package com.obtetec.gettaxi;

import android.view.View;

/**
 * A fragment that loads its content only once it is shown: lazyLoad() runs when a pager makes it
 * the visible page (setUserVisibleHint) or when it resumes as the visible fragment. Subclasses
 * also call it after creating their views and check isVisible there.
 */
public abstract class LazyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Whether the fragment is the page the user sees.
     */
    protected boolean isVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        // Before the view exists the subclass's onCreateView calls lazyLoad itself.
        if (isVisibleToUser && getView() != null) {
            lazyLoad();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Outside a pager the hint stays true and is never set, so the first resume shows it.
        if (!isVisible && getUserVisibleHint()) {
            isVisible = true;
            lazyLoad();
        }
    }

    protected abstract void lazyLoad();

    @Override
    public void onClick(View v) {
    }
}
