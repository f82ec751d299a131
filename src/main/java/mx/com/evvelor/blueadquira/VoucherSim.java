/*
 * Activity screen that sends test print jobs to a Bluetooth printer through BlueToothService: the
 * text in the razonSocial field as a ticket, a bundled drawable as an image, and the same text as
 * a QR code. It also opens a signature screen. Each print button stores a job number in
 * retryModule before printing. When a local broadcast on the BBACTION action carries an error code
 * other than "00", an error dialog's retry button repeats that job. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package mx.com.evvelor.blueadquira;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.primitives.BAPrint;

public class VoucherSim extends Activity {
	EditText razonSocial;
	Spinner alignmentSpinner;
	/**
	 * Job the retry button repeats: 1 ticket, 2 image, 3 QR. It stays 0 until a print button is
	 * pressed, and then a retry runs no job; it only restarts the service when the code is "41".
	 */
	private int retryModule = 0;
	/**
	 * True while an error dialog is showing, so further error broadcasts are ignored until that
	 * dialog is closed by retry or cancel.
	 */
	private boolean printErrorReceived=false;
	private String printError="";
	private String errorMessage="";
	LocalBroadcastManager lbmDest;
	BroadcastReceiver errorReceiver;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voucher_sim);
		btButtonPrint();
		btButtonPrintImage();
		btButtonPrintQR();
		btButtonGetSignature();
		alignmentSpinner  = (Spinner) findViewById(R.id.spinServices);
		razonSocial = (EditText)findViewById(R.id.razonSocial);
		razonSocial.setText("EVVELOR MEXICO SA DE CV");
		
		lbmDest = LocalBroadcastManager.getInstance(this);
		errorReceiver = new BroadcastReceiver() {
			   @Override
			   public void onReceive(Context context, Intent intent) {
				   // Code and message are kept in fields, so the retry listener reads the code of
				   // the broadcast that opened the dialog.
				   printError=intent.getStringExtra("bbErrorCode");
				   errorMessage=intent.getStringExtra("bbErrorMessage");
				   Log.e("PRINT ERROR FLAG",printError);
				   DialogInterface.OnClickListener imprimir = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// error 41: restart the Bluetooth service before retrying
						if (printError.equals("41"))
							startService(new  Intent("mx.com.evvelor.blueadquira.BlueToothService").putExtra("macaddress",Global.DEVICE_MAC));
						// After the QR button, for example, retryModule is 3 and printQR runs
						// again with the current field text.
						switch(retryModule) {
							case 1:	printTicket();break;
							case 2: printImage();break;
							case 3: printQR();break;
						}
						dialog.cancel();
						// Clearing the flag lets the next error broadcast open a new dialog.
						printErrorReceived=false;
					}
				   };
				   DialogInterface.OnClickListener cancelar = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							printErrorReceived=false;
						}
					   };
				   // "00" is treated as success and shows nothing.
				   if (!printErrorReceived && !printError.equals("00")) {
					AlertDialog popup =  new AlertDialog.Builder(VoucherSim.this).setTitle("ERROR DE IMPRESION").setMessage(printError +" "+errorMessage)
						.setPositiveButton("Reintentar", imprimir)
					     .setNeutralButton("Cancelar", cancelar).create();
					popup.show();
					printErrorReceived=true;
				   }
	            }
		   };
		// Only broadcasts sent through LocalBroadcastManager inside this app with this action
		// reach the receiver.
		lbmDest.registerReceiver(errorReceiver, new IntentFilter("mx.com.evvelor.blueadquira.BBACTION"));
		populateSpinners();
		
	}	
	private final int LEFT_ALIGNMENT = 0;
	private final int alignmentArray[] = {1, 2, 3};
	/**
	 * Starts at alignmentArray[0], which is 1. The spinner then maps position 0, 1 and 2 to 1, 2
	 * and 3.
	 */
	private int alignment = alignmentArray[LEFT_ALIGNMENT];

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.voucher_sim, menu);
		return true;
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver does not outlive the activity.
		lbmDest.unregisterReceiver(errorReceiver);
		Log.d("PRINT DESTROY","Unregistering receiver");
	}
	
	private void populateSpinners() {
		ArrayAdapter<CharSequence> fAdapter = ArrayAdapter.createFromResource(
				this, R.array.alignments, android.R.layout.simple_spinner_item);
		fAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		alignmentSpinner.setAdapter(fAdapter);
		alignmentSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int pos, long id) {
						// The alignments resource must have at most three entries, or this index
						// goes past alignmentArray.
						alignment = alignmentArray[pos];

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

				});		
	}
	
	
	
	private void btButtonPrint(){
		Button btButton = (Button) findViewById(R.id.buttonPrintVoucher);
		btButton.setOnClickListener	(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("PRINT","en btButtonPrint");
				retryModule = 1;
				printTicket();
			}
		});
		
	}
	
	private void printTicket() {
		// With no printer connected, the ticket job opens PickABT to choose a device instead of
		// printing. The image and QR buttons simply do nothing in that case.
		if (!Global.btConnected) {
			Intent pickIntent= new Intent(this,PickABT.class);
			startActivity(pickIntent);
		}
		else {
			BAPrint myTicket = new BAPrint();
		
			// Setters run before createPrintCommand, which builds the bytes that getCommand
			// returns.
			myTicket.setCharPrintSize((byte) 1);
			myTicket.setPrintAndFeedLines((byte) 0);
			String printText = razonSocial.getText().toString();
			myTicket.setLineaImpresion(printText);
			myTicket.createPrintCommand();
			// The whole command is framed with type byte 0x44, the same as the image job. The QR
			// command below is sent without this framing.
			BlueToothService.sendSocketMsg(PocketPos.FramePack((byte) 0x44, myTicket.getCommand(), 0, myTicket.getCommand().length));
		}
	};
	
	private void btButtonPrintImage(){
		Button btButton = (Button) findViewById(R.id.btnPrintImage);
		btButton.setOnClickListener	(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(Global.btConnected) {
					retryModule = 2;
					printImage();
					
				}
			}
		});		
	}
	private void printImage() {
		byte[] logo = new BAPrint().PrintImage(
				BitmapFactory.decodeResource(getResources(),R.drawable.bancomer_2014));
		BlueToothService.sendSocketMsg(PocketPos.FramePack((byte) 0x44, logo, 0, logo.length));
	};

	private void btButtonPrintQR(){
		Button btButton = (Button) findViewById(R.id.buttonPrintQR);
		btButton.setOnClickListener	(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Global.btConnected) {
					retryModule=3;
					printQR();	
				}					
			}
		});
		
	}
	private void printQR() {
		BAPrint myPrinter = new BAPrint();
		// The QR content is the same razonSocial text used by the ticket.
		BlueToothService.sendSocketMsg(myPrinter.getQRCodePrintingCmd(5, 3, 3, 0, razonSocial.getText().toString()));
	};
	
	private void btButtonGetSignature(){
		Button btButton = (Button) findViewById(R.id.btnGetSignature);
		btButton.setOnClickListener	(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the signature screen does not require a printer connection.
				Intent nextActivity = new Intent(VoucherSim.this,FingerDrawActivity.class);
				startActivity(nextActivity);				
			}
		});		
	}	
}
