/*
 * Lets the user choose a Bluetooth device and passes its MAC address in a "macaddress" extra to
 * the service started with the action mx.com.evvelor.blueadquira.BlueToothService. pickABT offers
 * the already paired devices right away. BlueToothMgmt instead runs a discovery scan, and the
 * discoveryResult receiver gathers devices as they are found and shows the same kind of chooser
 * once the scan finishes. Both paths share the bluetooth and bondedDevices fields, and the
 * receiver depends on startDiscovery filling bondedDevices first. DisconnectBT stops that service
 * with a "stopservice" extra.
 */
package mx.com.evvelor.blueadquira;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mx.com.evvelor.blueadquira.global.Global;

public class AdqBT extends Activity {
	/**
	 * Paired devices read from the adapter. pickABT lists them, and the receiver tests each
	 * discovered device against them.
	 */
	Set<BluetoothDevice> bondedDevices;
	/**
	 * Array copy of bondedDevices in the set's iteration order, so a row index in the dialog maps
	 * straight to a device.
	 */
	BluetoothDevice bondedList[];
    BluetoothAdapter bluetooth;
        
    public void pickABT()
    {
            // Does nothing while Global.btConnected is true, so no chooser opens while a link is
            // up.
            if(!Global.btConnected)
            {
                    bluetooth=BluetoothAdapter.getDefaultAdapter();
                    bondedDevices = bluetooth.getBondedDevices();
                    // With no paired device, only a toast is shown and no service starts.
                    if (bondedDevices.size() > 0) 
                    {
                            // show dialog with found devices then this
                            //ItemOnClick to connect to selected device
                            final String[] devlist = new String[bondedDevices.size()];
                            bondedList = new BluetoothDevice[bondedDevices.size()];
                            bondedDevices.toArray(bondedList);
                            for(int i=0;i<bondedDevices.size();i++)
                            {
                                    // Row i holds the name and address on two lines and shares its
                                    // index with bondedList[i], which onClick relies on.
                                    devlist[i]=bondedList[i].getName() + "\n" + bondedList[i].getAddress();
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);  
                            builder.setTitle("Pick a pinpad");  
                            builder.setItems(devlist,  
            	           new DialogInterface.OnClickListener() 
            	           {

				@Override
				public void onClick(DialogInterface dialog, int which) 
                {
                    Log.d("BTS","El which es "+which);
                    // which is the tapped row. For example, tapping the second row sends the
                    // address of bondedList[1].
                    startService(new Intent("mx.com.evvelor.blueadquira.BlueToothService").putExtra("macaddress", bondedList[which].getAddress()));
				}
                             });
                            Log.d("BTS","Antes de SHOW");
                            builder.show();                   
                    }
                    else
                    {
                            Toast.makeText(this, "No hay dispositivos pareados", Toast.LENGTH_SHORT).show();
                    }        
            }
    }
    
    public void DisconnectBT()
    {
            stopService(new Intent("mx.com.evvelor.blueadquira.BlueToothService").putExtra("stopservice", "GO"));
            Toast.makeText(this, "Unplugging", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Devices found in the current scan that are also paired. The list is cleared when a new scan
     * starts and read when the scan finishes.
     */
    private List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
    public void BlueToothMgmt()
    {
            bluetooth=BluetoothAdapter.getDefaultAdapter();
            // No scan is attempted while the adapter is off.
            if(bluetooth.isEnabled())
            {
                    startDiscovery();
            }    	
    }
    private void startDiscovery()
    { 
            bluetooth=BluetoothAdapter.getDefaultAdapter();
                //get the currently bonded devices and add to a set  
                bondedDevices = bluetooth.getBondedDevices();
                //register for the discovery broadcasts to get the list of devices discovered
                IntentFilter myFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                myFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                // The receiver is registered on every call, before the check below, so it listens
                // for found and finished events even when no new scan starts.
                this.registerReceiver(discoveryResult, myFilter);
                // A scan that is already running is left alone, and the list is not cleared.
                if (bluetooth.isEnabled() && !bluetooth.isDiscovering()) {
                        //initialize list of discovered devices
                        deviceList.clear();
                        //start the scan
                        bluetooth.startDiscovery();
                }
    }
    
    /**
     * Handles two broadcasts. Each ACTION_FOUND may add one device to deviceList, and
     * ACTION_DISCOVERY_FINISHED turns the collected list into a chooser built on the context it
     * receives.
     */
    BroadcastReceiver discoveryResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                String dFinished = BluetoothAdapter.ACTION_DISCOVERY_FINISHED;
                String dName = "";
                BluetoothDevice discovered;
                if(intent.getAction().equals(dFinished))
                {
                	//cancel discovery
                	bluetooth.cancelDiscovery();
                	//show the discovered devices to the connect dialog
                	if (deviceList.size() > 0) {
                		//show dialog with found devices then this
                		//ItemOnClick to connect to selected device
                		final String[] devlist = new String[deviceList.size()];
                		for(int i=0;i<deviceList.size();i++)
                		{
                			devlist[i]=deviceList.get(i).getName() + "\n" + deviceList.get(i).getAddress();
                		}
                		AlertDialog.Builder builder = new AlertDialog.Builder(context);  
                		builder.setTitle("Pick a pinpad");  
                		builder.setItems(devlist,  
                				new DialogInterface.OnClickListener() 
                				{
                			@Override
                			public void onClick(DialogInterface dialog, int which) 
                			{
                				Log.d("BTS","El which es "+which);
                				// Here which indexes deviceList, whose order matches devlist.
                				startService(new Intent("mx.com.evvelor.blueadquira.BlueToothService").putExtra("macaddress", deviceList.get(which).getAddress()));
                			}
                				});
                		Log.d("BTS","Antes de SHOW");
                		builder.show();                   
                	}
                }
                else
                {
	                //add the bonded device to the list
	                dName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
	                discovered = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                // Keeps only devices that are paired and not yet listed, so a device reported
	                // twice in one scan appears once.
	                if (bondedDevices.contains(discovered) && !deviceList.contains(discovered))
	                        deviceList.add(discovered);       
	                Log.d("BT", "Discovered " + dName);            	
                }
        }
    };
}
