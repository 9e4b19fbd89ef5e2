package app.base;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Base for the pages held in MainPagerAdapter.pages; each page must implement these hooks.
 */
public abstract class NavigableFragment extends Fragment {
    public abstract void showText(String msg);
    public abstract void showError(int resourceID);
    public abstract void startIntent(Intent i);
    public abstract void setLoading(boolean loading);
    public abstract void refresh();
    public abstract void dismissView();
    public abstract void setStatusIcon(int resourceID);
}
