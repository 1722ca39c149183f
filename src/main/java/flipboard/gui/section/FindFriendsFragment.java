/*
 * Hosts a swipeable set of tabs of friend suggestions, one tab per entry in serviceIds.
 * createInstance stores the user id and the navigation source in the arguments, and onCreate reads
 * them back. onCreateView builds the service list, with an email tab only when READ_CONTACTS is
 * granted. It also sets up an adapter that creates one FindFriendsFragment2 per tab on demand and
 * caches it by position, connects the sliding tab strip, and logs a usage event.
 */
package flipboard.gui.section;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import adapters.TabPagerAdapter;
import flipboard.activities.LifecycleFragment;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.FlapClient;
import flipboard.toolbox.usage.UsageEvent;
import app.res3.ColorIds;
import res.Ids;
import res.Layouts;

import java.util.Arrays;
import java.util.List;

/**
 * Allows the user to search for friends from all the supported networks
 */
public class FindFriendsFragment extends LifecycleFragment {
    /**
     * Passed on to every tab fragment as "uid".
     */
    String userId;
    private String navFrom;
    /**
     * Sets the order and number of tabs; getTabColor, getCount and getItem all index into it by
     * position.
     */
    List<String> serviceIds;
    /**
     * Tab fragments cached by tab position, so getItem returns the same instance for a position
     * while this view exists.
     */
    SparseArray<androidx.fragment.app.Fragment> fragments;
    /**
     * Stays 0 until the first onCreateView, which lets the show event be logged once per fragment
     * instance.
     */
    private long lastShownTime = 0;

    /**
     * @param userId   the user id
     * @param navFrom  where the user navigated from
     * @return the instance of {@link FindFriendsFragment}
     */
    public static FindFriendsFragment createInstance(String userId, String navFrom) {
        // The argument keys must match the ones onCreate reads.
        FindFriendsFragment fragment = new FindFriendsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("argument_user_id", userId);
        bundle.putString("argument_nav_from", navFrom);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // The fragment must be built through createInstance; otherwise getArguments returns null
        // and this line throws.
        userId = b.getString("argument_user_id");
        navFrom = b.getString("argument_nav_from");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        boolean canReadContacts = getActivity().getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED;

        if (canReadContacts) {
            // The email tab's id is the enum constant's name, and getTabColor and getItem compare
            // against that same string.
            serviceIds = Arrays.asList("flipboard", "twitter", FlapClient.SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
        } else {
            serviceIds = Arrays.asList("flipboard", "twitter");
        }

        // The cache is replaced each time the view is created, so tab fragments from an earlier
        // view are not reused through it.
        this.fragments = new SparseArray<Fragment>();
        ViewGroup rootView = (ViewGroup) inflater.inflate(Layouts.fragment_find_friends, null);
        ViewPager viewPager = rootView.findViewById(Ids.pager);
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getTabColor(int position) {
                String serviceId = serviceIds.get(position);
                if ("flipboard".equals(serviceId)) {
                    return ColorIds.tab_flipboard;
                } else if ("twitter".equals(serviceId)) {
                    return ColorIds.tab_twitter;
                } else if (FlapClient.SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(serviceId)) {
                    return ColorIds.tab_email;
                } else if ("weibo".equals(serviceId)) {
                    return ColorIds.tab_weibo;
                }
                // Any id not matched above gets 0 as its color.
                return 0;
            }

            @Override
            public int getCount() {
                return serviceIds.size();
            }

            @Override
            public androidx.fragment.app.Fragment getItem(int i) {
                Fragment fragment = fragments.get(i);
                if (fragment == null) {
                    fragment = new FindFriendsFragment2();
                    Bundle bundle = new Bundle();
                    bundle.putString("uid", userId);
                    String serviceId = serviceIds.get(i);
                    // The email tab gets only a listType; every other tab gets the general
                    // suggested-followers type plus its serviceId, e.g. position 1 gives listType
                    // SUGGESTED_FOLLOWERS with serviceId "twitter".
                    if (serviceId.equals(FlapClient.SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                        bundle.putString("listType", FlapClient.SuggestedFollowsType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
                    } else {
                        bundle.putString("listType", FlapClient.SuggestedFollowsType.SUGGESTED_FOLLOWERS.name());
                        bundle.putString("serviceId", serviceId);
                    }
                    fragment.setArguments(bundle);
                    fragments.put(i, fragment);
                }
                return fragment;
            }

        };
        viewPager.setAdapter(tabPagerAdapter);
        ((SlidingTabLayout) rootView.findViewById(Ids.sliding_tabs)).setupTabs(0, viewPager, tabPagerAdapter);
        // Only the first view creation of this instance logs the event; later ones just update
        // lastShownTime.
        if (lastShownTime == 0) {
            UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social)
                    .set(UsageEvent.CommonEventData.nav_from, this.navFrom)
                    .submit();
        }
        lastShownTime = SystemClock.elapsedRealtime();
        return rootView;
    }
}
