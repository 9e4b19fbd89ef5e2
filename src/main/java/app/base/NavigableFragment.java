/*
 * Abstract base for pager pages, declaring callbacks every subclass must implement for premium
 * price, permission outcomes by request code, incoming intents, premium changes and page
 * visibility.
 */
package app.base;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public abstract class NavigableFragment extends Fragment {
    public abstract void showPremiumPrice(String price);
    public abstract void onPermissionGranted(int requestCode);
    public abstract void handleIntent(Intent intent);
    public abstract void onPremiumChanged(boolean premium);
    public abstract void onPageHidden();
    public abstract void onPageShown();
    public abstract void onPermissionDenied(int requestCode);
}
