/*
 * Shows a forum module's account screen as two cards: one with account actions that depend on
 * whether the user is signed in, the other with forum extras such as people and statistics. Once
 * the host activity exists, it looks up the module by its ARG_MODULE_ID argument, hides both cards
 * and starts a background load. That load fetches the forum config and, when no user is loaded,
 * signs in with stored credentials before loading the user. When the load ends, both cards are
 * rebuilt from the module's current state and shown, and the progress bar fades out. The options
 * menu adds a search box that opens a search activity and a refresh item that reruns the load.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.common.util.BackgroundTask;
import app.common.util.MenuIconTinter;
import app.forum.data.model.ForumModule;
import app.common.util.ColorUtils;
import app.common.util.AppLog;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the search view's listeners, but configureSearch registers them only when the search
 * menu item is shown.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Set in onCreate and used by nearly every other member, so onCreate has to run before any of
     * them.
     */
    public ApplicationContext appContext;
    /**
     * Holds the most recent load. Refresh checks its status to avoid starting a second load, while
     * onActivityCreated and onActivityResult replace it without checking.
     */
    public LoadAccountTask loadTask;
    /**
     * Read from the fragment arguments in onActivityCreated and passed as the ARG_MODULE_ID extra
     * to each activity this screen starts.
     */
    public long moduleId;
    /**
     * Found in the activity's view tree rather than the fragment's own view, and kept hidden until
     * the first load finishes.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;
    /**
     * Stays null until the options menu is created, which is why onQueryTextSubmit checks it
     * first.
     */
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    /**
     * Module state shared by the load task, both card builders and the sign-out dialog, which
     * clears its user field.
     */
    public ForumModule forumData;

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The search activity is started from the application context and receives the module id
        // and the submitted query.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        if (searchMenuItem != null) {
            // Collapses the expanded search box so it closes once the query has been handed off.
            if (searchMenuItem.isActionViewExpanded())
                searchMenuItem.collapseActionView();
        }
        // Returning true tells the SearchView the query was handled, so it does not run its own
        // default search.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling, so there is no
        // live filtering while typing.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bundle.getLong returns 0 when the key is missing, so the arguments must carry
        // ARG_MODULE_ID for the lookup below to find the right module.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forumData = appContext.forumManager.getForumModule(moduleId);

        // Both cards start hidden so nothing appears until LoadAccountTask has built their
        // contents.
        accountCard = getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);

        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // A fresh load runs every time the activity is created, with no check for a load already
        // in progress.
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 111 triggers a reload, and results with any other code are passed to
        // the superclass and otherwise ignored.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true);
        // The cast requires the app's application object to be an ApplicationContext.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        // Failures while setting up the menu are logged rather than allowed to crash the screen.
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);

            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search is offered only when the forum allows guest search or the user is signed in,
            // and only inside MainActivity.
            if ((forumData.isGuestSearchEnabled() || forumData.isSignedIn()) && getActivity() instanceof MainActivity) {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();

                configureSearch();

                int iconColor = ColorUtils.getContrastColor(appContext.theme.getActiveTheme().ActionBarBgColor);
                // Icons take the action bar's contrast colour: white on a dark bar, grey600 on a
                // light one.
                if (iconColor == Color.WHITE) {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);

                } else {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
                }
            } else {
                // In every other case the search item is hidden, and the refresh item keeps its
                // default icon.
                searchMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen by theme and inflated without a parent, so the container's layout
        // params are not applied to the root view.
        if (appContext.theme.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // A new load starts only when none exists or the previous one has finished, so tapping
            // refresh during a load does nothing. The superclass is still called for every item.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                loadTask = new LoadAccountTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the fragment's menu items visible again each time it returns to the foreground.
        setMenuVisibility(true);
    }

    /**
     * Needs searchView to be set first, as onCreateOptionsMenu does. It lays out the text by
     * locale, starts the box collapsed to an icon, links it to the host activity's searchable info
     * and registers this fragment as its listener.
     */
    public final void configureSearch() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            // The search service lookup can return null, in which case the searchable info is
            // skipped and the listeners are still attached.
            if (null != searchManager) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    public final void showProgress() {
        try {
            // getView is null before the view exists or after it is destroyed. The resulting
            // exception is caught and logged, so no progress is shown in that case.
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Loads config, session and user off the main thread. The Boolean result reports success, but
     * onPostExecute ignores it and rebuilds the cards either way, so after a failure the cards
     * show whatever state forumData holds.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The config is loaded only once per module, and later loads reuse it.
                if (forumData.config == null)
                    appContext.forumManager.loadForumConfig(moduleId);
                // A missing user means a sign-in may be needed. Stored credentials are used only
                // when the forum manager has no session, and the user is then loaded in either
                // case. Any exception is logged and turns the result into false.
                if (forumData.user == null) {
                    if (!appContext.forumManager.hasSession()) {
                        String username = appContext.settings.getForumUserName(forumData);
                        String password = appContext.settings.getForumPassword(forumData);
                        appContext.forumManager.signIn(username, password);
                    }
                    appContext.forumManager.loadUser(moduleId);
                }
            } catch (Exception ex) {
                AppLog.logError(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The fragment may have been detached while the task ran, and the card code below
            // needs getString and a live host.
            if (!isAdded())
                return;

            // init builds the header and rows from forumData as it is at this moment, so the
            // signed-in state decides which rows appear.
            AccountCard card = new AccountCard(appContext);
            card.init();

            // The first load attaches the card, and later loads swap the new card into the
            // existing view.
            if (accountCard.getCard() == null)
                accountCard.setCard(card);
            else
                accountCard.replaceCard(card);
            accountCard.setVisibility(View.VISIBLE);

            ForumExtrasCard extrasCard = new ForumExtrasCard(appContext);
            extrasCard.init();

            if (forumCard.getCard() == null)
                forumCard.setCard(extrasCard);
            else
                forumCard.replaceCard(extrasCard);
            forumCard.setVisibility(View.VISIBLE);

            // The progress bar starts fading only after both cards are visible.
            fadeOutProgress();
        }
    }

    /**
     * A card whose header shows the signed-in user, or a generic title, and whose rows are the
     * account actions available in the current sign-in state.
     */
    public class AccountCard extends CardWithList {
        public List<CardWithList.ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // ForumExtrasCard uses the same row layouts, so both cards look alike.
            if (appContext.theme.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            AccountHeader header = new AccountHeader(getContext());

            // The user's name and avatar are used only when signed in with a non-empty name.
            // Otherwise the avatar URL stays null and the header falls back to the default avatar.
            if (forumData.isSignedIn() && !TextUtils.isEmpty(forumData.user.userName)) {
                header.setTitle(forumData.user.userName);
                header.avatarUrl = forumData.user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }

            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // Rows are added in a fixed order. For example, a signed-out user on a forum with
            // sign-up enabled gets SIGNIN and SIGNUP, while a signed-in user with messages and
            // conversations enabled gets MESSAGE, CONVERSATION, PROFILE and SIGNOUT.
            items = new ArrayList<>();

            if (!forumData.isSignedIn()) {
                AccountItem signInItem = new AccountItem(this);
                signInItem.label = getString(R.string.sign_in);
                signInItem.action = "SIGNIN";
                signInItem.iconRes = R.drawable.account_outline;
                items.add(signInItem);
            }

            if (!forumData.isSignedIn() && forumData.isSignUpEnabled()) {
                AccountItem signUpItem = new AccountItem(this);
                signUpItem.label = getString(R.string.sign_up);
                signUpItem.action = "SIGNUP";
                signUpItem.iconRes = R.drawable.account_outline;
                items.add(signUpItem);
            }

            if (forumData.isSignedIn() && forumData.isMessagesEnabled()) {
                AccountItem messageItem = new AccountItem(this);
                messageItem.label = getString(R.string.messages);
                messageItem.action = "MESSAGE";
                messageItem.iconRes = R.drawable.message_text_outline;
                items.add(messageItem);
            }

            if (forumData.isSignedIn() && forumData.isConversationsEnabled()) {
                AccountItem conversationItem = new AccountItem(this);
                conversationItem.label = getString(R.string.conversations);
                conversationItem.action = "CONVERSATION";
                conversationItem.iconRes = R.drawable.message_text_outline;
                items.add(conversationItem);
            }

            if (forumData.isSignedIn()) {
                AccountItem profileItem = new AccountItem(this);
                profileItem.label = getString(R.string.profile);
                profileItem.action = "PROFILE";
                profileItem.iconRes = R.drawable.account_outline;
                items.add(profileItem);
            }

            if (forumData.isSignedIn()) {
                AccountItem signOutItem = new AccountItem(this);
                signOutItem.label = getString(R.string.sign_out);
                signOutItem.action = "SIGNOUT";
                signOutItem.iconRes = R.drawable.logout_variant;
                items.add(signOutItem);
            }

            return items;
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {
            // The icon is tinted with the value text's current colour so it follows the theme's
            // row colours. No row built by initChildren sets a value, so that column stays blank.
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);

            AccountItem item = (AccountItem) object;
            label.setText(item.label);
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(value.getCurrentTextColor());

            return convertView;
        }

        @Override
        public void initCard() {
        }

        /**
         * Uses the shared header layout. avatarUrl is set only by initCardHeader, and only for a
         * signed-in user with a name.
         */
        public class AccountHeader extends CardHeader {
            public String avatarUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup view, View convertView) {
                // With no inflated header view there is nothing to fill.
                if (convertView != null) {
                    SimpleDraweeView imageView = convertView.findViewById(R.id.card_header_ico);
                    if (imageView != null) {
                        try {
                            // An empty URL loads the themed default avatar from resources, and any
                            // other URL loads from the network. setOldController lets the view
                            // reuse its previous controller, and animation autoplay is off, so
                            // animated avatars stay still.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.theme.isDarkTheme()) {
                                    imageView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(imageView.getController())
                                            .build());
                                } else {
                                    imageView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(imageView.getController())
                                            .build());
                                }
                            } else {
                                imageView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(imageView.getController())
                                        .build());
                            }
                        } catch (Exception ex) {
                            AppLog.logError(ex);
                        }
                    }

                    TextView textView = convertView.findViewById(R.id.card_header_title);
                    if (textView != null) {
                        // mTitle is the text passed to setTitle in initCardHeader, and its colour
                        // follows the dark or light theme.
                        textView.setText(mTitle);
                        if (appContext.theme.isDarkTheme()) {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * One account row. Its action string decides what a click does, and its constructor
         * registers the click listener.
         */
        public class AccountItem extends CardWithList.DefaultListObject {
            public String action;
            public String label;
            public String value;
            public int iconRes;

            public AccountItem(Card card) {
                super(card);
                setupClick();
            }

            public final void setupClick() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView linearListView, View view, int i, CardWithList.ListObject object) {
                        // Actions are matched by exact string. MESSAGE, CONVERSATION, SETTINGS and
                        // PEOPLE each start their activity from the application context with only
                        // the module id.
                        AccountItem item = (AccountItem) object;
                        if (item.action.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("PROFILE")) {
                            // The profile opens only if the user is still signed in when clicked,
                            // and receives the signed-in user's name and id.
                            if (forumData.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", forumData.user.userName);
                                intent.putExtra("ARG_USER_ID", forumData.user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (item.action.equals("SIGNIN")) {
                            // Sign-in is started through the host activity with request code 3,
                            // and sign-up below uses 7, so their results are delivered to the host
                            // activity.
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.action.equals("SIGNOUT")) {
                            // Sign-out first asks for confirmation, and the No button just closes
                            // the dialog.
                            MaterialAlertDialogBuilder signOutDialogBuilder = new MaterialAlertDialogBuilder(getActivity());
                            signOutDialogBuilder
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Clears the loaded user and both stored credentials
                                            // before signing out, so neither the module nor the
                                            // settings keep the old account.
                                            forumData.user = null;

                                            appContext.settings.setForumUserName(forumData, null);
                                            appContext.settings.setForumPassword(forumData, null);

                                            // The server sign-out runs in the background while
                                            // MainActivity is asked to reload the module straight
                                            // away, without waiting for the task. The cast assumes
                                            // the host is MainActivity.
                                            SignOutTask signOutTask = new SignOutTask();
                                            signOutTask.execute();

                                            ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }
    }

    /**
     * The second card. Its rows come only from the module's people and statistics flags.
     */
    public class ForumExtrasCard extends CardWithList {
        public List<CardWithList.ListObject> items;

        public ForumExtrasCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.theme.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            ExtraHeader header = new ExtraHeader(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // If both flags are on, the rows are PEOPLE then STATISTICS. If neither is on, the
            // list is empty and the card still shows with just its header, because onPostExecute
            // makes it visible regardless.
            items = new ArrayList<>();

            if (forumData.isPeopleEnabled()) {
                ExtraItem peopleItem = new ExtraItem(this);
                peopleItem.label = getString(R.string.people);
                peopleItem.action = "PEOPLE";
                peopleItem.iconRes = R.drawable.account_outline;
                items.add(peopleItem);
            }

            if (forumData.isStatisticsEnabled()) {
                ExtraItem statisticsItem = new ExtraItem(this);
                statisticsItem.label = getString(R.string.statistics);
                statisticsItem.action = "STATISTICS";
                statisticsItem.iconRes = R.drawable.label_variant_outline;
                items.add(statisticsItem);
            }

            return items;
        }

        @Override
        public void initCard() {
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);

            ExtraItem item = (ExtraItem) object;
            label.setText(item.label);
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            // Same tinting as the account rows: the icon takes the value text's colour, and the
            // value stays blank because it is never set.
            icon.setColorFilter(value.getCurrentTextColor());

            return convertView;
        }

        /**
         * Uses the same header layout as AccountHeader, but with an empty avatarUrl the icon is
         * hidden instead of showing a default. initCardHeader sets only the title, so the icon
         * stays hidden.
         */
        public class ExtraHeader extends CardHeader {
            public String avatarUrl;

            public ExtraHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup view, View convertView) {
                if (convertView != null) {
                    SimpleDraweeView imageView = convertView.findViewById(R.id.card_header_ico);
                    if (imageView != null) {
                        if (TextUtils.isEmpty(avatarUrl)) {
                            imageView.setVisibility(View.GONE);
                        } else {
                            try {
                                imageView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(imageView.getController())
                                        .build());
                            } catch (Exception ex) {
                                AppLog.logError(ex);
                            }
                        }
                    }

                    TextView textView = convertView.findViewById(R.id.card_header_title);
                    if (textView != null) {
                        // The title is coloured per theme in the same way as AccountHeader.
                        textView.setText(mTitle);
                        if (appContext.theme.isDarkTheme()) {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * One forum extras row, which registers its click listener when it is constructed.
         */
        public class ExtraItem extends CardWithList.DefaultListObject {
            public String action;
            public String label;
            public String value;
            public int iconRes;

            public ExtraItem(Card card) {
                super(card);
                setupClick();
            }

            public final void setupClick() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView linearListView, View view, int i, CardWithList.ListObject object) {
                        // Only STATISTICS and PEOPLE open anything, each starting its activity
                        // from the application context with the module id.
                        ExtraItem item = (ExtraItem) object;
                        if (item.action.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs the server sign-out on a worker thread. updated stores what signOut returned, and
     * onPostExecute only checks that the fragment is still added.
     */
    public class SignOutTask extends BackgroundTask<Void, Void, Void> {
        public boolean updated;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // signOut runs before reset, so it still has the forum manager's current state to sign
            // out of.
            updated = appContext.forumManager.signOut(moduleId);
            appContext.forumManager.reset();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void aVoid) {
            try {
                if (!isAdded())
                    return;
            } catch (Exception ex) {
                AppLog.logError(ex);
            }
        }
    }

    /**
     * Hides the progress bar when its fade animation ends. A finished fade-out animation no longer
     * affects the view, so without this the bar would reappear at full opacity.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the fragment has no view. Otherwise it plays the quick fade on the
     * progress bar and leaves it gone, until showProgress makes it visible again on the next load.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progress = getView().findViewById(R.id.progress);
                Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                out.setAnimationListener(new HideProgressListener(progress));
                progress.startAnimation(out);
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
        }

    }
}
