/*
 * Tracks the headset plug state, the SSID of a connected Wi-Fi network, and the id and area code
 * of the registered mobile cell, caching them in fields that the getters read. Headset broadcasts
 * update their field directly, while connectivity broadcasts and cell location callbacks post
 * stateUpdater to the handler, which re-reads the SSID and cell data. Whenever a value changes,
 * the single listener is posted to the same handler. startMonitoring and stopMonitoring count
 * activities so that the receivers and phone listener are registered with the first activity and
 * removed with the last. Until monitoring starts, the getters return null, zero or false.
 */
package app.cache;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

public class NetworkStateMonitor {

    /**
     * Acts as a reference count: adding one activity twice counts twice, and each stop call
     * removes one occurrence.
     */
    private LinkedList<Activity> activities;
    private String ssid;
    private int cellCid;
    private int cellLac;
    /**
     * Once set, stateUpdater skips the cell lookup and the cell fields keep their last values.
     */
    private boolean cellLookupDisabled;

    private boolean headsetPlugged;

    /**
     * Every state refresh and listener call is posted here, so they run on the handler's thread.
     */
    private Handler handler;
    private Runnable listener;
    private Context appContext;

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A "state" extra of 1 means plugged; any other value, or a missing extra, counts as
            // unplugged.
            int state = intent.getIntExtra("state", 0);
            boolean isPlugged = state == 1;
            // Repeated broadcasts with the same state do not notify the listener.
            if (isPlugged != headsetPlugged) {
                headsetPlugged = isPlugged;
                if (listener != null) {
                    handler.post(listener);
                }
            }
        }
    };

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent arg1) {
            // Posts instead of running inline, so the SSID and cell refresh happens on the
            // handler's thread.
            handler.post(stateUpdater);
        }
    };

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public void onCellLocationChanged(CellLocation location) {
            handler.post(stateUpdater);
        }
    };

    // refreshes the SSID and cell data and notifies the listener on change
    private Runnable stateUpdater = new Runnable() {
        public void run() {
            String lastSsid = getCurrentSsid();
            boolean changed = false;
            // TextUtils.equals treats two nulls as equal, so staying off Wi-Fi does not count as a
            // change.
            if (!TextUtils.equals(ssid, lastSsid)) {
                ssid = lastSsid;
                changed = true;
            }
            if (!cellLookupDisabled) {
                // A missing permission throws SecurityException, which leaves the cached cell
                // values as they were.
                try {
                    TelephonyManager manager = (TelephonyManager) appContext
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    // From API 17 all cell infos are scanned; an LTE cell's CI and TAC go into the
                    // same fields as a GSM cell's CID and LAC.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        List<CellInfo> cells = manager.getAllCellInfo();
                        if (cells != null) {
                            for (CellInfo cell : cells) {
                                if (cell.isRegistered()) {
                                    // only the first registered cell is considered
                                    if (cell instanceof CellInfoLte) {
                                        cellCid = ((CellInfoLte) cell).getCellIdentity().getCi();
                                        cellLac = ((CellInfoLte) cell).getCellIdentity().getTac();
                                        // Set whenever a registered LTE or GSM cell is found, even
                                        // with the same values, so the listener is posted on each
                                        // such run.
                                        changed = true;
                                    } else if (cell instanceof CellInfoGsm) {
                                        cellCid = ((CellInfoGsm) cell).getCellIdentity().getCid();
                                        cellLac = ((CellInfoGsm) cell).getCellIdentity().getLac();
                                        changed = true;
                                    }
                                    // Stops at the first registered cell even when it is neither
                                    // LTE nor GSM, leaving the cell fields unchanged in that case.
                                    break;
                                }
                            }
                        }
                    } else {
                        // Before API 17 only a GSM location is read, and it marks a change only
                        // when its id or area code differs.
                        CellLocation cellLocation = manager.getCellLocation();
                        if (cellLocation instanceof GsmCellLocation) {
                            GsmCellLocation gsmCellLocation = ((GsmCellLocation) cellLocation);
                            if (cellCid != gsmCellLocation.getCid()
                                    || cellLac != gsmCellLocation.getLac()) {
                                cellCid = gsmCellLocation.getCid();
                                cellLac = gsmCellLocation.getLac();
                                changed = true;
                            }
                        }
                    }
                } catch (SecurityException e) {
                }
            }
            if (changed && listener != null) {
                handler.post(listener);
            }
        }
    };

    /**
     * The application context is used for all registrations, so registering and unregistering go
     * through the same context whichever activity calls.
     */
    public NetworkStateMonitor(Context context, Handler handler) {
        activities = new LinkedList<Activity>();
        appContext = context.getApplicationContext();
        this.handler = handler;
    }

    /**
     * Returns null when no Wi-Fi network is connected or its SSID is empty.
     */
    private String getCurrentSsid() {
        String ssid = null;
        if (getActiveNetworkInfo() != null) {
            WifiManager wifiManager = (WifiManager) appContext
                    .getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && !TextUtils.isEmpty(info.getSSID())) {
                ssid = info.getSSID();
            }
        }
        return ssid;
    }

    /**
     * Returns the connected Wi-Fi network's info, or null when none is connected.
     */
    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 23, the first connected Wi-Fi network among all networks counts. Older releases
        // check only the Wi-Fi network info.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            android.net.Network[] networks = connectivityManager.getAllNetworks();
            if (networks != null) {
                for (int i = 0; i < networks.length; i++) {
                    NetworkInfo info = connectivityManager.getNetworkInfo(networks[i]);
                    if (info != null && info.isConnected()
                            && info.getType() == ConnectivityManager.TYPE_WIFI) {
                        return info;
                    }
                }
            }
        } else {
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null && info.isConnected()) {
                return info;
            }
        }
        return null;
    }

    public void disableCellLookup() {
        this.cellLookupDisabled = true;
    }

    public int getCellCid() {
        return cellCid;
    }

    public int getCellLac() {
        return cellLac;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isHeadsetPlugged() {
        return headsetPlugged;
    }

    /**
     * Registration happens only when the count goes from zero to one; later activities just
     * increase it.
     */
    public void startMonitoring(Activity activity) {
        activities.add(activity);
        if (activities.size() == 1) {
            appContext.registerReceiver(headsetReceiver, new IntentFilter(
                    Intent.ACTION_HEADSET_PLUG));

            appContext.registerReceiver(connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            // A failure to register the phone listener is printed and leaves the two receivers
            // registered.
            try {
                TelephonyManager tManager = (TelephonyManager) appContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                tManager.listen(phoneStateListener,
                        PhoneStateListener.LISTEN_CELL_LOCATION);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs synchronously on the caller's thread to fill in the initial SSID and cell
            // values; the headset state comes only from broadcasts.
            stateUpdater.run();
        }
    }

    public void stopMonitoring(Activity activity) {
        activities.remove(activity);
        // Unregisters everything once the last activity is removed.
        if (activities.size() == 0) {
            appContext.unregisterReceiver(headsetReceiver);
            appContext.unregisterReceiver(connectivityReceiver);
            try {
                TelephonyManager manager = (TelephonyManager) appContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets callers force a listener run; it does nothing without a handler or a listener.
     */
    public void notifyListener() {
        if (handler != null && listener != null) {
            handler.post(listener);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setListener(Runnable runnable) {
        this.listener = runnable;
    }

}
