/*
 * Shows a paged list of one forum module's conversations and lets the user open, refresh or start
 * one. onActivityCreated sets up the empty view, a list with a spacer header and a loading footer,
 * then starts a ConversationLoadTask unless one already exists. Each task fetches page + 1 in the
 * background; on success it appends the rows to the adapter, advances page, and drops the footer
 * once a page comes back shorter than pageSize. Scrolling to the end starts the next task after
 * the previous one finishes. Refresh, and result code 1 from the new-conversation screen, reset
 * page, hasMore and the footer and reload. Tapping a row stores the conversation in shared forum
 * state and notifies the host activity, which onAttach requires to implement
 * OnConversationSelectedListener.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.forum.api.ForumApi;
import app.forum.data.model.Conversation;
import app.forum.data.model.ConversationBox;
import app.forum.data.model.ForumModule;
import app.common.util.BackgroundTask;
import app.common.util.MenuIconTinter;
import app.common.util.ColorUtils;
import app.forum.util.DateHelper;
import app.common.util.DimensionUtils;
import app.common.util.AppLog;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sport.club.internacional.hoje.app.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
    private ApplicationContext appContext;
    /**
     * Null until the first successful page. It is then built on that page's list and grown with
     * addAll.
     */
    private ForumConversationBoxFragment.ConversationAdapter adapter;
    private long moduleId;
    private ForumModule forumModule;
    private TextView emptyView;
    private ListView listView;

    /**
     * Stays true until a page returns fewer than pageSize items. While it is true, the footer is
     * attached and scrolling may request more.
     */
    private boolean hasMore = true;
    /**
     * Index of the last loaded page; -1 means none, so the next request is page 0. After two full
     * pages it is 1, and the next request is page 2.
     */
    private int page = -1;
    /**
     * Sent as the page size and compared with each result's size to decide whether more pages
     * remain.
     */
    private int pageSize = 20;
    private View footerView;
    /**
     * Checked by the scroll listener alongside the task status, and set to false after each
     * successful page.
     */
    private boolean loading = false;

    /**
     * Scroll paging needs this to be non-null and FINISHED, and refresh needs it null or FINISHED,
     * so a running load blocks both.
     */
    private ConversationLoadTask loadTask;
    ForumConversationBoxFragment.OnConversationSelectedListener listener;

    public ForumConversationBoxFragment() {
    }

    // Container Activity must implement this interface
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String id);
    }

    /**
     * Reads the theme's actionBarSize attribute in pixels, falling back to -1 when it has no
     * value, and recycles the TypedArray before returning.
     */
    public int getActionBarHeight() {
        TypedValue typedValue = new TypedValue();
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        int indexOfActionBarSize = 0;
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        int actionBarHeight = a.getDimensionPixelSize(indexOfActionBarSize, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Hides the bar through an animation whose listener sets it GONE at the end. It is skipped
     * when the fragment has no view.
     */
    private void fadeOutProgressBar() {
        try {
            if (this.getView() != null) {
                ProgressBar progressBar = this.getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new ForumConversationBoxFragment.FadeOutListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    private void openConversation(int position) {
        // Adapter index is one less than list position because the header view occupies position
        // 0. The header and the loading footer after the last conversation open nothing.
        if (position < 1 || position > adapter.getCount()) return;
        Conversation item = adapter.getItem(position - 1);
        // The full conversation goes into shared forum state, while the listener receives only the
        // module id and the conversation id.
        appContext.forumState.selectedConversation = item;
        listener.onConversationSelected(this.moduleId, item.id);
    }

    private void showProgressBar() {
        try {
            // Without a view this throws, and the error is only logged.
            ProgressBar progressBar = this.getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View rootView = this.getView();

        try {
            // Requires an AppCompatActivity with a support action bar. Any failure in this setup
            // is logged and leaves the remaining steps undone.
            androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            Bundle bundle = this.getArguments();
            // getLong yields 0 when the argument is absent.
            this.moduleId = bundle.getLong("ARG_MODULE_ID");

            // Kept for the sign-in check when the user starts a new conversation.
            this.forumModule = appContext.forumManager.getForumModule(this.moduleId);

            // Empty View
            emptyView = rootView.findViewById(R.id.empty);
            // Both the empty view and the list start hidden; the load result decides which one
            // shows.
            emptyView.setVisibility(View.GONE);
            if (appContext.theme.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // ListView
            listView = rootView.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            View header = new View(this.getActivity());
            // The blank header pushes the first row down by the action bar height plus 2 dp. It
            // occupies list position 0, which is why openConversation shifts positions by one.
            header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2.0F)));
            header.setMinimumHeight(this.getActionBarHeight());
            header.setClickable(true);
            listView.addHeaderView(header);

            // Click item Events
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openConversation(position);
                }
            });

            // Scroll Events
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                // totalItemCount includes the header and footer. With a header, 20 rows and a
                // footer the total is 22, so first visible 14 plus 8 visible equals 22 and
                // triggers the next page.
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (!hasMore) return; //no more items
                    if (visibleItemCount <= 0 || totalItemCount <= 0) return; //no item

                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        // Waiting for the previous task to finish means this path starts only one
                        // page request at a time.
                        if (!loading && loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadTask = new ForumConversationBoxFragment.ConversationLoadTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // On a first creation hasMore is true, so the footer shows until a short page arrives.
            if (this.hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // An existing task means this instance outlived its old view. A finished task's
            // adapter is attached to the new list, showing the list or the empty view by item
            // count. A task still running sets the adapter itself in onPostExecute when the list
            // has none.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (this.adapter == null) {
                        listView.setAdapter(this.adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else if (this.adapter.getCount() > 0) {
                        listView.setAdapter(this.adapter);
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setAdapter(this.adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                // First creation: load page 0.
                loadTask = new ForumConversationBoxFragment.ConversationLoadTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 8 matches the one used to start ForumNewConversationActivity. Only result
        // code 1 reloads, starting from the first page; other codes are ignored.
        if (requestCode == 8) {
            switch (resultCode) {
                case 1:
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // With page at -1, the next task requests page 0.
                    page = -1;
                    // Starting over, later pages may load again.
                    if (!hasMore) {
                        hasMore = true;
                        // The footer was removed when the last short page arrived; adding it back
                        // restores the loading row.
                        listView.addFooterView(footerView);
                    }
                    loadTask = new ForumConversationBoxFragment.ConversationLoadTask();
                    loadTask.execute();
                    break;
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (ForumConversationBoxFragment.OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's option menu callbacks are not invoked.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // If either item is missing from the menu, the calls below throw and the error is only
        // logged.
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        try {
            MenuItem menuItem = menu.findItem(R.id.menu_refresh);
            MenuItem menuItemNewConversation = menu.findItem(R.id.menu_new_conversation);
            // Icons take the action bar's contrast colour: white on a dark bar, grey600 on a light
            // one.
            int color = ColorUtils.getContrastColor(appContext.theme.getActiveTheme().ActionBarBgColor);
            if (color == Color.WHITE) {
                menuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, menuItem, R.color.white);
                menuItemNewConversation.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menuItemNewConversation, R.color.white);
            } else {
                menuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, menuItem, R.color.grey600);
                menuItemNewConversation.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menuItemNewConversation, R.color.grey600);
            }
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.menu_new_conversation:
                // Signed out: the sign-in screen opens from the application context, with no
                // result expected. Signed in: the new-conversation screen opens for a result with
                // request code 8.
                if (!forumModule.isSignedIn()) {
                    Intent forumSignInIntent = new Intent(appContext, ForumSignInActivity.class);
                    forumSignInIntent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(forumSignInIntent);
                } else {
                    Intent newConversationIntent = new Intent(appContext, ForumNewConversationActivity.class);
                    newConversationIntent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivityForResult(newConversationIntent, 8);
                }
                break;
            case R.id.menu_refresh:
                // A press while a load is running is ignored.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    // Starting over, later pages may load again.
                    if (!hasMore) {
                        hasMore = true;
                        listView.addFooterView(footerView);
                    }
                    loadTask = new ForumConversationBoxFragment.ConversationLoadTask();
                    loadTask.execute();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Enable refresh
        MenuItem menuItem = menu.findItem(R.id.menu_refresh);
        // Refresh stays enabled during a load; the status check in onOptionsItemSelected handles
        // presses made then.
        menuItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this fragment's option items visible again when it resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * A view animation does not keep its end state unless fillAfter is set, so without setting
     * GONE the bar would reappear at full opacity once the fade stops.
     */
    public class FadeOutListener implements Animation.AnimationListener {

        private ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * ArrayAdapter keeps the list it is given, so addAll and clear change the same conversations
     * list that getView reads. getView inflates itemLayout; the resource passed to super is not
     * used by it.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        private LayoutInflater inflater;
        private List<Conversation> conversations;
        private ApplicationContext appContext;
        private int itemLayout;

        public ConversationAdapter(Context context, int viewResourceId, List<Conversation> conversations, int itemLayout) {
            super(context, viewResourceId, conversations);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = conversations;
            this.itemLayout = itemLayout;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ConversationViewHolder viewHolder;
            try {
                // Row views are looked up once per inflated row and kept in the tag, so recycled
                // rows skip findViewById.
                if (convertView == null) {
                    view = inflater.inflate(this.itemLayout, null, false);
                    viewHolder = new ConversationViewHolder();
                    viewHolder.authorView = view.findViewById(R.id.conversationauthor);
                    viewHolder.timeView = view.findViewById(R.id.conversationtime);
                    viewHolder.titleView = view.findViewById(R.id.conversationtitle);
                    viewHolder.shortContentView = view.findViewById(R.id.shortcontent);
                    viewHolder.iconView = view.findViewById(R.id.usericon);

                    view.setTag(viewHolder);
                } else {
                    view = convertView;
                    viewHolder = (ConversationViewHolder) view.getTag();
                }

                // Bind data
                final Conversation post = conversations.get(position);

                // userName
                String iconUrl = null;
                String userName = null;
                // Participants are keyed by author id. Each entry is a map with an optional
                // "icon_url" string and an optional "username" held as bytes, decoded with the
                // platform default charset. When there is no username, the author id is shown
                // instead.
                if (post.participants != null) {
                    if (post.participants.containsKey(post.authorId)) {
                        HashMap<String, Object> user = (HashMap<String, Object>) post.participants.get(post.authorId);
                        if (user.containsKey("icon_url"))
                            iconUrl = (String) user.get("icon_url");
                        if (user.containsKey("username"))
                            userName = new String((byte[]) user.get("username"));
                    }
                }
                // A missing or empty URL falls back to the theme's default avatar. Passing the old
                // controller lets Fresco reuse the recycled row's controller.
                if (iconUrl != null && iconUrl.length() > 0) {
                    Uri uri = Uri.parse(iconUrl);
                    com.facebook.drawee.interfaces.DraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setOldController(viewHolder.iconView.getController()).build();
                    viewHolder.iconView.setController(controller);
                } else {
                    if (appContext.theme.isDarkTheme()) {
                        viewHolder.iconView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        viewHolder.iconView.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                String authorName = userName == null ? post.authorId : userName;
                viewHolder.authorView.setText(authorName);

                // date
                if (post.date != null) {
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    Date now = new Date();
                    // Posts from today show a time and older ones a date, both in the device's
                    // default time zone.
                    if (DateHelper.isSameDay(post.date, now)) {
                        viewHolder.timeView.setText(DateHelper.formatTime(appContext, post.date, TimeZone.getDefault()));
                    } else {
                        viewHolder.timeView.setText(DateHelper.formatDate(appContext, post.date, TimeZone.getDefault()));
                    }
                } else {
                    // With no date the view stays visible but is emptied, clearing any text left
                    // over from a recycled row.
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    viewHolder.timeView.setText("");
                }

                // Theme
                if (appContext.theme.isDarkTheme()) {
                    viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // An empty title hides its view instead of leaving a blank line.
                if (post.title != null && post.title.length() > 0) {
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(post.title);
                } else {
                    viewHolder.titleView.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                // If binding fails, the error is logged and the partly bound row is still
                // returned.
                AppLog.logError(ex);
            }
            return view;
        }
    }

    public class ConversationViewHolder {
        public TextView authorView, timeView, titleView, shortContentView;
        public SimpleDraweeView iconView;
    }

    /**
     * onPreExecute and onPostExecute touch views, while doInBackground only calls the forum
     * manager.
     */
    private class ConversationLoadTask extends BackgroundTask<Void, Void, ForumApi.Result<ConversationBox>> {
        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public ForumApi.Result<ConversationBox> doInBackground(Void... params) {
            try {
                // page is read when the task runs; only onPostExecute and the reset paths change
                // it.
                int nextPage = page + 1;
                return appContext.forumManager.getConversations(moduleId, nextPage, pageSize);
            } catch (Exception ex) {
                AppLog.logError(ex);
            }

            // A null result is handled in onPostExecute as a failure with the standard error
            // message.
            return null;
        }

        @Override
        public void onPostExecute(ForumApi.Result<ConversationBox> conversations) {
            // The fragment may have been detached before the result arrived; getString and the
            // views are not usable then.
            if (!isAdded()) return;

            // Failure means no result, an unsuccessful result, or missing data or list.
            if (conversations == null || !conversations.success || conversations.data == null || conversations.data.conversations == null || conversations.data.conversations.size() < 0) {
                // A later page that fails keeps the conversations already shown.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                String errorMsg;
                // The server's message is shown when it is non-empty; otherwise the standard
                // message is used.
                if (conversations == null || conversations.message == null || conversations.message.length() <= 0) {
                    errorMsg = getString(R.string.standard_error_message);
                } else {
                    errorMsg = conversations.message;
                }
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
            } else {
                // Increase Page
                page++;

                // Update List
                if (adapter == null) {
                    // The row layout is chosen from the theme once, when the first page creates
                    // the adapter.
                    if (appContext.theme.isDarkTheme() == true) {
                        adapter = new ForumConversationBoxFragment.ConversationAdapter(appContext, R.layout.forum_conversation_box, conversations.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ForumConversationBoxFragment.ConversationAdapter(appContext, R.layout.forum_conversation_box, conversations.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    // addAll notifies the list, so new rows appear without an explicit
                    // notifyDataSetChanged.
                    adapter.addAll(conversations.data.conversations);

                    // Covers a view rebuilt while this task was running, whose list has no adapter
                    // yet.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // Maybe no more
                if (conversations.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                // Remove Footer
                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // page 0 means this was the first page after creation or a reset, so the list is
                // scrolled to just below the header.
                if (page == 0)
                    listView.setSelectionAfterHeaderView();
                loading = false;
                fadeOutProgressBar();
            }
            // Runs on the error path as well, so the progress bar never stays visible after a
            // load.
            fadeOutProgressBar();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }
}
