/*
 * Lets the user connect, watch and forget a Bluetooth heart-rate monitor, building on
 * HrmBaseActivity, which supplies mBluetoothAdapter, mBluetoothLeService, scanning and the
 * progress dialog. The paired device is remembered in the app's shared preferences under
 * hrm_uuid_pref and hrm_name_label_pref, and clearing them returns the screen to its empty state.
 * displayGattData and updateConnectionState override base-class hooks and switch the buttons
 * between Connect and Disconnect.
 */
package dk.jaldedex.common.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.lib.R;

public class ULHrmConnectActivity extends HrmBaseActivity {

    private Holder mHolder = null;
    private Button mConnectButton;
    private Button mDisconnectButton;
    /**
     * Written by updateConnectionState before its UI work runs, and read by displayGattData to
     * switch to the connected state on the first reading.
     */
    private boolean mConnected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hrm_connect);
        setDefaultTitle(R.string.hrm_title);

        mHolder = new Holder(findViewById(R.id.hrm_paired_sensor_holder));
        mHolder.clear();
        mConnectButton = (Button) findViewById(R.id.connectButton);
        mDisconnectButton = (Button) findViewById(R.id.disconnectButton);

        // Asks to turn Bluetooth on when there is no adapter or it is off; a cancelled request
        // closes the screen in onActivityResult.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // if a heart rate monitor has been paired, show it as not connected
        String hrmUUID = App.getAppSharedPreferences().getString("hrm_uuid_pref", "");
        if (hrmUUID.length() > 0) {
            updateConnectionState(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result goes on to the base class.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConnectButtonClick(View view) {
        startScanning(null);
    }

    public void onDisconnectButtonClick(View view) {
        mHolder.clear();
        mDisconnectButton.setVisibility(View.GONE);
        mConnectButton.setVisibility(View.VISIBLE);

        // Blank values stand for no paired device, which onCreate and the not-connected branch of
        // updateConnectionState check for; commit writes them before the service is disconnected.
        SharedPreferences.Editor editor = App.getAppSharedPreferences().edit();
        editor.putString("hrm_uuid_pref", "");
        editor.putString("hrm_name_label_pref", "");
        editor.commit();

        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
    }

    @Override
    protected void displayGattData(String data) {
        // The first reading marks the sensor as connected, so the labels and buttons are set once
        // rather than on every value.
        if (!mConnected) {
            updateConnectionState(true);
        }

        mHolder.heartRate.setText(data);
        Log.d("DEBUG", "displayGattData: " + data);
    }

    @Override
    protected void updateConnectionState(boolean connected) {
        mConnected = connected;
        // The state flag is set on the caller's thread and the view changes are posted to the UI
        // thread, so this can be called from other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String hrmName = App.getAppSharedPreferences().getString("hrm_name_label_pref", "");
                if (mConnected) {
                    mHolder.name.setText(hrmName);
                    mHolder.status.setText(R.string.hrm_state_connected);
                    mHolder.heartRate.setText("-");
                    mDisconnectButton.setVisibility(View.VISIBLE);
                    mConnectButton.setVisibility(View.GONE);
                } else {
                    // A remembered device that is not connected still offers Disconnect so the
                    // user can forget it; with no saved name the screen shows placeholders and
                    // Connect.
                    if (hrmName.length() > 0) {
                        mHolder.name.setText(hrmName);
                        mHolder.status.setText(R.string.hrm_state_not_connected);
                        mHolder.heartRate.setText("-");
                        mDisconnectButton.setVisibility(View.VISIBLE);
                        mConnectButton.setVisibility(View.GONE);
                    } else {
                        mHolder.clear();
                        mConnectButton.setVisibility(View.VISIBLE);
                        mDisconnectButton.setVisibility(View.GONE);
                    }
                }

                dismissProgressDialog(0);
            }
        });
    }

    private class Holder {
        private TextView name;
        private TextView status;
        private TextView heartRate;

        public Holder(View view) {
            name = (TextView) view.findViewById(R.id.name_value);
            status = (TextView) view.findViewById(R.id.status_value);
            heartRate = (TextView) view.findViewById(R.id.hr_value);
        }

        /**
         * Placeholder text for the state with no device.
         */
        public void clear() {
            name.setText("- - -");
            status.setText("- - -");
            heartRate.setText("- - -");
        }
    }

}
