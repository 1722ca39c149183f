package discover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.ContentDrawerAdapter2;
import flipboard.model.ConfigContentGuide;
import flipboard.service.ContentGuideManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import res.R;

/** Full-screen browser of the content guide: one swipeable page per guide group, each listing its sections. */
public class DiscoverFragment extends Fragment {
    private ContentDrawerAdapter2 adapter;
    private Disposable guideRequest;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        final TextView groupTitle = new TextView(inflater.getContext());
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        groupTitle.setPadding(padding, padding, padding, padding);
        groupTitle.setTextAppearance(android.R.style.TextAppearance_Large);
        root.addView(groupTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final RecyclerView pager = new RecyclerView(inflater.getContext());
        final LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext(), RecyclerView.HORIZONTAL, false);
        pager.setLayoutManager(layoutManager);
        // Flings stop on a single page instead of between two.
        new PagerSnapHelper().attachToRecyclerView(pager);
        // every group page fills the screen
        pager.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // Each page is forced to fill the pager as it attaches, whatever layout params the
                // adapter gave it.
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The title follows the page only once scrolling settles. A page that is not fully
                // visible gives -1, which showGroupTitle ignores.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    showGroupTitle(groupTitle, layoutManager.findFirstCompletelyVisibleItemPosition());
                }
            }
        });
        adapter = new ContentDrawerAdapter2((FlipboardActivity) requireActivity());
        pager.setAdapter(adapter);
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The guide is fetched off the main thread and delivered on it; the subscription is kept
        // so onDestroyView can drop the result.
        guideRequest = ContentGuideManager.fetchContentGuide()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    ConfigContentGuide guide = result.getValue();
                    if (guide != null) {
                        adapter.setFolders(guide.sections);
                        // opened at a group (flipboard://showsearch?tab=<groupid>): that group's page
                        String groupId = requireActivity().getIntent().getStringExtra("extra_content_guide_target_group_id");
                        // With no group id, or one the adapter does not find (a negative index),
                        // the first page opens.
                        int position = groupId == null ? 0 : Math.max(0, adapter.indexOfGroup(groupId));
                        pager.scrollToPosition(position);
                        // The title is set here because the jump does not pass through the idle
                        // scroll state the listener waits for.
                        showGroupTitle(groupTitle, position);
                    } else {
                        // A null guide and a failed request both leave the failure message in the
                        // title.
                        groupTitle.setText(R.string.loadFailedMessage);
                    }
                }, error -> groupTitle.setText(R.string.loadFailedMessage));
        return root;
    }

    void showGroupTitle(TextView groupTitle, int position) {
        // Ignores -1 and positions past the loaded groups.
        if (position >= 0 && position < adapter.getItemCount()) {
            groupTitle.setText(adapter.getGroupTitle(position));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (guideRequest != null) {
            // Stops a guide that arrives after the view is gone from touching it.
            guideRequest.dispose();
        }
    }
}
