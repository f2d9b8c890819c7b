/*
 * Lets the activity hand back and home presses to whichever fragment is showing.
 */
package app.base;

/**
 * What MainActivity asks of its current fragment on back and home.
 */
public interface FragmentCallbacks {
    /**
     * Back was pressed; true when the fragment handled it.
     */
    boolean onBackPressed();

    void onBackToHome();
}
