/*
 * Shows a weather radar map, centred on the WeatherController's location, with the Aeris map view
 * over a Google map. onViewCreated starts two asynchronous jobs: a task that fetches the available
 * map layers, and getMapAsync. Each job sets its own ready flag when it finishes, and whichever
 * finishes second calls initMap, which sets up the layers and centres the map. Lifecycle calls are
 * passed on to the map view. The layer task is cancelled on pause and destroy, and onResume
 * restarts it if it was cancelled. Location updates from the controller re-centre the map while
 * the fragment is resumed.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aerisweather.aeris.maps.AerisMapContainerView;
import com.aerisweather.aeris.maps.AerisMapOptions;
import com.aerisweather.aeris.maps.AerisMapView;
import com.aerisweather.aeris.model.AerisPermissions;
import com.aerisweather.aeris.tiles.AerisAmp;
import com.aerisweather.aeris.tiles.AerisAmpGetLayersTask;
import com.aerisweather.aeris.tiles.AerisAmpLayer;
import com.aerisweather.aeris.tiles.AerisAmpOnGetLayersTaskCompleted;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherTemperature;
import com.xdev.messenger.plus.R;

import java.util.ArrayList;

public class RadarWeatherFragment extends Fragment implements OnMapReadyCallback, WeatherController.SettingsListener {

    GoogleMap m_googleMap;
    private AerisMapOptions m_mapOptions = null;
    WeatherController weatherController;
    protected AerisMapView m_aerisMapView;
    private AerisAmpGetLayersTask layersTask;
    private AerisAmpOnGetLayersTaskCompleted layersCallback;
    private AerisAmp m_aerisAmp;
    private boolean m_isMapReady = false; // necessary to make sure both the google map and the amp data both get loaded before working with the map
    /**
     * Set by the layer callback; pairs with m_isMapReady.
     */
    private boolean m_isAmpReady = false;

    public static RadarWeatherFragment newInstance(WeatherController wc) {
        Bundle args = new Bundle();
        args.putParcelable( "wc", wc );
        RadarWeatherFragment fragment = new RadarWeatherFragment();
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.weatherController = getArguments().getParcelable( "wc" );
        return inflater.inflate( R.layout.fragment_weather_radar, container, false );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated( view, savedInstanceState );
        AerisMapContainerView mapContainer = (AerisMapContainerView) view.findViewById( R.id.radar_mapview );
        m_aerisMapView = mapContainer.getAerisMapView();
        m_aerisMapView.onCreate( savedInstanceState );
        // The client id and secret come from string resources and are reused for every layer task
        // this fragment starts.
        m_aerisAmp = new AerisAmp( getString( R.string.aeris_client_id ), getString( R.string.aeris_client_secret ) );
        try {
            // The callback ignores the returned layers and permissions. It only marks the layer
            // data as ready and starts initMap if the map is already there.
            layersCallback = new AerisAmpOnGetLayersTaskCompleted() {
                @Override
                public void onAerisAmpGetLayersTaskCompleted(ArrayList<AerisAmpLayer> arrayList, AerisPermissions aerisPermissions) {

                    m_isAmpReady = true;
                    if (m_isMapReady) {
                        initMap();
                    }
                }
            };
            layersTask = new AerisAmpGetLayersTask( layersCallback, m_aerisAmp );
            // Running on the thread pool executor lets this task run beside other AsyncTasks
            // instead of waiting behind them on the default serial executor.
            layersTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

        } catch (Exception ex) {
            ex.getMessage();
        }

        // onMapReady receives the GoogleMap when it is available.
        m_aerisMapView.getMapAsync( this );
    }

    @Override
    public void onResume() {
        super.onResume();
        weatherController.addLocationListener( this );
        // A layer task that onPause cancelled before it finished is run again.
        if (layersTask != null && layersTask.isCancelled()) {
            // The same callback is reused, so a restarted task finishes through the same
            // ready-flag handshake.
            layersTask = new AerisAmpGetLayersTask( layersCallback, m_aerisAmp );
            layersTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        }
        if (m_aerisMapView != null) {
            if (m_mapOptions != null) {
            }

            // The map view needs the fragment lifecycle forwarded to it to keep rendering.
            m_aerisMapView.onResume();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated( savedInstanceState );

        if (ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        weatherController.removeLocationListener( this );
        // A layer task cancelled here before it finished is run again by onResume.
        ensureCancelLayerTask();
        if (m_aerisMapView != null && m_aerisMapView.getMap() != null) {
            try {
                m_aerisMapView.onPause();
            } catch (Exception ex) {

            }
        }
    }


    /**
     * Only a pending or running task is cancelled, and cancel(true) may interrupt its worker
     * thread. A task that already finished is never cancelled, so isCancelled stays false and
     * onResume does not run it again.
     */
    public void ensureCancelLayerTask() {
        if (layersTask != null) {
            if (layersTask.getStatus() == AsyncTask.Status.RUNNING || layersTask.getStatus() == AsyncTask.Status.PENDING) {
                layersTask.cancel( true );
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ensureCancelLayerTask();
        if (m_aerisMapView != null && m_aerisMapView.getMap() != null) {
            m_aerisMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (m_aerisMapView.getMap() != null) {
            m_aerisMapView.onLowMemory();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Sets this side's flag, then runs initMap only if the layer task has already finished;
        // otherwise the layer callback will run it.
        m_isMapReady = true;
        m_googleMap = googleMap;
        m_aerisMapView.init( googleMap );
        m_aerisMapView.hideAnimationButton();
        if (m_isAmpReady) {
            initMap();
        }
    }


    private void initMap() {
        // A completion that arrives after the fragment has left its activity does nothing.
        // saveMapPreferences below needs getActivity to return an activity.
        if (!isDetached() && isAdded()) {
            m_aerisMapView.setUseMapOptions( true );
            m_mapOptions = new AerisMapOptions();
            m_aerisAmp.getPermissibleLayers( false );
            m_mapOptions.setAerisAMP( m_aerisAmp );
            m_mapOptions.saveMapPreferences( getActivity() );

            AerisAmp aerisAmp = m_mapOptions.getAerisAMP();
            AerisAmpLayer alayer = new AerisAmpLayer();
            aerisAmp.setLayer( alayer );
            // The layer is chosen by the name "radar" and then by the id "sat". If no layer is
            // active afterwards, the library's default layers are used instead.
            aerisAmp.setLayerFromName( "radar" );
            aerisAmp.setLayerFromId( "sat" );
            if (aerisAmp.getActiveMapLayers().size() < 1) {
                aerisAmp.setDefaultLayers();
            }

            if (m_aerisMapView.getMap() != null) {
                // The layer is added only once the map view has a map.
                m_aerisMapView.addLayer( aerisAmp );
            }

            reCenterMap();
        }
    }


    private void reCenterMap() {
        // 9.0f is the zoom level. With no location or no map yet, nothing moves, so an early
        // location update is harmless; initMap centres the map again once both jobs are ready.
        LatLng latLng = weatherController.getLocation();
        if (latLng != null && m_aerisMapView.getMap() != null) {
            m_aerisMapView.moveToLocation( latLng, 9.0f );
        }
    }

    @Override
    public void onLocationUpdate() {
        reCenterMap();
    }

    @Override
    public void onTemperatureUnitUpdate(WeatherTemperature weatherTemperature) {

    }
}
