/*
 * Decodes the image named by the launching intent's URI on a background thread into a downsampled
 * ARGB_8888 bitmap and shows it in an ImageViewTouch, with rotate, delete, crop and save-as-JPEG
 * actions. onCreate reads the URI and shows a spinner. onResume calls seprateThreadImageLoading,
 * which runs loadImage off the UI thread and then posts mInitImageLoader back to dismiss the
 * spinner and display the result. Decoding opens a descriptor with getPFD, reads the bounds, picks
 * inSampleSize with computeSampleSize, then decodes. The bitmap field is shared by the loader
 * thread, rotation and save. The control layout rt is shown by clickUIChange and faded out by a
 * delayed handler message that cancelPost removes.
 */
package com.altarel.RealPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.altarel.reporting.ReportingManager;
import com.altarel.streaming.DMUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SingleImageViewer shows a single image with zoom, rotate, crop, save and delete actions.
 */
public class SingleImageViewer extends Activity implements View.OnClickListener {
	
	private static final String  TAG = "RP-SingleImageViewer";
	
    /**
     * Sentinel meaning "no limit" for both the target size and the pixel count;
     * computeInitialSampleSize compares against it.
     */
    static final int UNCONSTRAINED = -1;
    
    /** thumbnail dimensions */
    static final int THUMBNAIL_MAX_NUM_PIXELS = 512 * 384;
    static final int THUMBNAIL_TARGET_SIZE = 320;
    
    /** mini thumbnail dimensions */
    static final int MINI_THUMB_TARGET_SIZE = 96;
    static final int MINI_THUMB_MAX_NUM_PIXELS = 128 * 128;
    
    /**
     * Named arguments for fullSizeBitmap; loadImage's path passes ROTATE_AS_NEEDED and NO_NATIVE.
     */
    private final boolean ROTATE_AS_NEEDED = true;
    private final boolean NO_ROTATE = false;
    
    /**
     * USE_NATIVE makes makeBitmap take options from createNativeAllocOptions; NO_NATIVE passes
     * null so the inner makeBitmap builds default options.
     */
    private final boolean USE_NATIVE = true;
    private final boolean NO_NATIVE = false;
    
    /** Whether to attempt to use bounce animation when scrolling */
    private static final boolean sUseBounce = false;
    
    /**
     * Written by the loader thread in loadImage, replaced by each rotation, and read by
     * displayImage and the save button; null means no image was decoded.
     */
    protected Bitmap bitmap;
    protected ImageViewTouch mSwitcher;
    protected Button saveImageButton;
    protected Button cancelButton;
    /**
     * The on-screen control layout that clickUIChange shows and mDismissOnScreenControlsHandler
     * fades out.
     */
    protected RelativeLayout rt;
    private ImageView zoomOut;
    private ImageView zoomIn;
    /**
     * Created and shown in onCreate, and dismissed by mInitImageLoader once a load finishes.
     */
    private ProgressDialog progressDialog;
    
    private Bitmap.CompressFormat mSaveFormat = Bitmap.CompressFormat.JPEG;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        LogEngine.v(TAG,"onCreate()");
        Window window = getWindow(); 
        // Keeps the display awake while this activity's window is showing.
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        setContentView(R.layout.single_photo);
        
        Intent intent = getIntent();
        mImageUri = intent.getData();
        LogEngine.w(TAG, "onCreate:" + (mImageUri != null ? mImageUri.getPath() : null));
        
        // Without a URI there is nothing to load, so the activity closes before mSwitcher and rt
        // are looked up.
        if (mImageUri == null) {
            finish();
        } else {
            mSwitcher = (ImageViewTouch) findViewById(R.id.photo);
            mSwitcher.setOnClickListener(this);
            
            rt = (RelativeLayout)  findViewById(R.id.touchLayout);
            // The spinner stays up until the background load posts mInitImageLoader.
            loadProgressBar();
            ReportingManager.getReportingManager(
                    getApplicationContext()).trackPageView("/SingleImageViewer");
        }
    }
    
    /**
     * Opening the menu cancels any pending fade and shows the controls; returning true lets the
     * menu appear.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        cancelPost();
        clickUIChange();
        return true;
    }
    @Override
    public void onOptionsMenuClosed(Menu menu) {
        
    };
    
    @Override
    protected void onResume() {
        super.onResume();
        LogEngine.v(TAG,"onResume()");
        // Each resume reloads from the URI, because onPause clears the view that holds the bitmap.
        seprateThreadImageLoading();
    }
    
    @Override
    public void onPause(){
        // Drops a pending fade so the handler does not animate rt while the activity is paused.
        cancelPost();
        // clear the switcher to release the bitmap it holds
        if(mSwitcher != null)
        	mSwitcher.clear();
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // Rotations rebuild the bitmap and then restart the 3-second fade timer. Crop hands the same
      // URI to CropImage. Any other id returns false so the framework can handle it.
      switch (item.getItemId()) {
      case R.id.rotLeft:
           rotateLeft();
           dismissOnScreenControls();
           return true;
      case R.id.rotRight:
           rotateRight();
           dismissOnScreenControls();
           return true;
      case R.id.del:
           deletePhoto();
           return true;
      case R.id.cropMenu:
           Intent cropIntent = new Intent(this, CropImage.class);
           cropIntent.setData(mImageUri);
           startActivity(cropIntent);
           return true;
      default:
        return false;
      }
    }
    
    /**
     * URIs whose string form starts with "http" are skipped entirely. The
     * "pref_confirm_delete_key" preference defaults to true, so a yes/no dialog is shown unless
     * the user turned it off. Both branches delete the same way and then finish.
     */
    public void deletePhoto() {
		// remote images are not deleted
        if (!mImageUri.toString().startsWith("http")) {
	        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
			boolean showConfirmation = sharedpreferences.getBoolean("pref_confirm_delete_key", true);
			
			if(!showConfirmation){ // delete without asking
				// The DataStore row id is looked up from the URI's path, so only photos stored
				// under that path are matched.
				DataStore.getInstance(this).deletePhotoById(DataStore.getInstance(this).getPhotoIdByUri(mImageUri.getPath()));
				
				// flag the list for a refresh
				SharedPreferences sharedpreferences2= PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        		SharedPreferences.Editor editor = sharedpreferences2.edit();
        		editor.putBoolean("forceUpdateList",true);
        		// commit writes the flag synchronously, so it is stored before finish closes this
        		// screen.
        		editor.commit();
        		finish();
			}else {
			
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// setCancelable(false) means the back key cannot dismiss the prompt; only Yes or
				// No close it.
				builder.setMessage(R.string.delete_prompt_msg).setCancelable(false)
				                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								                        public void onClick(DialogInterface dialog, int id) {
								                         // User confirmed the delete
											                DataStore.getInstance(SingleImageViewer.this).deletePhotoById(DataStore.getInstance(SingleImageViewer.this).getPhotoIdByUri(mImageUri.getPath()));
											                // flag the list for a refresh
											                SharedPreferences sharedpreferences2= PreferenceManager.getDefaultSharedPreferences(SingleImageViewer.this.getBaseContext());
											                SharedPreferences.Editor editor = sharedpreferences2.edit();
											                editor.putBoolean("forceUpdateList",true);
											                editor.commit();
											                finish();
								                        }
									         }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
														                public void onClick(DialogInterface dialog, int id) {
														                     // User declined. Close this dialog
																						                dialog.cancel();
														                }
								                        }
							        );
					
					AlertDialog alert = builder.create();
					alert.show();
			}
        }
	}
    
	private void loadProgressBar() {
		progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.loading_pictures));
      	// Not cancelable, so the user cannot close the spinner before the loader posts its result.
      	progressDialog.setCancelable(false);
        //show the progressDialogBox
        progressDialog.show();
	}


	/**
	 * Created on the UI thread along with the activity, so Runnables posted to it from the loader
	 * thread run on the UI thread.
	 */
	private final Handler loadImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    
    private final Runnable mInitImageLoader = new Runnable() {
        public void run() {
        	// The spinner is dismissed before display, so a corrupt-image toast is not shown under
        	// it.
        	progressDialog.dismiss();
            displayImage();
            updateZoomButtonsEnabled();
        }
    };
    
    private void displayImage() {
        // A null bitmap means decoding failed: no descriptor, unreadable bounds, out of memory, or
        // an exception. The controls and a toast are shown instead.
        if (null != bitmap) {
          mSwitcher.setImageBitmap(bitmap, false);
          mSwitcher.invalidate();
          updateZoomButtonsEnabled();
        } else {
          cancelPost();
          clickUIChange();
          Toast.makeText(this, R.string.corruptImage, Toast.LENGTH_LONG).show();
        }
    }
    
    public void onClick(View v) {
    	// Every click first cancels a pending fade and shows the controls, so they stay up while
    	// the user acts.
    	cancelPost();
        clickUIChange();
        
        String mimetype = "";
        String imagetype = "";
        FileOutputStream fOut;
        String fileName = "";
        switch (v.getId()){
        case R.id.zoomOut:
            mSwitcher.zoomOut();
            updateZoomButtonsEnabled();
            break;
        case R.id.zoomIn:
            mSwitcher.zoomIn();
            updateZoomButtonsEnabled();
            break;
        case R.id.saveImageButton:
        	// getMimeType returns an empty string rather than null, so the extension is always
        	// jpg, matching the JPEG data that writeImageData produces.
        	mimetype = this.getMimeType();
        	imagetype = "";
        	if(mimetype != null)
        		imagetype = "jpg";
            // The file name is the current time in milliseconds plus the jpg extension of the saved data.
            fileName = System.currentTimeMillis() + "." + imagetype;
        	// With no decoded bitmap, no file is opened and nothing is written or registered.
        	fOut = (bitmap != null) ? createImageFile(DataStore.DOWNLOAD_STORAGE_DIR, fileName) : null;
        	if(fOut != null && writeImageData(fOut, bitmap)){
        		String fileFullPath = DataStore.DOWNLOAD_STORAGE_DIR+"/"+fileName;
        		LogEngine.v(TAG, "Path of new file ::" + fileFullPath);
        		// On a successful write, the new file is added to RealMediaStore, inserted into
        		// DataStore, and passed to the media scanner as image/jpeg.
        		RealMediaStore.MediaFile mfile = RealMediaStore.getMediaStore().addMediaByPath(fileFullPath);
        		//add the downloaded file to media engine
        		RealMediaStore.getMediaStore().addPhoto(mfile);
        		//Add the downloaded pic to mediadb
        		DataStore.getInstance(this).insertPhoto(mfile);
        		//added the downloaded bitmap to mediaScannerAPI
				DMUtils.scanDownloadedFile(this,fileFullPath,"image/jpeg");
        	}
        	// The activity closes whether or not the save succeeded.
        	finish();
            break;
        case R.id.cancelButton:
        	finish();
            break;
        }
    }
    
    /**
     * Returns null when the file cannot be opened, for example when the directory does not exist;
     * onClick treats that as nothing to save. An existing file of the same name is truncated.
     */
    public FileOutputStream createImageFile(String dir, String fileName){
    	File imageFile = null;
    	FileOutputStream fOut = null;
    	try {
			imageFile = new File(dir,fileName);
			fOut = new FileOutputStream(imageFile);
		} catch (Exception e) {
			LogEngine.v(TAG, "File could not be created " + e.getMessage());
		}
		return fOut;
    } 
    
    /**
     * Compresses at JPEG quality 75 and returns compress's result, so a false from the encoder
     * counts as failure. The finally block closes the stream again in every case, and any
     * exception there, including on a null stream, is ignored.
     */
    public boolean writeImageData(FileOutputStream fOut, Bitmap bitmap){
      boolean isSuccess = false;
		try {
			if (fOut != null) {
				isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
				fOut.flush();
				fOut.close();
			} else {
				LogEngine.v(TAG, "FileOutputStream is close or null");
				isSuccess = false;
			}
		} catch (Exception e) {
			LogEngine.v(TAG, "Image data could not be written " + e.getMessage());
			isSuccess = false;
		} finally {
			try {
				fOut.close();
			} catch (Exception ef) {
			}
		}
		return isSuccess;
    }
    
    private void updateZoomButtonsEnabled() {
        float scale = mSwitcher.getScale();
    }
    
    protected void clickUIChange(){
        // If a fade is in flight or the controls are showing, the animation is cleared so it
        // cannot keep fading rt after it is made visible again.
        if((rt.getAnimation() != null && false == rt.getAnimation().hasEnded()) 
                                 || rt.isShown()) {
                 rt.setAnimation(null);
              }
          rt.setVisibility(View.VISIBLE);
    }
    
    protected void dismissOnScreenControls()
    {
        // Removing the earlier message first keeps at most one fade pending, so each call restarts
        // the 3000 ms timer.
        mDismissOnScreenControlsHandler.removeMessages(0);
        mDismissOnScreenControlsHandler.sendEmptyMessageDelayed(0, 3000);
    }
    
    /**
     * Requires a decoded bitmap. postRotate(90) turns the image clockwise, and createBitmap with
     * filtering returns a new bitmap with width and height swapped, for example 400x256 becoming
     * 256x400.
     */
    private void rotateRight() {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), 
                        bitmap.getHeight(), matrix, true);
        displayImage();
    }
    
    private void rotateLeft() {
        Matrix matrix = new Matrix();
        // 270 degrees clockwise is the same as 90 degrees counter-clockwise.
        matrix.postRotate(270);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), 
                        bitmap.getHeight(), matrix, true);
        displayImage();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Normal dispatch runs first, then the event also goes to mSwitcher; returning true
        // reports every event as consumed.
        super.dispatchTouchEvent(event);
        mSwitcher.handleTouchEvent(event);
        return true;
    }
    
    /**
     * The View which displays the scaleable image.
     */
    public static class ImageViewTouch extends ImageViewTouchBase {

        /**
         * The hosting activity, taken by casting the construction context, so this view only works
         * inside a SingleImageViewer; any other context throws ClassCastException.
         */
        SingleImageViewer phtView;

        /**
         * Holds one paint, which setupPaint fills.
         */
        Paint[] mPaints = new Paint[1];
        boolean mDown;
        
        public ImageViewTouch(Context context) {
            super(context);
            phtView = (SingleImageViewer) context;
            // Only a view built in code gets CENTER scaling; the XML constructor keeps the scale
            // type from the layout.
            setScaleType(ImageView.ScaleType.CENTER);
            
            setupPaint();
        }

        public ImageViewTouch(Context context, AttributeSet attrSet) {
            super(context, attrSet);
            phtView = (SingleImageViewer) context;
            
            setupPaint();
        }

        protected void postTranslate(float deltaX, float deltaY, boolean bounceOK) {
            super.postTranslate(deltaX, deltaY);
            center(true, false, sUseBounce);
        }
        
        public boolean handleTouchEvent(MotionEvent event) {
        	return false;
        }

        private void setupPaint() {
            for (int i = 0; i < mPaints.length; i++) {
                Paint p = new Paint();
                // Opaque yellow, anti-aliased fill with a 3-pixel stroke width.
                p.setARGB(255, 255, 255, 0);
                p.setAntiAlias(true);
                p.setStyle(Paint.Style.FILL);
                p.setStrokeWidth(3);
                mPaints[i] = p;
            }
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
        	// Any touch on the image cancels the pending fade and shows the controls; returning
        	// true consumes the whole gesture.
        	phtView.cancelPost();
        	phtView.clickUIChange();
            return true;
        }
    }
    
    //scrolling actions
    private final float gScrollScale = 20;
    
    private GestureDetector mGestureDetector;

    /**
     * Pans only when zoomed in beyond scale 1.0. GestureDetector reports distance as the previous
     * position minus the current one, so the values are negated to move the image with the finger.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            long curTime = System.currentTimeMillis();

            ImageViewTouch view = mSwitcher;
            
            if (view.getScale() > 1.0f) {
                // Pan the image
                view.postTranslate(-distanceX, -distanceY, sUseBounce);
                view.center(true, true, sUseBounce);
                
            }

            return true;
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	super.onSingleTapConfirmed(e);
             return true;
        }
    }
    
    

    private void setupGestureDetector() {
        mGestureDetector = new GestureDetector(this, new MyGestureListener());

    }

    /**
     * Clears the view first, then decodes on a new thread so the UI stays responsive. The result
     * reaches the view through loadImageHandler.post, so the bitmap set on the worker is read on
     * the UI thread.
     */
    public void seprateThreadImageLoading(){
        mSwitcher.clear();
        Thread thread= new Thread(){
            public void run(){
                loadImage();
                loadImageHandler.post(mInitImageLoader);
            }
        };
        thread.start();
    }
    
    protected void loadImage() {
    	LogEngine.v(TAG,"loadImage");
    	// The old reference is dropped and a collection requested so its memory can be reclaimed
    	// before the next large allocation.
    	bitmap = null;
    	System.gc();
    	// A local cap of 400 * 256 = 102,400 pixels, below THUMBNAIL_MAX_NUM_PIXELS.
    	// At 4 bytes per pixel the decoded bitmap stays near 400 KB.
    	int maxNumPixels = 400 *256;
    	// The target size is unconstrained, so only the pixel cap decides the sample size.
    	bitmap = fullSizeBitmap(UNCONSTRAINED, maxNumPixels);
        return;
    }
    
    private Bitmap fullSizeBitmap(int targetWidthHeight, int maxNumOfPixels) {
        return fullSizeBitmap(targetWidthHeight, maxNumOfPixels, ROTATE_AS_NEEDED, NO_NATIVE);
    }
    
    /**
     * Any exception while opening or decoding yields null, which displayImage reports as a corrupt
     * image.
     */
    private Bitmap fullSizeBitmap(int targetWidthHeight, int maxNumOfPixels, boolean rotateAsNeeded, boolean useNative) {
        try {
            ParcelFileDescriptor pfdInput = getPFD();
            return makeBitmap(targetWidthHeight, maxNumOfPixels, pfdInput, useNative);
        } catch (Exception ex) {
        	LogEngine.e(TAG, "got exception decoding bitmap ", ex);
            return null;
        }
    }
    
    private Uri mImageUri;
    
    private Bitmap makeBitmap(int targetWidthHeight, int maxNumOfPixels, ParcelFileDescriptor pfd, boolean useNative) {
        BitmapFactory.Options options = null;
        if (useNative) {
            options = createNativeAllocOptions();
        }
        // No uri or resolver is passed because the descriptor from getPFD is used directly.
        return makeBitmap(targetWidthHeight, maxNumOfPixels, null, null, pfd, options);
    }
    
    
    /**
     * The "file" scheme opens the path directly, read-only; other schemes go through the
     * ContentResolver in "r" mode. A missing file gives null. The caller owns the returned
     * descriptor and must close it.
     */
    private ParcelFileDescriptor getPFD() {
        ParcelFileDescriptor pfdInput = null;
        try {
        	//if the resource is from a file
            if (mImageUri.getScheme().equals("file")) {
                String path = mImageUri.getPath();
                File file = new File(path);
                pfdInput = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                pfdInput = getContentResolver().openFileDescriptor(mImageUri, "r");
            }
        } catch (FileNotFoundException ex) {
            return null;
        }

        return pfdInput;
    }
    
    /**
     * Returns a new default Options on each call, since each decode mutates the instance it is
     * given.
     */
    public static BitmapFactory.Options createNativeAllocOptions() {
        return new BitmapFactory.Options();
    }
    
    
    /**
     * Two passes: first only the bounds are read, and outWidth or outHeight of -1 (an unreadable
     * image) or a cancel returns null. Then the image is decoded at the computed sample size as
     * ARGB_8888 without dithering. Out of memory gives null, and the finally block always closes
     * pfd, so callers hand over ownership of it.
     */
    public Bitmap makeBitmap(int targetWidthHeight, int maxNumOfPixels,
                Uri uri, ContentResolver cr, ParcelFileDescriptor pfd,
                BitmapFactory.Options options) {
            Bitmap b = null;
            try {
                if (pfd == null) pfd = makeInputStream(uri, cr);
                if (pfd == null) return null;
                if (options == null) options = new BitmapFactory.Options();

                FileDescriptor fd = pfd.getFileDescriptor();
                options.inSampleSize = 1;
                options.inJustDecodeBounds = true;
                decodeFileDescriptor(fd, options);
                if (options.mCancel || options.outWidth == -1
                        || options.outHeight == -1) {
                    return null;
                }
                options.inSampleSize = computeSampleSize(
                        options, targetWidthHeight, maxNumOfPixels);
                options.inJustDecodeBounds = false;

                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                b = decodeFileDescriptor(fd, options);
            } catch (OutOfMemoryError ex) {
            	LogEngine.e(TAG, "Got oom exception ", ex);
                return null;
            } finally {
                closeSilently(pfd);
            }
            return b;
        }
    
    private ParcelFileDescriptor makeInputStream(Uri uri, ContentResolver cr) {
        try {
            return cr.openFileDescriptor(uri, "r");
        } catch (IOException ex) {
            return null;
        }
    }
    
    public Bitmap decodeFileDescriptor(FileDescriptor fd, BitmapFactory.Options options) {
        if (options.mCancel) return null;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }
    
    /**
     * Rounds the initial factor up to a power of two when it is 8 or less, and otherwise up to a
     * multiple of 8, for example 11 becoming 16. Worked case: a 2048x1536 image with a
     * 102,400-pixel cap gives an initial 6, rounded to 8, which decodes as 256x192 (49,152
     * pixels).
     */
    public static int computeSampleSize(BitmapFactory.Options options,
            int targetSize, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(
                options, targetSize, maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }
    
    /**
     * lowerBound is the smallest factor s with (w/s)(h/s) at most the cap. For 2048x1536 and
     * 102,400, sqrt(30.72) is 5.54, so 6. upperBound is the largest factor that keeps both sides
     * at least targetSize, or 128 when unconstrained.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options,
            int targetSize, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        int lowerBound = (maxNumOfPixels == UNCONSTRAINED) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));

        // Use targetSize Boundary
        int upperBound = (targetSize == UNCONSTRAINED) ? 128 :
        (int) Math.min(Math.floor(w / targetSize),
                       Math.floor(h / targetSize));

        // If no factor meets both limits, the pixel cap wins.
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        // With a target size given, upperBound is returned even when a pixel cap is also set.
        if ((maxNumOfPixels == UNCONSTRAINED) && (targetSize == UNCONSTRAINED)) {
            return 1;
        } else if (targetSize == UNCONSTRAINED) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
    
    /**
     * A null descriptor is allowed and every Throwable is swallowed, so cleanup in a finally block
     * cannot replace the method's result.
     */
    public static void closeSilently(ParcelFileDescriptor c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable t) {
            // do nothing
        }
    }
    
    
    /**
     * Opens a fresh descriptor and reads only the header (bounds and MIME type), then closes it;
     * returns null if the URI cannot be opened.
     */
    private BitmapFactory.Options snifBitmapOptions() {
        ParcelFileDescriptor input = getPFD();
        if (input == null) return null;
        try {
            BitmapFactory.Options options =  new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decodeFileDescriptor(input.getFileDescriptor(), options);
            return options;
        } finally {
            closeSilently(input);
        }
    }
    
    /**
     * Returns the decoder's MIME type, such as "image/jpeg", or an empty string when it is
     * unknown, never null.
     */
    public String getMimeType() {
        BitmapFactory.Options options = snifBitmapOptions();
        if (options != null && (options.outMimeType != null)) {
            return options.outMimeType;
        }
        return "";
    }
    
    /**
     * Message 0 fades rt out over 3000 ms; if the controls are already hidden it does nothing.
     * dismissOnScreenControls posts the message and cancelPost removes it.
     */
    private Handler mDismissOnScreenControlsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (rt.getVisibility() != View.VISIBLE) {
                return;
            }
             
            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(3000);
            fadeOut.startNow();
            rt.setAnimation(fadeOut);
            // The fade plays while the view is already marked INVISIBLE, so it stays hidden when
            // the animation ends.
            rt.setVisibility(View.INVISIBLE);
          
        }
    };
    
    private void cancelPost()
    {
        // Removes only pending fade messages (what == 0); a fade already running is not stopped.
        mDismissOnScreenControlsHandler.removeMessages(0); 
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);   
        LogEngine.d(TAG, "onConfigurationChanged");
    }
}
