/*
 * Fills a RecyclerView of weather settings straight from the controller's weatherSettings list,
 * which it reads on every call and never copies. Each setting's class picks one of five row types,
 * and each type has its own layout and holder. Binding sets text and check marks from the
 * controller's selected place and temperature unit. Clicks go to one listener with the setting and
 * its position. Whoever changes the list or the selection must call a notify method afterwards.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.customcontent.weather.settings.AddWeather;
import com.veldaren.rocketl.customcontent.weather.settings.CurrentLocationWeather;
import com.veldaren.rocketl.customcontent.weather.settings.SettingHeader;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherPlace;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherSetting;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherTemperature;
import com.xdev.messenger.plus.R;

public class WeatherSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the setting looked up when the click happens and the holder's adapter position at
     * that moment.
     */
    public interface SettingClickListener {
        void onItemClick(WeatherSetting weatherSetting, int position);
    }

    /**
     * Shared with the owning view; count, row types and binding all read its weatherSettings list
     * live.
     */
    WeatherController controller;
    SettingClickListener settingClickListener;

    public WeatherSettingAdapter(WeatherController controller) {
        this.controller = controller;
    }

    @Override
    public int getItemViewType(int position) {
        // Codes 1 to 5 must match the cases in onCreateViewHolder. The instanceof chain takes the
        // first match, so for a setting that passes more than one check, the order here decides
        // its row.
        WeatherSetting weatherSetting = controller.weatherSettings.get(position);
        if (weatherSetting instanceof SettingHeader) {
            return 4;
        } else if (weatherSetting instanceof AddWeather) {
            return 3;
        } else if (weatherSetting instanceof WeatherPlace) {
            return 2;
        } else if (weatherSetting instanceof CurrentLocationWeather) {
            return 1;
        } else if (weatherSetting instanceof WeatherTemperature) {
            return 5;
        }

        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root;
        RecyclerView.ViewHolder holder = null;
        // Inflates with the application context rather than the parent's. The parent only supplies
        // layout params, and attach is false because RecyclerView adds the row itself.
        LayoutInflater inflater = LayoutInflater.from(LauncherApp.application);
        switch (viewType) {
            case 1 /*Current Location View Type*/:
                root = inflater.inflate(R.layout.weather_gps_simple_list_item_single_choice,
                        parent, false);
                holder = new UserLocationHolder(root);
                break;
            case 2: /*Location View Type*/
                root = inflater.inflate(R.layout.weather_place_simple_list_item_single_choice,
                        parent, false);
                holder = new LocationHolder(root);
                break;
            case 3: /*Add New Location View Type*/
                root = inflater.inflate(R.layout.weather_add_place_simple_list_item_single_choice,
                        parent, false);
                holder = new AddLocationHolder(root);
                break;
            case 4: /*Header View Type*/
                root = inflater.inflate(R.layout.weather_add_header_simple_list_item_single_choice,
                        parent, false);
                holder = new HeaderHolder(root);
                break;
            case 5: /*Temperature Unit View Type*/
                root = inflater.inflate(
                        R.layout.weather_temperature_simple_list_item_single_choice, parent, false);
                holder = new TemperatureHolder(root);
                break;
        }

        if (holder != null) {
            final RecyclerView.ViewHolder finalHolder = holder;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Position is read at click time, not captured when the holder is made,
                    // because a holder is rebound to other positions as rows scroll and change.
                    int position = finalHolder.getAdapterPosition();
                    WeatherSetting weatherSetting = controller.weatherSettings.get(position);
                    // With no listener set, clicks are dropped.
                    if (settingClickListener != null) {
                        settingClickListener.onItemClick(weatherSetting, position);
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        WeatherSetting weatherSetting = controller.weatherSettings.get(position);

        if (weatherSetting instanceof AddWeather) {
            AddLocationHolder addLocationHolder = (AddLocationHolder) holder;
            addLocationHolder.textView.setText("Add New Location");
        } else if (weatherSetting instanceof WeatherPlace) {
            LocationHolder locationHolder = (LocationHolder) holder;
            WeatherPlace weatherPlace = (WeatherPlace) weatherSetting;
            locationHolder.checkedTextView.setText(weatherPlace.getName());
            // A place row is checked only when the controller's selected place has an equal id.
            // While no place is selected, no place row is checked.
            locationHolder.checkedTextView.setChecked(controller.weatherPlace != null && controller.weatherPlace.getId().equals(weatherPlace.getId()));
        } else if (weatherSetting instanceof CurrentLocationWeather) {
            UserLocationHolder userLocationHolder = (UserLocationHolder) holder;
            userLocationHolder.checkedTextView.setText("Use Current Location");
            // Checked exactly when no place is selected, so this row and a place row are never
            // checked at the same time.
            userLocationHolder.checkedTextView.setChecked(controller.weatherPlace == null);
        } else if (weatherSetting instanceof SettingHeader) {
            SettingHeader settingHeader = (SettingHeader) weatherSetting;
            HeaderHolder headerHolder = (HeaderHolder) holder;
            headerHolder.textView.setText(settingHeader.title);
        } else if (weatherSetting instanceof WeatherTemperature) {
            TemperatureHolder temperatureHolder = (TemperatureHolder) holder;
            WeatherTemperature weatherTemperature = (WeatherTemperature) weatherSetting;
            // Needs controller.weatherTemperature to be non-null whenever a temperature row is
            // bound. The row whose unit string equals the selected unit is the one checked.
            temperatureHolder.checkedTextView.setChecked(weatherTemperature.unit.equals(controller.weatherTemperature.unit));
            // Puts the unit's drawable resource at the start edge; the zeros leave top, end and
            // bottom empty.
            temperatureHolder.checkedTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(weatherTemperature.drawable, 0, 0, 0);

            temperatureHolder.checkedTextView.setText(weatherTemperature.unit);
        }
    }

    @Override
    public int getItemCount() {
        // The adapter keeps no count of its own, so after the list changes, a notify call must
        // follow before RecyclerView asks for rows.
        return controller.weatherSettings.size();
    }

    public void setSettingClickListener(SettingClickListener settingClickListener) {
        this.settingClickListener = settingClickListener;
    }

    class UserLocationHolder extends RecyclerView.ViewHolder {

        CheckedTextView checkedTextView;

        public UserLocationHolder(View itemView) {
            super(itemView);

            // The inflated root must itself be a CheckedTextView, or this cast throws
            // ClassCastException when the holder is created.
            checkedTextView = (CheckedTextView) itemView;
        }
    }

    class AddLocationHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public AddLocationHolder(View itemView) {
            super(itemView);

            // The add-location layout's root must be a TextView for this cast.
            textView = (TextView) itemView;
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public HeaderHolder(View itemView) {
            super(itemView);

            // Unlike the other holders, this one finds its text view by android.R.id.text1 inside
            // the root, so the header layout may wrap it.
            textView = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }

    class LocationHolder extends RecyclerView.ViewHolder {

        CheckedTextView checkedTextView;

        public LocationHolder(View itemView) {
            super(itemView);

            // The place layout's root must be a CheckedTextView.
            checkedTextView = (CheckedTextView) itemView;
        }
    }

    class TemperatureHolder extends RecyclerView.ViewHolder {

        CheckedTextView checkedTextView;

        public TemperatureHolder(View itemView) {
            super(itemView);

            // The temperature layout's root must be a CheckedTextView, since binding sets its
            // check, drawable and text.
            checkedTextView = (CheckedTextView) itemView;
        }

    }
}
