/*
 * Provides the weather screen's pages as fragments built around one shared WeatherController,
 * along with a tab title for each position. getItem and getPageTitle handle four positions, but
 * getCount reports three, so the pager asks only for Today, Tomorrow and 10 Days.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

public class WeatherPagerAdapter extends FragmentPagerAdapter {
    WeatherController weatherController;

    public WeatherPagerAdapter(WeatherController weatherController, FragmentManager fm){
        super(fm);

        this.weatherController = weatherController;
    }

    /**
     * FragmentPagerAdapter calls this only when no fragment exists yet for a position and keeps
     * that fragment afterwards, so each page receives the controller once.
     */
    @Override
    public Fragment getItem(int position) {
        switch(position) {
            case 0:
                return TodayWeatherFragment.newInstance(weatherController);
            case 1:
                return TomorrowWeatherFragment.newInstance(weatherController);
            case 2:
                return ForecastWeatherFragment.newInstance(weatherController);
            case 3:
                return RadarWeatherFragment.newInstance(weatherController);
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch(position){
            case 0:
                return "Today";
            case 1:
                return "Tomorrow";
            case 2:
                return "10 Days";
            case 3:
                return "Radar";
            default:
                // Unknown positions fall back to the superclass title, which is null by default.
                return super.getPageTitle(position);
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
