/*
 * Drives a Bluetooth pinpad demo from one screen. On creation it launches the PickABT picker. Its
 * buttons open a bonded-device picker, send pinpad commands through
 * BlueToothService.sendSocketMsg, stop the service or open other screens. The card reads and the
 * EMV purchase share one pattern: set flags in Global, frame and send a command, then register a
 * one-shot local broadcast receiver for the reply action. The EMV purchase chains such steps,
 * cobraEMV then autorizaOnlineEMV or confirmaEMV, with Global.globalEMV carrying the amount and
 * terminal ID between them, while the connection flag, chosen device and flow states live in
 * static Global fields.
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
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.primitives.BADisplay;
import mx.com.evvelor.blueadquira.primitives.BAPinpad;
import mx.com.evvelor.blueadquira.primitives.EMV;
import mx.com.evvelor.blueadquira.primitives.MSRE;
import mx.com.evvelor.blueadquira.util.StringUtil;

public class MainActivity extends Activity {
	

	/**
	 * Holds the amount typed by the user; the card and EMV buttons parse it, and the display
	 * button sends it as text.
	 */
	EditText myField;
	/**
	 * Shows connection status; set when a device is picked in pickABT and when the unplug button
	 * is pressed.
	 */
	TextView appStatus;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The picker screen is started on every creation, before any listener is wired, so it
		// comes up on top of this screen at start-up.
		connectBT();
		btButtonListener();
		btButtonConnect2Listener();
		btExitButtonListener();
		btButtonReadMS();
		btButtonReadMSEncrypted();
		btButtonInetKit();
		btButtonUnplug();
		btButtonPIN();
		btButtonEMV();
		btButtonVoucher();
		// Views are looked up after the listeners are wired; that order works because these fields
		// are read only inside click handlers, which cannot run until onCreate has returned.
		appStatus = (TextView) findViewById(R.id.textStatus);
		myField = (EditText) findViewById(R.id.campoIn1);
		// Default amount; with it the magnetic read shows "100.0" on the pinpad, since
		// Double.toString drops the trailing zero.
		myField.setText("100.00");
		
	}
	
	/**
	 * Opens PickABT, which shows its own device dialog when no pinpad is connected.
	 */
	private void connectBT(){

		// Connect BT
		Intent nextIntent = new Intent(this,PickABT.class);
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		startActivity(nextIntent);
		
	}
	
	/**
	 * Lists bonded devices in a dialog and connects to the one tapped; does nothing when
	 * Global.btConnected is already true, and only shows a toast when there is no adapter or
	 * nothing is bonded.
	 */
	private void pickABT(){
		
    	if (!Global.btConnected){
    		
    		bluetooth = BluetoothAdapter.getDefaultAdapter();
    		
    		if (bluetooth != null){
    		
	    		bondedDevices = bluetooth.getBondedDevices();
				  if(bondedDevices.size()>0) {
					  String[] devlist = new String[bondedDevices.size()];
					  
					  bondedList = new BluetoothDevice[bondedDevices.size()];
					  	
					  // toArray fills bondedList in the set's iteration order, and devlist is
					  // built from bondedList, so the dialog index 'which' maps straight back to
					  // the device.
					  bondedDevices.toArray(bondedList);
					  
					  for (int i=0;i<bondedDevices.size();i++){
						  
						  devlist[i] = bondedList[i].getName() + "\n" + bondedList[i].getAddress();
						  
					  }
					
					 				  
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Pick a pinpad");
					
					builder.setItems(devlist, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					        
					    	// The 'which' argument contains the index position
					        // of the selected item
					    	
							  Log.d("","El which es " + which);
							  // The choice is kept in the static Global fields, which PickABT
							  // writes too; the service is started by its action string with the
							  // MAC as the "macaddress" extra.
							  Global.DEVICE_MAC = bondedList[which].getAddress();
							  Global.DEVICE_NAME = bondedList[which].getName();
							  startService(new Intent ("mx.com.evvelor.blueadquira.BlueToothService")
						   .putExtra("macaddress",Global.DEVICE_MAC));
							  // The status reads connected as soon as the service is asked to
							  // start; nothing here waits for the connection to come up.
							  appStatus.setText("Conectado a " + Global.DEVICE_NAME);
							  dialog.dismiss();

					    }
					});
					
					Log.d("","Antes de SHOW");
					builder.show();
					  
					  
				  }else {
					  Toast.makeText(this, "No hay dispositivos pareados", Toast.LENGTH_SHORT).show();
				  }
    		
    		} else {
				  Toast.makeText(this, "El tel\ufffdfono no aguanta Bluetooth", Toast.LENGTH_SHORT).show();
    		}
    	}

	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	/**
	 * Sends the typed text to the pinpad display when connected; otherwise it opens the
	 * bonded-device picker and sends nothing.
	 */
	private void btButtonListener(){
		Button btButton = (Button) findViewById(R.id.btButton);
		btButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				   Log.d("Show","Mostrando - btConnected=" + Global.btConnected);
				   
				   if (Global.btConnected){
					   
					   BADisplay myDisplay = new BADisplay();
					   myDisplay.setTimeout(30);
					   myDisplay.setLine2("Mensaje:");
					   // Appending "" turns the Editable into a String.
					   myDisplay.setLine3(myField.getText()+"");
					   BlueToothService.sendSocketMsg(myDisplay.createBADisplayCommand());

				   } else { pickABT();	}

				
				
			}
		});
	}
	
	
	/**
	 * Opens the connectivity test screen with request code 1; whatever it returns,
	 * onActivityResult only shows a dialog.
	 */
	private void btButtonInetKit(){
		Button btButton = (Button) findViewById(R.id.btInetKit);
		btButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Code here executes on main thread after user presses button
				Intent nextActivity = new Intent(MainActivity.this,SecondaryActivity.class);
				startActivityForResult(nextActivity,1);
			}
		});
	}

	
	private void btButtonVoucher(){
		Button btButton = (Button) findViewById(R.id.btGoVoucher);
		btButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Code here executes on main thread after user presses button
				Intent nextActivity = new Intent(MainActivity.this,VoucherSim.class);
				startActivity(nextActivity);
			}
		});
	}
	
	private void btButtonReadMS(){
		Button btButton = (Button) findViewById(R.id.btReadMS);
		btButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				
				try {
					// Double.valueOf throws NumberFormatException on text such as "12,50" or an
					// empty field, which the catch turns into a toast so no read is started.
					leeBanda(Double.valueOf(myField.getText().toString()));
				} catch (NumberFormatException nfe) {
					Toast.makeText(MainActivity.this, "Invalid amount format!", Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	private void btButtonUnplug(){
		Button btButton = (Button) findViewById(R.id.btUnplug);
		btButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Log.d("", "Disconnecting BT ");
				// Stops the service by its action string; the status text and toast follow whether
				// or not a service was running.
				stopService(new Intent ("mx.com.evvelor.blueadquira.BlueToothService").putExtra("stopservice",""));
				appStatus.setText("Desconectado");
				Toast.makeText(MainActivity.this, "Unplugging", Toast.LENGTH_SHORT).show();
				

			}
		});
	}

	private void btButtonReadMSEncrypted(){
		Button btButton = (Button) findViewById(R.id.btMSREnc);
		btButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				
				try {
					leeBandaCrypto(Double.valueOf(myField.getText().toString()));
				} catch (NumberFormatException nfe) {
					Toast.makeText(MainActivity.this, "Invalid amount format!", Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	
	private void btButtonEMV(){
		Button btButton = (Button) findViewById(R.id.btEMV);
		btButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				
				try {
					// Parsed as a float here because cobraEMV takes a float, unlike the two
					// magnetic reads.
					cobraEMV(Float.parseFloat(myField.getText().toString()));
				} catch (NumberFormatException nfe) {
					Toast.makeText(MainActivity.this, "Invalid amount format!", Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	
	private void btButtonPIN(){
		Button btButton = (Button) findViewById(R.id.btPIN);
		btButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				
				BAPinpad myPin = new BAPinpad();
				myPin.setPan("".getBytes());
				BlueToothService.sendSocketMsg(myPin.pinData());

			}
		});
	}

	
	private void btButtonConnect2Listener(){
		Button btButton = (Button) findViewById(R.id.btConnect2);
		btButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){

				pickABT();
			
			}
		});
	}
	
	private void btExitButtonListener(){
		Button btButton = (Button) findViewById(R.id.btExit);
		btButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				   // Ends the app outright: the activity is finished, then the process is
				   // terminated.
				   finish();
				   System.exit(0);
				   android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}
	
	/**
	 * Last track data from a plain magnetic read; stays "NADA" until the first MSRACTION broadcast
	 * arrives.
	 */
	String tracks = "NADA";
	
	Set<BluetoothDevice> bondedDevices;
	BluetoothAdapter bluetooth;
	BluetoothDevice myRemoteDevice;
	/**
	 * Devices in dialog order; the dialog callback indexes into this array, so it must stay as
	 * pickABT filled it until a choice is made.
	 */
	BluetoothDevice[] bondedList;
	
    /**
     * Starts a plain magnetic-stripe read: shows the amount on the pinpad with timeout value 30,
     * then waits once for the MSRACTION broadcast carrying the track data.
     */
    private void leeBanda(double importe){
    	
 	   // Cleared before the read so a flag left from an earlier swipe does not count for this one;
 	   // the receiver sets it back to true.
 	   Global.swipedCard = false;
    	byte[] commandDisplay;
    	int timeoutMSR = 30;
    	
    	// Global state is set before the frame is sent, so it is already in place when any reply
    	// comes back.
    	Global.chooseState = 31;
    	
    	String displayMSR = Double.toString(importe);
    	
    	byte displayData[] =  PocketPos.convertDisplayData(displayMSR, timeoutMSR);
    	// FramePack wraps the whole display payload, from offset 0, in a frame of type 79.
    	commandDisplay = PocketPos.FramePack((byte) 79, displayData, 0, displayData.length);
    	BlueToothService.sendSocketMsg(commandDisplay);
    	
 	   	Global.msrDisplay = true;
	   
 		Log.d("","SwipedCard " + Global.swipedCard);	
	   
       LocalBroadcastManager lbmDest = LocalBroadcastManager.getInstance(this); 
       // The receiver unregisters itself on the first broadcast, so it handles one read; pressing
       // the button twice before a swipe registers two receivers, and both fire on the next
       // broadcast.
       lbmDest.registerReceiver(new BroadcastReceiver() {  
           @Override
    	   public void onReceive(Context context, Intent intent) {  
    		 LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(this);
    		 tracks = intent.getStringExtra("MSRTracks");
    		 // Math.min keeps both bounds inside the string: 30 characters show characters 20 to
    		 // 29, 12 characters show an empty string, 80 show 20 to 45.
    		 Toast.makeText(MainActivity.this, "Hola "+ tracks.substring(Math.min(20, tracks.length()), Math.min(46, tracks.length())), Toast.LENGTH_SHORT).show();
    		 Global.swipedCard = true;
    		 Log.d("" , "En receiver: " + tracks.length());
    	   } 
       }, new IntentFilter("mx.com.evvelor.blueadquira.MSRACTION"));
       
 		
	}

    
    /**
     * Encrypted read: shows a swipe prompt with the amount, then waits once for an EMSRACTION
     * broadcast whose MSRE extra holds the card data.
     */
    private void leeBandaCrypto(double importe){
    	
 	   Global.swipedCard = false;
    	Global.chooseState = 31;
    	final String pk = "";
    	
    	BADisplay msrMessage = new BADisplay();
 	   	msrMessage.setLine1("Por favor");
 	   	msrMessage.setLine2("deslice tarjeta");
	   	// Concatenating the double shows 100.00 as "Importe:100.0".
	   	msrMessage.setLine4("Importe:" + importe);
	   	BlueToothService.sendSocketMsg(msrMessage.createBADisplayCommand());

	   	
 	   	Global.emsrDisplay = true;
	   
	   	Toast.makeText(this, "Deslice tarjeta [PCI]", Toast.LENGTH_SHORT).show();
 		
 		
       LocalBroadcastManager lbmDest = LocalBroadcastManager.getInstance(this); 
       lbmDest.registerReceiver(new BroadcastReceiver() {  
           	   @Override
    	   public void onReceive(Context context, Intent intent) {  
    		   LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(this);
    		   // The extra is read only if Global.swipedCard became true after this method cleared
    		   // it; otherwise the broadcast is just logged and the receiver is still gone.
    		   if (Global.swipedCard){
    			   MSRE myMSRE = (MSRE)intent.getSerializableExtra("mx.com.evvelor.blueadquira.primitives.MSRE");
    			   Toast.makeText(MainActivity.this, myMSRE.getAccountName() + "", Toast.LENGTH_SHORT).show();
    			   Log.d("MSRE", "En receiver: " + myMSRE.getTrackDataLength() );
    			   Log.d("MSRE", myMSRE.getPan1() + "****" + myMSRE.getPan2());
    			   Log.d("MSRE", myMSRE.getKsnLength() + ") - " + myMSRE.getKsnData());
    			   byte[] privateKey = StringUtil.hexStringToBytes(pk); // Hardcode del key
    			   Log.d("MSRE", "Len de pk: " + privateKey.length);
    			   
    			   Global.swipedCard = false;
    		   } else {
    			   Log.d("MSRE", "Swiped card FALSE");
    		   }
    		   
    	   } 
       }, new IntentFilter("mx.com.evvelor.blueadquira.EMSRACTION"));
       
 		
	}
    
/* EMV PURCHASE DEMO */    
   
	private void cobraEMV(float importe){
	   // A fresh EMV object goes into Global.globalEMV, which later steps read for the amount, the
	   // terminal ID and the online-authorization decision.
	   Global.globalEMV = new EMV();
	   Global.chooseState = 60;
	   // the app's purchase authorizes a sale with the key in slot 8
	   Global.TransactionType = "VENTA";
	   Global.slot = "8";
	  
	   String emvCommands;
	   // If setAmount rejects the value, only a toast is shown; the command below is still sent.
	   try {
	    Global.globalEMV.setAmount(importe);
	   } catch (NumberFormatException nfe) {
	    Toast.makeText(this, "Invalid amount format!", Toast.LENGTH_SHORT).show();     
	   }
	   
	   // Commands go to the pinpad as key=value text framed with type 0x45; autorizaOnlineEMV and
	   // confirmaEMV use the same framing.
	   emvCommands = "Command=GetTerminalID";
	   
	   // The stored EMV state depends on Global.isEMVinit: 61 when true, 65 when false.
	   if (Global.isEMVinit){
	    Global.emvState = 61;
	   } else {
	    Global.emvState = 65;
	   }
	   
	   byte[] emv = emvCommands.getBytes();
	   byte[] frame = PocketPos.FramePack((byte) 0x45, emv, 0, emv.length);
	      
	   BlueToothService.sendSocketMsg(frame);
	   
	   Toast.makeText(this, "Inserte tarjeta [EMV]", Toast.LENGTH_SHORT).show();
	    
	       LocalBroadcastManager lbmDest = LocalBroadcastManager.getInstance(this); 
	       lbmDest.registerReceiver(new BroadcastReceiver() {  
	           @Override
	    public void onReceive(Context context, Intent intent) {  
	     LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(this);
	     // Only a broadcast arriving while Global.insertedCard is set is processed; the flag is
	     // then cleared so a later purchase needs it set again.
	     if (Global.insertedCard){
	      EMV myEMV = (EMV)intent.getSerializableExtra("mx.com.evvelor.blueadquira.primitives.EMV");
	      // Only the last four PAN characters reach the log, through maskPan.
	      Log.d("", maskPan(String.valueOf(myEMV.getPan())));
	      Log.d("", "Signature flag:" + myEMV.getsFlag());
	      Global.insertedCard = false;
	      
	      // The branch is chosen by the shared Global.globalEMV, not by the EMV object received in
	      // the broadcast.
	      if (Global.globalEMV.isOnlineAuth()){
	    	  autorizaOnlineEMV("", "", ""); //los parametros tendran los scripts del banco para el transaction array
	    	  Log.d("","Success a confirmar");
	      } else {
	       confirmaEMV();
	      }
	      
	     } else {
	      Log.d("", "Inserted card FALSE");
	     }
	     
	   } 
	       }, new IntentFilter("mx.com.evvelor.blueadquira.EMVACTION"));
	 }
	 
	 
   
	 /**
	  * Second EMV step when online authorization is needed: sends the amount and terminal ID from
	  * Global.globalEMV with response code 00, stores state 63 and waits once for EMVCONFIRMATION.
	  */
	 private void autorizaOnlineEMV(String authCode, String issuerScript1, String issuerScript2){
	  String emvCommands;
	  // With the empty arguments from cobraEMV this builds
	  // "Command=AuthorizeOnline&AuthorizedAmount=<amount>&AuthorizationCode=&ResponseCode=00&TerminalID=<id>".
	  emvCommands = "Command=AuthorizeOnline&AuthorizedAmount=" + Global.globalEMV.getAmount() + 
	        "&AuthorizationCode=" + authCode +
	        "&ResponseCode=00&TerminalID=" + Global.globalEMV.getTerminalID();
	  // Issuer scripts are appended only when non-empty, so the empty strings from cobraEMV add no
	  // keys.
	  if (issuerScript1.length() > 0){
	   emvCommands += "&IssuerScript1=" + issuerScript1;
	  }
	  if (issuerScript2.length() > 0){
	   emvCommands += "&IssuerScript2=" + issuerScript2;
	  } 
	  
	  Log.i("emvCommands", emvCommands);
	  
	  Global.emvState = 63;
	  
	  byte[] emv = emvCommands.getBytes();
	  byte[] frame = PocketPos.FramePack((byte) 0x45, emv, 0, emv.length);
	      
	  BlueToothService.sendSocketMsg(frame);
	  
	     LocalBroadcastManager lbmDest = LocalBroadcastManager.getInstance(this); 
	     lbmDest.registerReceiver(new BroadcastReceiver() {  
	   @Override
	    public void onReceive(Context context, Intent intent) {  
	     LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(this);
	     // The confirmation is read only while Global.confirmedEMV is set, and the flag is cleared
	     // so the next confirmation has to set it again.
	     if (Global.confirmedEMV){
	      EMV myEMV = (EMV)intent.getSerializableExtra("mx.com.evvelor.blueadquira.primitives.EMV");
	      Log.d("", "Confirmation status " + myEMV.getConfirmationStatus());
	      Global.confirmedEMV = false;
	     } else {
	      Log.d("", "Inserted card FALSE");
	     }
	     
	   } 
	     }, new IntentFilter("mx.com.evvelor.blueadquira.EMVCONFIRMATION"));
	 }
	    
 /**
  * Final EMV step when no online authorization is needed: asks the pinpad to confirm with the
  * terminal ID, stores state 64 and waits once for EMVCONFIRMATION, handled as in
  * autorizaOnlineEMV.
  */
 private void confirmaEMV(){
  String emvCommands;
  emvCommands = "Command=Confirmation&TerminalID=" + Global.globalEMV.getTerminalID();
  
  Log.i("emvCommands", emvCommands);
  
  Global.emvState = 64;
  
  byte[] emv = emvCommands.getBytes();
  byte[] frame = PocketPos.FramePack((byte) 0x45, emv, 0, emv.length);
      
  BlueToothService.sendSocketMsg(frame);
  
     LocalBroadcastManager lbmDest = LocalBroadcastManager.getInstance(this); 
     lbmDest.registerReceiver(new BroadcastReceiver() {  
   @Override
    public void onReceive(Context context, Intent intent) {  
     LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(this);
     if (Global.confirmedEMV){
      EMV myEMV = (EMV)intent.getSerializableExtra("mx.com.evvelor.blueadquira.primitives.EMV");
      Log.d("", "Confirmation status " + myEMV.getConfirmationStatus());
      Global.confirmedEMV = false;
      
     } else {
      Log.d("", "Inserted card FALSE");
     }
     
   } 
     }, new IntentFilter("mx.com.evvelor.blueadquira.EMVCONFIRMATION"));
 }

	
	
	/**
	 * Keeps only the last four characters: "1234567890123456" gives "****3456", while null or any
	 * string of four characters or fewer, such as "null", gives "****".
	 */
	private static String maskPan(String pan){
		if (pan == null || pan.length() <= 4){
			return "****";
		}
		return "****" + pan.substring(pan.length() - 4);
	}
	
	/**
	 * Called when SecondaryActivity, started with request code 1, returns; the codes and data are
	 * not examined.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		 new AlertDialog.Builder(this)
		    .setMessage("En onActivityResult")
		    .show();
	
	}
	
	
}
