/*
 * Shows a dialog of bonded Bluetooth devices as soon as the screen opens, unless
 * Global.btConnected is already true, and hands the chosen device to BlueToothService. A tap
 * starts the service with that device's MAC, records MAC and name in Global, sends a local
 * BBACTION broadcast and a system-wide progress broadcast, then closes the screen.
 * getResourseIdByName resolves a resource ID by reflection from class and field names.
 */
package mx.com.evvelor.blueadquira;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.widget.Toast;

import java.util.Set;

import mx.com.evvelor.blueadquira.global.Global;

public class PickABT extends Activity {

	
	BluetoothDevice[] bondedList;
  /**
   * Static, so the dialog callback uses the instance fetched in pickABT just before the dialog is
   * built.
   */
  static LocalBroadcastManager lbm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // The layout is found by name at runtime; getIdentifier returns 0 when no such layout
	    // exists.
	    int resId = getResources().getIdentifier("activity_pick_abt", "layout", getPackageName());
	    this.setContentView(resId);

		 
	     // When already connected no dialog appears and the screen stays open on its layout.
	     if (!Global.btConnected){
		   pickABT();
	     }
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything.
		return true;
	}
	
	Set<BluetoothDevice> bondedDevices;
	BluetoothAdapter bluetooth;
	BluetoothDevice myRemoteDevice;
	
	
    /**
     * Same listing as MainActivity.pickABT, minus the connection check, which onCreate makes
     * instead.
     */
    private void pickABT(){
		
    		
    		bluetooth = BluetoothAdapter.getDefaultAdapter();
    		
    		if (bluetooth != null){
    		
	    		bondedDevices = bluetooth.getBondedDevices();
				  if(bondedDevices.size()>0) {
					  String[] devlist = new String[bondedDevices.size()];
					  
					  bondedList = new BluetoothDevice[bondedDevices.size()];
					  	
					  bondedDevices.toArray(bondedList);
					  
					  for (int i=0;i<bondedDevices.size();i++){
						  
						  devlist[i] = bondedList[i].getName() + "\n" + bondedList[i].getAddress();
						  
					  }
					
					 				  
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Seleccione un pinpad");
					lbm = LocalBroadcastManager.getInstance(this);	

					
					builder.setItems(devlist, new DialogInterface.OnClickListener() {

		
					    public void onClick(DialogInterface dialog, int which) {
					        
					    	// The 'which' argument contains the index position
					        // of the selected item
					    	
							  startService(new Intent (PickABT.this,BlueToothService.class).putExtra("macaddress",bondedList[which].getAddress()));
							  // The service is started with the MAC before Global is updated; its
							  // intent names BlueToothService directly rather than by action
							  // string.
							  Global.DEVICE_MAC = bondedList[which].getAddress();
							  Global.DEVICE_NAME = bondedList[which].getName();
					    	// The local broadcast carries error code "99" and a message as
					    	// strings, whichever device was picked.
					    	lbm.sendBroadcast(new Intent ("mx.com.evvelor.blueadquira.BBACTION")
						  .putExtra("bbErrorCode", 99+"").putExtra("bbErrorMessage", "Error de conexi\ufffdn"));
					    	
			            	// finish() only schedules the close, so the code below still runs and
			            	// sends its broadcast.
			            	finish();
			            	Intent intent = new Intent();
			            	// Sent system-wide, unlike the local one above, so receivers outside
			            	// this process can get it too.
			            	intent.setAction("mx.com.evvelor.mpm2.SelectService.PROGRESS_ACTION");
			            	sendBroadcast(intent);
					              
							  
					    }
					});
					
					builder.show();
					  
					  
				  }else {
					  	Toast.makeText(this, "No hay dispositivos pareados", Toast.LENGTH_SHORT).show();
				  }
    		
    		} else {
				Toast.makeText(this, "El dispositivo no soporta Bluetooth", Toast.LENGTH_SHORT).show();
    		}

	}
    
	/**
	 * Finds the nested class of packageName whose name after '$' equals className and reads its
	 * static int field; for "x.R" and "layout", "x.R$layout" matches. Any caught failure or no
	 * match gives 0.
	 */
	public static int getResourseIdByName(String packageName, String className, String name) 
  {
      int id = 0;
      Class r = null;
      
      try 
      {
          r = Class.forName(packageName);
          Class[] classes = r.getClasses();
          Class desireClass = null;
      
	         for (int i = 0; i < classes.length; ++i) 
	         {
	             if (classes[i].getName().split("\\$")[1].equals(className)) 
	             {
	                 desireClass = classes[i];
	                 break;
	             }
	         }
	      
	         // getInt ignores its argument for a static field, so passing the Class object works.
	         if (desireClass != null) id = desireClass.getField(name).getInt(desireClass);
      
      } catch (ClassNotFoundException e) {
          e.printStackTrace();
      } catch (IllegalArgumentException e) {
          e.printStackTrace();
      } catch (SecurityException e) {
          e.printStackTrace();
      } catch (IllegalAccessException e) {
          e.printStackTrace();
      } catch (NoSuchFieldException e) {
          e.printStackTrace();
      }
     
      return id;
} 
    
    
    
}
