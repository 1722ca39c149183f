/*
 * Shows the current user's connected accounts, followed by the sign-in-capable services they have
 * not connected yet when the flag passed to newInstance is set. The flag travels in the fragment
 * arguments and is read once in onCreate. loadRows rebuilds the whole list on every resume and
 * after a logout. Tapping an account row confirms and logs out of that service; tapping a service
 * row starts ServiceLoginActivity for it, and the resume that follows shows the new account.
 */
package accounts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import app.android.util.MessageFormatter;
import flipboard.activities.ServiceLoginActivity;
import flipboard.model.ConfigService;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceConfigs;
import flipboard.service.User2;
import res.R;

/** Lists the services the user's accounts are connected to; tapping one offers to log out of it, and optionally the services still to connect. */
public class AccountsFragment extends ListFragment {
    private boolean showAvailableServices;

    /**
     * The flag is kept in the arguments bundle rather than only a field, so a fragment re-created
     * by the framework reads the same value in onCreate.
     */
    public static AccountsFragment newInstance(boolean showAvailableServices) {
        AccountsFragment fragment = new AccountsFragment();
        Bundle args = new Bundle();
        args.putBoolean("show_available_services", showAvailableServices);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments, as for a fragment built by its bare constructor, the available
        // services stay hidden.
        showAvailableServices = args != null && args.getBoolean("show_available_services", false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText("No connected accounts");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here picks up accounts added or removed while another screen was in front,
        // such as the login activity.
        loadRows();
    }

    void loadRows() {
        User2 user = FlipboardManager.requireInstance().getCurrentUser();
        final FlipboardManager manager = FlipboardManager.requireInstance();
        // Holds two row types, Account objects first and then ConfigService objects, which getView
        // and onListItemClick tell apart by instanceof.
        final List<Object> rows = new ArrayList<>(user.accounts.values());
        if (showAvailableServices) {
            for (ConfigService service : ServiceConfigs.INSTANCE.services().values()) {
                // A service is offered only if its config allows sign-in and the user has no
                // account for its id, so a connected service never appears twice.
                if (service.showSignIn && !user.hasAccountForService(service.id)) {
                    rows.add(service);
                }
            }
        }
        setListAdapter(new ArrayAdapter<Object>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // The base adapter fills text1 with the item's toString, which the branches below
                // overwrite.
                View row = super.getView(position, convertView, parent);
                Object item = getItem(position);
                TextView title = row.findViewById(android.R.id.text1);
                TextView details = row.findViewById(android.R.id.text2);
                if (item instanceof Account) {
                    Account account = (Account) item;
                    title.setText(manager.getConfigService(account.getService()).getName());
                    // Prefers the screen name and falls back to the account name when it is null.
                    details.setText(account.getScreenName() != null ? account.getScreenName() : account.getName());
                } else {
                    title.setText(((ConfigService) item).getName());
                    details.setText(R.string.connectButton);
                }
                return row;
            }
        });
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        Object item = l.getItemAtPosition(position);
        if (item instanceof Account) {
            final String service = ((Account) item).getService();
            if ("flipboard".equals(service)) {
                return; // signing out of Flipboard itself is done from the settings
            }
            String serviceName = FlipboardManager.requireInstance().getConfigService(service).getName();
            new AlertDialog.Builder(requireContext())
                    .setTitle(MessageFormatter.format(getString(R.string.log_out_title), serviceName))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.sign_out_title, (dialog, which) -> {
                        // Reloading drops the removed account's row; with available services
                        // shown, that service reappears as one to connect.
                        FlipboardManager.requireInstance().logoutService(service);
                        loadRows();
                    })
                    .show();
        } else if (item instanceof ConfigService) {
            Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
            intent.putExtra("service", ((ConfigService) item).id);
            intent.putExtra("viewSectionAfterSuccess", false);
            startActivity(intent);
        }
    }
}
