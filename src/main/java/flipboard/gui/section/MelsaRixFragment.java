/*
 * Loads the magazines of the user who owns a section and shows them in a grid, and tapping a
 * magazine opens it with the given nav_from. newInstance puts the section id and nav_from in the
 * arguments. onCreateView reads them, builds the grid on a new RecyclerView and starts one
 * request. The request's Disposable is kept in request until onDestroyView disposes it.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.melsarix.GridItem;
import app.melsarix.MelsaRixView;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ActivityIntents;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/** Grid of the magazines owned by the user behind a profile section; tapping one opens it. */
public class MelsaRixFragment extends Fragment {
    /**
     * Kept so onDestroyView can stop a load still running when the view goes away.
     */
    private Disposable request;

    public static MelsaRixFragment newInstance(String sectionId, String navFrom) {
        MelsaRixFragment fragment = new MelsaRixFragment();
        Bundle args = new Bundle();
        args.putString("extra_section_id", sectionId);
        args.putString("extra_nav_from", navFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        final MelsaRixView grid = new MelsaRixView(recyclerView, false, false, null);
        Bundle args = requireArguments();
        // Falls back to magazine_grid when no nav_from was passed.
        final String navFrom = args.getString("extra_nav_from", "magazine_grid");
        grid.setListener(item -> {
            // Taps on any other kind of grid item do nothing.
            if (item instanceof GridItem.MagazineItem) {
                ActivityIntents.openMagazine(requireContext(), ((GridItem.MagazineItem) item).getMagazine(), navFrom);
            }
        });

        String sectionId = args.getString("extra_section_id");
        Section section = sectionId != null ? FlipboardManager.requireInstance().getCurrentUser().getOrCreateSectionByRemoteId(sectionId) : null;
        String ownerId = section != null ? section.getTocSection().getUserid() : null;
        // Without a section id or an owner user id, no request is made and the grid stays empty.
        if (ownerId != null) {
            // Loads on the io scheduler and fills the grid on the main thread; a failure is only
            // logged, leaving the grid empty.
            request = FlipboardManager.requireInstance().getFlapClient().getApi().getMagazines(ownerId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> grid.setMagazines(result.magazines),
                            error -> Log.w("MelsaRixFragment", "could not load magazines of " + ownerId, error));
        }
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        // Disposing here keeps a late result from reaching a grid whose view is gone.
        if (request != null) {
            request.dispose();
            request = null;
        }
        super.onDestroyView();
    }
}
