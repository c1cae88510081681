/*
 * Shows the launcher's settings as a vertical list and applies each setting once the user confirms
 * it in a dialog. Tapping a row opens a dialog, and its positive button sends the row to a handler
 * picked by comparing the row's text with string resources. Lock screen and email overlay flip a
 * presenter flag and swap the row icon at once. The search engine row opens a picker list, and
 * news content asks for a second confirmation and then relaunches the main launcher with an action
 * naming the change. The presenter is created in onCreate and holds every setting, so it must
 * exist before onViewCreated builds the list.
 */
package com.veldaren.rocketl.settings;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.lockscreen.LockScreenService;
import com.veldaren.rocketl.windowalert.WindowAlertManager;
import com.xdev.messenger.plus.R;

public class SettingsLauncherFragment extends Fragment {

    /**
     * Created lazily by getRecyclerAdapter, so a second onViewCreated reuses the same adapter
     * instead of making a new one.
     */
    private SettingsAdapter recyclerAdapter;
    private SettingsAdapter.OnItemEventListener itemEventListener;
    private RecyclerView mainRecyclerView;
    /**
     * Every handler reads and writes its setting through this object, and it also supplies the
     * list items.
     */
    private SettingsItemPresenter settingsPresenter;

    public static SettingsLauncherFragment newInstance() {
        return new SettingsLauncherFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before any view exists, because initRecyclerView asks it for the item list.
        settingsPresenter = new SettingsItemPresenter(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_settings_launcher, container, false);

        mainRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView_settings_launcher_main);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener must be set first, because initRecyclerView hands it to the adapter;
        // reversing the calls would give the adapter a null listener.
        initItemListener();
        initRecyclerView();
    }

    private SettingsAdapter getRecyclerAdapter() {
        return recyclerAdapter != null ? recyclerAdapter : (recyclerAdapter = new SettingsAdapter());
    }

    /**
     * The view is the tapped row, and its icon and text views are looked up inside it. A row
     * matching none of the four strings is ignored.
     */
    private void handleDialogPositiveClick(View view, SettingsItemModel settingsItemModel) {
        ImageView settingImageView = (ImageView) view.findViewById(R.id.imageView_settings_item);
        TextView settingTextView = (TextView) view.findViewById(R.id.textView_settings_item);
        // The search engine item's text carries the current engine after ": ".
        String[] formattedItemText = settingsItemModel.getText().split(": ");

        if (getString(R.string.settings_pref_lockscreen).equals(settingsItemModel.getText())) {
            handleLockScreenPosClick(settingImageView);
        } else if (getString(R.string.settings_pref_news).equals(settingsItemModel.getText())) {
            handleNewsContentPosClick(settingImageView);
        } else if (getString(R.string.settings_pref_search_engine).equals(formattedItemText[0])) {
            handleSearchEnginePosClick(settingTextView);
        } else if (getString(R.string.settings_pref_email_overlay).equals(settingsItemModel.getText())) {
            handleEmailOverlayPosClick(settingImageView);
        }
    }

    private void handleSearchEnginePosClick(final TextView textView) {
        SettingsDialogListFragment dialogListFragment = SettingsDialogListFragment.newInstance();
        dialogListFragment.setSearchEngineClickListener(new SettingsDialogListFragment.OnItemClickListener() {
            @Override
            public SettingsItemModel onItemClick(SettingsItemModel itemModel) {
                // Later taps only reach the search engine branch again if this prefix equals
                // settings_pref_search_engine.
                String settingText = "Search Engine: " + itemModel.getText();
                textView.setText(settingText);
                // The presenter stores the item's data string, while the row shows the item's
                // display text.
                settingsPresenter.setEnabledSearchEngine(itemModel.getDataString());
                Toast.makeText(getActivity().getApplicationContext(), itemModel.getText() + " is now default Search.",
                        Toast.LENGTH_SHORT).show();

                return null;
            }
        });
        dialogListFragment.show(getFragmentManager(), SettingsDialogListFragment.class.getSimpleName());
    }

    private void handleLockScreenPosClick(ImageView settingImageView) {
        // The old value is read before it is flipped, and both branches act on that old value: if
        // it was enabled, the service stops and the icon shows off.
        boolean isSettingEnabled = settingsPresenter.isLockscreenEnabled();
        settingsPresenter.setLockScreenEnabled(!isSettingEnabled);
        Intent serviceIntent = new Intent(getActivity().getApplicationContext(), LockScreenService.class);

        if (isSettingEnabled) {
            getActivity().stopService(serviceIntent);
            settingImageView.setImageResource(R.drawable.ic_settings_lockscreen_off);
        } else {
            getActivity().startService(serviceIntent);
            settingImageView.setImageResource(R.drawable.ic_settings_lockscreen_on);
        }
    }

    private void handleNewsContentPosClick(final ImageView settingImageView) {
        SettingsDialogFragment dialogFragment = SettingsDialogFragment.newInstance(getString(R.string.settings_pref_confirmation));
        dialogFragment.setConfirmationButtonClickListener(new SettingsDialogFragment.ConfirmationButtonClickListener() {
            @Override
            public void clickConfirmation() {
                // The cast throws ClassCastException if this fragment is hosted by any other
                // activity.
                SettingsLauncherActivity settingsLauncherActivity = (SettingsLauncherActivity) getActivity();
                settingsLauncherActivity.finish();

                Intent restartIntent = new Intent(getActivity(), MainLauncher.class);
                // The news flag is flipped only here, after the second confirmation, so cancelling
                // that dialog leaves the setting unchanged.
                boolean isSettingEnabled = settingsPresenter.isNewsContentEnabled();
                settingsPresenter.setNewsContentEnabled(!isSettingEnabled);

                // Here too the branch follows the old value: if it was enabled, the restart intent
                // carries the disable action and the "news_content_disabled" event.
                if (isSettingEnabled) {
                    settingImageView.setImageResource(R.drawable.ic_settings_news_off);
                    restartIntent.setAction("com.xdev.messenger.plus.action.DISABLE_NEWS");
                    restartIntent.putExtra("extra_event", "news_content_disabled");
                } else {
                    settingImageView.setImageResource(R.drawable.ic_settings_news_on);
                    restartIntent.setAction("com.xdev.messenger.plus.action.ENABLE_NEWS");
                    restartIntent.putExtra("extra_event", "news_content_enabled");
                }

                // NEW_TASK is set on the intent before starting the main launcher.
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(restartIntent);
            }
        });
        dialogFragment.show(getFragmentManager(), SettingsDialogFragment.class.getSimpleName() + ".confirmation");
    }

    private void handleEmailOverlayPosClick(ImageView settingImageView) {
        // Turning the overlay off also removes the "inbox_count_alert" window alert, while turning
        // it on only changes the icon.
        boolean isEnabled = settingsPresenter.isEmailOverlayEnabled();
        settingsPresenter.setEmailOverlayEnabled(!isEnabled);

        if (isEnabled) {
            settingImageView.setImageResource(R.drawable.ic_settings_email_overlay_off);
            WindowAlertManager.getInstance().removeAlert("inbox_count_alert");
        } else {
            settingImageView.setImageResource(R.drawable.ic_settings_email_overlay_on);
        }
    }

    private void initItemListener() {
        itemEventListener = new SettingsAdapter.OnItemEventListener() {
            @Override
            public void onClick(View view, SettingsItemModel settingsRecyclerItem) {
                showNewDialog(view, settingsRecyclerItem);
            }
        };
    }

    private void initRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext(),
                LinearLayoutManager.VERTICAL, false);

        SettingsAdapter settingsAdapter = getRecyclerAdapter();
        // The items are read from the presenter once, when the list is built.
        settingsAdapter.setSettingsRecyclerItems(settingsPresenter.getItemModelList());
        settingsAdapter.setOnItemEventListener(itemEventListener);
        // Divider and layout manager are added after the adapter; rows are laid out only once the
        // layout manager is set.
        mainRecyclerView.setAdapter(settingsAdapter);

        // Add item decoration.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity().getApplicationContext(),
                DividerItemDecoration.VERTICAL);
        mainRecyclerView.addItemDecoration(dividerItemDecoration);

        mainRecyclerView.setLayoutManager(linearLayoutManager);
    }

    private void showNewDialog(final View view, final SettingsItemModel settingsRecyclerItem) {
        // The dialog takes the row's current text, which for the search engine row includes the
        // engine name.
        SettingsDialogFragment dialogFragment = SettingsDialogFragment.newInstance(settingsRecyclerItem.getText());
        dialogFragment.setDialogButtonClickListener(new SettingsDialogFragment.DialogButtonClickListener() {
            @Override
            public void clickPositive() {
                // The captured row view is passed on so the handler can update that row's icon or
                // text directly.
                handleDialogPositiveClick(view, settingsRecyclerItem);
            }
        });

        dialogFragment.show(getFragmentManager(), SettingsDialogFragment.class.getSimpleName());
    }
}
