/*
 * Captures a finger-drawn signature and sends it to the printer through BlueToothService in slices
 * of at most 8000 bytes. The print button snapshots the pad, converts an RGB_565 bitmap to
 * ARGB_8888, encodes the pixels as BMP bytes with BmpUtil, sends the first slice and sets
 * Global.printBmpFlag. Each later slice goes out only when the service calls the registered
 * response listener, which advances curSector until sectorCount slices are sent. The click
 * handler, both tasks and that listener share curSector, sectorCount, surplusLength and imageData,
 * and calcSector must run before the first getBmpData.
 */
package mx.com.evvelor.blueadquira;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;

import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.util.BmpUtil;
import mx.com.evvelor.blueadquira.view.FingerDrawingPad;

/**
 * 
 * @description	电子签名
 */
public class FingerDrawActivity extends Activity {
	
	private Button	clearSignBtn, printSignBtn;
	private FingerDrawingPad signView;
	private TextView	hintTxt;
	/**
	 * Snapshot of the pad taken on print. It is replaced by the ARGB_8888 copy when converted, and
	 * recycled after the last slice.
	 */
	private Bitmap sign;
	//当前发送段与总段数
	private int curSector = 0, sectorCount;	
	//发送的位图数据
	private byte[] imageData;
	//每次发送数据的最大长度
	private final int DATA_MAX_LEN = 8000;
	//Bitmap data cmd
	private byte [] bmpCmd = new byte[]{0x1b, 0x58, 0x31, 0x66, 0x77,(byte) 0x80};
	//剩余长度
	private int surplusLength;
	//载入对话框
	private ProgressDialog proDialog;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_finger_draw);
        
		findViews();
		initViews();
		// Marks this screen as the top activity while it is shown; onPause clears the mark.
		Global.topActivity = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Global.topActivity = null;
	}
	/**
	 * 
	 * @description	Load View
	 */
	private void findViews() {
		
		clearSignBtn = (Button)findViewById(R.id.clear_signature_btn);
		printSignBtn = (Button)findViewById(R.id.print_signature_btn);
		hintTxt		 = (TextView)findViewById(R.id.hint_text);
		signView = (FingerDrawingPad)findViewById(R.id.sign_view);
		
		}
	
	/**
	 * 
	 * @description	Register listener
	 */
	private void initViews() {
		
		proDialog = new ProgressDialog(this);
		proDialog.setTitle(R.string.printing);
		proDialog.setMessage(getResources().getString(R.string.please_wait));
		
		signView.setHintTxt(hintTxt);
		
		// Called after each printer reply. It sends the next slice, or, once all are sent, ends
		// the job.
		BlueToothService.setOnPrintBmpResponseListener(new BlueToothService.PrintBmpResponseListener() {			
			
			@Override
			public void onResponse() {
				
					// 执行到这里，说明打印命令已经完成
					// send print bitmap command
					
					//curSector = control sector level
					System.out.println("curSector-->"+curSector+" sectorCount--->"+sectorCount);
					
					// With 20000 image bytes, sectorCount is 3. The click sends bytes 0 to 7999,
					// the first reply sends 8000 to 15999 and the second sends the last 4000.
					// curSector is then 3, so the third reply takes the else branch.
					if (curSector < sectorCount) {
						
						// The final slice is surplusLength bytes long when the image is not a
						// multiple of 8000. Otherwise every slice is 8000 bytes.
						if (curSector == sectorCount - 1 && surplusLength > 0) {
							byte[] data = FingerDrawActivity.this
									.getBmpData(surplusLength);
							byte[] frame = PocketPos.FramePack(
									(byte) 0x44, data, 0, data.length);
							new SendDataTask().execute(frame);
						} else {
							byte[] data = FingerDrawActivity.this.getBmpData(DATA_MAX_LEN);
							byte[] frame = PocketPos.FramePack(
									(byte) 0x44, data, 0, data.length);
							new SendDataTask().execute(frame);
						}
						// Must follow getBmpData, which reads curSector for both the offset and
						// the slice number.
						curSector++ ;
					} else {
						
						// Clears the flag that was set when the first slice went out.
						Global.printBmpFlag = false;
						
						if (null != proDialog && proDialog.isShowing()) {
							proDialog.dismiss();
						}
						
						//完成切片
						imageData = null;
						//删除sign
						if (null != sign) {
							sign.recycle();
						}

						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						printSignBtn.setEnabled(true);
						
					}
					
			}
		});
		
		clearSignBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				signView.clearCanvas();
			}
		});
		
		printSignBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				printSignBtn.setEnabled(false);
				
				proDialog.show();
				
				// 获取当前显示的DrawingCache
				if (signView.isDrawingCacheEnabled()) {
					signView.setDrawingCacheEnabled(false);
				}
				
				signView.setDrawingCacheEnabled(true);
				sign = signView.getDrawingCache();
				curSector = 0;
					//change bitmap color config（RGB565 →ARGB8888）to build imbitmapdata
					if (sign.getConfig() == Bitmap.Config.RGB_565) {
						// For RGB_565, ChangeColorConfigTask does the conversion, encoding and
						// first send in the background. The else branch does the same steps
						// inline, without conversion.
						new ChangeColorConfigTask().execute(sign);
					}else{
						// 图片Buffer
						ByteBuffer buffer = ByteBuffer
								.allocate(sign.getHeight() * sign.getWidth() * 4);
						// copy the color number in the bitmap
						sign.copyPixelsToBuffer(buffer);
						// get the bmp data
						imageData = BmpUtil.getBmpData(sign.getWidth(),
						sign.getHeight(), buffer);
						// save to SDCard
						new Thread() {
							public void run() {
								// The file is named from the current second value, 0 to 59, for
								// example mongo7.bmp.
								String path = Environment
										.getExternalStorageDirectory().getPath()
										+ File.separator + "bluebamboo";
								Calendar c = Calendar.getInstance();
								int seconds = c.get(Calendar.SECOND);
								// file name
								String fileName = "mongo" + seconds + ".bmp";
								try {
									saveImage(path, fileName, imageData);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.run();
								
								// calcSector sets sectorCount and surplusLength and returns the
								// length of the first slice.
								int mLength = FingerDrawActivity.this.calcSector(imageData);
								byte[] data = FingerDrawActivity.this.getBmpData(mLength);
								byte[] frame = PocketPos.FramePack(
										(byte) 0x44, data, 0, data.length);
								// set the onPrintBmp flag
								Global.printBmpFlag = true;
								new SendDataTask().execute(frame);
								curSector++ ;		
							}
					}
			});	
	}
	/**
	 * Change the Bitmap Config
	 * RGB_565 to ARGB8888
	 */
	private Bitmap changeColorConfig(	Bitmap bitmap){   
        // An ARGB_8888 bitmap is returned unchanged. RGB_565 is copied pixel by pixel into a new
        // ARGB_8888 bitmap, and any other config gives null.
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {   
            return bitmap;   
        }
        if (bitmap.getConfig() == Bitmap.Config.RGB_565){   
            int width = bitmap.getWidth();   
            int height = bitmap.getHeight();   
            Bitmap rbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);   
            for (int i = 0; i < height; i ++){   
                for (int j = 0; j < width; j ++){   
                    int pColor = bitmap.getPixel(j, i);   
                    rbitmap.setPixel(j, i, pColor);   
                }   
            }   
            return rbitmap;   
        } else {   
            return null;   
        }   
	}   
	/**
	 * 
	 * @description	异步改变图像色彩模式
	 * 
	 */
	class ChangeColorConfigTask extends AsyncTask<Bitmap, Void, Integer>{

		/**
		 * Reads the sign field rather than params, so sign must be set before execute. The field
		 * is replaced with the converted bitmap.
		 */
		@Override
		protected Integer doInBackground(Bitmap... params) {
			
			sign = changeColorConfig(sign);
			
			// Buffer 位图数据
			ByteBuffer buffer = ByteBuffer.allocate(sign.getHeight()
					* sign.getWidth() * 4);
			// 将 Bitmap 中 的 color number 至 Buffer
			sign.copyPixelsToBuffer(buffer);

			// 图片数据
			imageData = BmpUtil.getBmpData(sign.getWidth(), sign.getHeight(),
					buffer);
			// 计算图片分段数量
			int mLength = calcSector(imageData);
			// get the bitmap data
			byte[] data = getBmpData(mLength);
			byte[] frame = PocketPos.FramePack((byte) 0x44, data, 0,
					data.length);
			
			Global.printBmpFlag = true;
			BlueToothService.sendSocketMsg(frame);
			curSector++ ;	
			
			return 1;
		}
	}
	
	/**
	 * 
	 * @description 异步发送数据
	 *
	 */
	class SendDataTask extends AsyncTask<byte[], Void, Integer>{

		/**
		 * Sends one framed slice off the main thread; only params[0] is used.
		 */
		@Override
		protected Integer doInBackground(byte[]... params) {
				BlueToothService.sendSocketMsg(params[0]);
			return 1;
		}
	}

	/**
	 * 计算图片切割数量，用于分段发送数据
	 * @param data
	 * @return 第一段数据的长度
	 */
	private int calcSector(byte[] data) {
		// Examples: 5000 bytes give 1 slice and return 5000. 16000 bytes give 2 slices with
		// surplus 0 and return 8000. 20000 bytes give 2 full slices plus a partial one, so
		// sectorCount is 3, and return 8000.
		int length = 0;
		Log.i("FingerDraw", "Image data length: " + data.length);
		if (data.length <= DATA_MAX_LEN) {
			// 一次传送完毕
			sectorCount = 1;
			surplusLength = data.length % DATA_MAX_LEN;
		} else {
			// 计算是否整除
			sectorCount = data.length / DATA_MAX_LEN;
			surplusLength = data.length % DATA_MAX_LEN;
			// 不能整除则多切一段数据
			if (surplusLength > 0) {
				sectorCount++;
			}
		}
		// A single slice carries the whole image. Its surplus is 0 only for exactly 8000 bytes,
		// and then the full size is used.
		if (sectorCount == 1) {
			if (surplusLength != 0) {
				length = surplusLength;
			} else {
				length = DATA_MAX_LEN;
			}
		} else {
			length = DATA_MAX_LEN;
		}
		// 每次传送字节不超过 DATA_MAX_LEN
		return length;
	}

	/**
	 * @description	发送打印位图指令，指令数据，使用BMP数据格式
	 * @param length	每次分段发送的数据长度
	 */
	private byte[] getBmpData(int length) {
		// Layout is the 6 command bytes, then the one-based slice number and the slice count, then
		// length image bytes copied from curSector*8000. For example, the third of 3 slices copies
		// 4000 bytes starting at 16000 under the header bytes 3 and 3.
		byte[] buffer = new byte[length + 8];
		System.arraycopy(bmpCmd, 0, buffer, 0, bmpCmd.length);
		// extend two byte{curSector,sectorCount}
		buffer[6] = (byte) (curSector + 1);
		buffer[7] = (byte) sectorCount;
		// 拷贝当前段数据
		System.arraycopy(imageData, (curSector * DATA_MAX_LEN), buffer,
				8, length);
		return buffer;
	}

	/**
	 * @description 存储当前指定图片至指定路径
	 * 
	 * @param dirPath
	 *            指定路径
	 * @param fileName
	 *            文件名
	 * @param fileData
	 *            图片数据
	 */
	public void saveImage(String dirPath, String fileName, byte[] fileData)
			throws Exception {
		// Creates the folder if needed, then writes the whole array, replacing any earlier file of
		// the same name.
		File parent = new File(dirPath);
		if (!parent.exists()) {
			parent.mkdirs();
		}
		File file = new File(parent, fileName);
		FileOutputStream outStream = null;
		if (!file.exists()) {
			file.createNewFile();
		}
		outStream = new FileOutputStream(file);
		outStream.write(fileData);
		outStream.flush();
		outStream.close();
	}
	
}
