/*
 * Shows the WeatherController's forecast periods in a RecyclerView, one row per list entry. The
 * adapter reads the controller's forecastPeriodList directly in getItemCount and onBindViewHolder
 * and keeps no copy. After the controller's list changes, a caller only has to call
 * notifyDataSetChanged. Temperatures and their unit text follow the controller's current setting
 * each time a row is bound.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aerisweather.aeris.model.ForecastPeriod;
import com.aerisweather.aeris.util.FileUtil;
import com.veldaren.rocketl.LauncherApp;
import com.xdev.messenger.plus.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ForecastAdapter extends RecyclerView.Adapter<ForecastAdapter.ForecastViewHolder> {
    WeatherController weatherController;

    /**
     * Parses dateTimeISO strings, which must carry a numeric zone offset after the seconds. A
     * string that does not match ends up in the catch in onBindViewHolder.
     */
    SimpleDateFormat ISO_SDK = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault() );

    /**
     * Formats the weekday name, month name and two-digit day in the default locale.
     */
    SimpleDateFormat sdf = new SimpleDateFormat( "EEEE, MMMM dd", Locale.getDefault() );
    Calendar calendar = Calendar.getInstance();


    public ForecastAdapter(WeatherController weatherController) {
        this.weatherController = weatherController;
    }

    @Override
    public ForecastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from( LauncherApp.application ).inflate( R.layout.layout_item_forecast, parent, false );
        return new ForecastViewHolder( v );
    }

    @Override
    public void onBindViewHolder(ForecastViewHolder holder, int position) {
        // position indexes the controller's live list, so the list must not change size without a
        // matching notify call. Otherwise the lookup can go out of bounds.
        ForecastPeriod period = weatherController.forecastPeriodList.get( position );

        holder.weatherTv.setText( period.weather );
        // When isCelsius is true, the period's maxTempC is concatenated with the tempUnit text.
        // Otherwise maxTempF is used, so the unit choice is read again at every bind.
        holder.hiTv.setText( (weatherController.isCelsius() ? period.maxTempC : period.maxTempF) + weatherController.tempUnit() );
        holder.loTv.setText( (weatherController.isCelsius() ? period.minTempC : period.minTempF) + weatherController.tempUnit() );

        // The period's icon name is resolved to a drawable resource id through the library's
        // FileUtil helper.
        holder.iconIv.setImageResource( FileUtil.getDrawableByName( period.icon, LauncherApp.application ) );
        // Row 0 is always labelled Today, whatever its date. A parse failure sets empty text,
        // which also clears a date left over from a recycled row.
        if (position == 0) {
            holder.dateTv.setText( "Today" );
        } else {
            try {
                holder.dateTv.setText( sdf.format( ISO_SDK.parse( period.dateTimeISO ) ) );
            } catch (ParseException e) {
                e.printStackTrace();
                holder.dateTv.setText( "" );
            }
        }

    }

    @Override
    public int getItemCount() {
        return weatherController.forecastPeriodList.size();
    }

    public class ForecastViewHolder extends RecyclerView.ViewHolder {
        ImageView iconIv;
        TextView dateTv;
        TextView weatherTv;
        TextView hiTv;
        TextView loTv;

        public ForecastViewHolder(View itemView) {
            super( itemView );
            this.iconIv = (ImageView) itemView.findViewById( R.id.forecast_icon_iv );
            this.dateTv = (TextView) itemView.findViewById( R.id.forecast_date_tv );
            this.weatherTv = (TextView) itemView.findViewById( R.id.forecast_weather_tv );
            this.hiTv = (TextView) itemView.findViewById( R.id.forecast_hi_tv );
            this.loTv = (TextView) itemView.findViewById( R.id.forecast_lo_tv );
        }
    }
}
