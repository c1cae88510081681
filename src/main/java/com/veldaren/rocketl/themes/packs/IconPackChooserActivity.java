/*
 * Lists the installed icon packs and lets the user apply one, or go back to the default icons,
 * either for the whole launcher or for the single app named by the "target_package" intent extra.
 * onCreate sets up the toolbar, list and backdrop once. onResume rebuilds the list on each resume,
 * putting a DefaultIcons row first. The adapter draws each row and sends a tap to one of four
 * confirmation dialogs, whose "yes" button calls ThemeLauncherManager.applyIconPack.
 * mTargetPackage decides general or per-app mode throughout, while mPackageLabel and mPackageIcon
 * are filled in onResume and read later by the dialogs and the adapter.
 */
package com.veldaren.rocketl.themes.packs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xdev.messenger.plus.R;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.veldaren.rocketl.base.RxActivity;
import com.veldaren.rocketl.themes.ThemeLauncherManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class IconPackChooserActivity extends RxActivity {
    /**
     * Adapter positions index straight into this list: index 0 is the DefaultIcons entry and the
     * rest are IconPack values in the map's iteration order, so a list of two packs gives three
     * rows.
     */
    List<Object> packList = new ArrayList<>();
    IconPackAdapter mPackAdapter;
    RecyclerView mRecyclerView;
    IconPackManager mIconPackManager;
    Toolbar mToolbar;
    ImageView mBackdropIv;
    /**
     * Null means general mode, which applies to the whole launcher; a package name means per-app
     * mode for that app.
     */
    String mTargetPackage = null;
    /**
     * Set only in per-app mode, by onResume. It is null when the target package cannot be found.
     */
    String mPackageLabel = null;
    Drawable mPackageIcon = null;

    /**
     * Puts the package name under the same "target_package" key that onCreate reads back. An
     * intent without this extra opens the chooser in general mode.
     */
    public static Intent changePackageIcon(Context activity, String targetPackage) {
        Intent i = new Intent(activity, IconPackChooserActivity.class);
        i.putExtra("target_package", targetPackage);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.themes.packs.IconPackChooserActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_icon_pack_chooser);
        // getStringExtra returns null when the extra is absent, which selects general mode for the
        // activity's lifetime.
        mTargetPackage = getIntent().getStringExtra("target_package");
        mIconPackManager = new IconPackManager(this);

        mToolbar = (Toolbar) findViewById(R.id.icon_pack_toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.icon_pack_rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mPackAdapter = new IconPackAdapter();
        mRecyclerView.setAdapter(mPackAdapter);

        mBackdropIv = (ImageView) findViewById(R.id.icon_pack_backdrop);
        // Glide ties the image load to this activity's lifecycle.
        Glide.with(this).load(R.drawable.icon_pack_backdrop).into(mBackdropIv);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.themes.packs.IconPackChooserActivity");
        super.onResume();
        // Queried on every resume, so packs installed or removed while the activity was hidden
        // show up in the list. The per-app filter below removes entries from this map.
        HashMap<String, IconPackManager.IconPack> iconPacks = mIconPackManager.getAvailableIconPacks(true);
        if (mTargetPackage != null) {
            // Iterating over a copy of the keys lets the loop remove map entries without a
            // ConcurrentModificationException, which removing during keySet iteration would raise.
            List<String> keys = new ArrayList<>(iconPacks.keySet());
            for (int i = keys.size() - 1; i >= 0; i--) {
                String key = keys.get(i);
                // Keeps only packs that supply an icon for the target app. For example, three
                // packs where only one covers the target leave one pack row plus the default row.
                if (!iconPacks.get(key).containsIconForPackage(mTargetPackage)) {
                    iconPacks.remove(key);
                }
            }

            String label = null;
            PackageManager pm = getPackageManager();
            // If the package is not installed, the exception is caught and label stays null.
            // mPackageIcon then keeps whatever value it already had.
            try {
                ApplicationInfo ai = pm.getApplicationInfo(mTargetPackage, 0);
                label = (String) pm.getApplicationLabel(ai);
                mPackageIcon = pm.getApplicationIcon(mTargetPackage);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            mPackageLabel = label;
            // The title names the app being themed. The general-mode title comes from the layout
            // and is left unchanged.
            mToolbar.setTitle(String.format(Locale.getDefault(),
                    getString(R.string.icon_pack_package_title),
                    label));
        }
        // Clearing before refilling keeps repeated resumes from duplicating rows. DefaultIcons is
        // added first so it is always the top row.
        packList.clear();
        packList.add(new DefaultIcons());
        packList.addAll(iconPacks.values());
        mPackAdapter.notifyDataSetChanged();
    }

    /**
     * Per-app reset: passing a null pack together with the target package asks
     * ThemeLauncherManager to restore that one app's default icon. The adapter calls this only
     * when mTargetPackage is set.
     */
    public void showPackageDefaultAlert(){
        new AlertDialog.Builder(this)
                .setTitle(R.string.icon_pack_confirmation_title)
                .setMessage(String.format(Locale.getDefault(),
                        getString(R.string.icon_pack_package_default_confirmation_message),
                        mPackageLabel)
                )
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ThemeLauncherManager themeLauncherManager = ThemeLauncherManager.getInstance();
                        themeLauncherManager.applyIconPack(null, mTargetPackage);

                        Toast.makeText(IconPackChooserActivity.this,
                                String.format(Locale.getDefault(),
                                        getString(R.string.icon_pack_package_default_confirmation_toast),
                                        mPackageLabel),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Whole-launcher reset, using the one-argument applyIconPack with null. It is reached only in
     * general mode.
     */
    public void showGeneralDefaultAlert(){
        new AlertDialog.Builder(this)
                .setTitle(R.string.icon_pack_confirmation_title)
                .setMessage(getString(R.string.icon_pack_general_default_confirmation_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ThemeLauncherManager.getInstance().applyIconPack(null);

                        Toast.makeText(IconPackChooserActivity.this,
                                getString(R.string.icon_pack_general_default_confirmation_toast),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Applies the chosen pack to the target app alone. The message and toast format both the pack
     * name and mPackageLabel.
     */
    public void showPackageIconPackAlert(final IconPackManager.IconPack iconPack){
        new AlertDialog.Builder(this)
                .setTitle(R.string.icon_pack_confirmation_title)
                .setMessage(String.format(Locale.getDefault(),
                        getString(R.string.icon_pack_package_confirmation_message),
                        iconPack.name,mPackageLabel)
                )
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ThemeLauncherManager themeLauncherManager = ThemeLauncherManager.getInstance();
                        themeLauncherManager.applyIconPack(iconPack, mTargetPackage);

                        Toast.makeText(IconPackChooserActivity.this,
                                String.format(Locale.getDefault(),
                                        getString(R.string.icon_pack_package_confirmation_toast),
                                        iconPack.name, mPackageLabel),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Applies the pack launcher-wide. The parameter is final so the anonymous "yes" listener can
     * capture it.
     */
    private void showGeneralIconPackAlert(final IconPackManager.IconPack pack) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.icon_pack_confirmation_title)
                .setMessage(String.format(Locale.getDefault(),
                        getString(R.string.icon_pack_general_confirmation_message),
                        pack.name)
                )
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ThemeLauncherManager themeLauncherManager = ThemeLauncherManager.getInstance();
                        themeLauncherManager.applyIconPack(pack);

                        Toast.makeText(IconPackChooserActivity.this,
                                String.format(Locale.getDefault(),
                                        getString(R.string.icon_pack_general_confirmation_toast),
                                        pack.name),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.themes.packs.IconPackChooserActivity");
        super.onStart();
    }

    class IconPackAdapter extends RecyclerView.Adapter<IconPackAdapter.PackViewHolder> {
        /**
         * Both fields initialise when the adapter is built in onCreate, after setContentView.
         * defaultIconPackDrawable is shared by every row as a fallback and placeholder.
         */
        LayoutInflater inflater = LayoutInflater.from(IconPackChooserActivity.this);
        Drawable defaultIconPackDrawable = ContextCompat.getDrawable(IconPackChooserActivity.this,
                R.drawable.ic_settings_theme_app_default);

        public IconPackAdapter() {
        }

        @Override
        public PackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // One click listener is attached per holder here rather than on each bind, so
            // rebinding a recycled holder adds no listeners.
            final PackViewHolder pvh = new PackViewHolder((inflater.inflate(R.layout.item_icon_pack, parent, false)));
            pvh.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position is read at click time, not captured when the holder is created,
                    // because recycled holders move between positions.
                    int pos = pvh.getAdapterPosition();
                    Object o = packList.get(pos);

                    // Picks one of four dialogs from the row type and the mode: pack or
                    // DefaultIcons, crossed with general or per-app.
                    if (o instanceof IconPackManager.IconPack) {

                        final IconPackManager.IconPack iconPack = (IconPackManager.IconPack) o;
                        if (mTargetPackage == null) {
                            showGeneralIconPackAlert(iconPack);

                        } else {
                            showPackageIconPackAlert(iconPack);
                        }
                    } else if (o instanceof DefaultIcons) {
                        if (mTargetPackage == null) {
                            showGeneralDefaultAlert();
                        } else {
                            showPackageDefaultAlert();
                        }
                    }
                }
            });
            return pvh;
        }

        @Override
        public void onBindViewHolder(PackViewHolder holder, int position) {
            Object o = packList.get(position);
            if (o instanceof IconPackManager.IconPack) {
                IconPackManager.IconPack iconPack = (IconPackManager.IconPack) o;
                // In per-app mode the row previews how the pack draws the target app. In general
                // mode it shows the icon the pack supplies for its own package, falling back to
                // defaultIconPackDrawable in both cases.
                Drawable icon = iconPack.getDrawableIconForPackage(mTargetPackage != null ? mTargetPackage : iconPack.packageName, defaultIconPackDrawable);
                holder.mImageView.setImageDrawable(icon);
                holder.mTextView.setText(iconPack.name);
            } else {
                // The DefaultIcons row shows the generic drawable in general mode and the app's
                // current icon in per-app mode.
                if (mTargetPackage == null) {
                    holder.mImageView.setImageDrawable(defaultIconPackDrawable);
                } else {
                    holder.mImageView.setImageDrawable(mPackageIcon);
                }
                holder.mTextView.setText(R.string.default_text);
            }
        }

        @Override
        public int getItemCount() {
            return packList.size();
        }

        /**
         * Looks up the icon and name views once per inflated row, so binding only sets their
         * contents.
         */
        class PackViewHolder extends RecyclerView.ViewHolder {
            ImageView mImageView;
            TextView mTextView;

            public PackViewHolder(View itemView) {
                super(itemView);
                mImageView = (ImageView) itemView.findViewById(R.id.icon_pack_icon_iv);
                mTextView = (TextView) itemView.findViewById(R.id.icon_pack_name_tv);
            }

        }
    }
}
