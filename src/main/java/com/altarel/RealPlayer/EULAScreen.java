/*
 * Shows a license agreement dialog over a splash layout when the activity is created. It stores
 * the user's choice as a boolean in the default shared preferences and reports it to the caller
 * through the activity result. Accepting starts the settings activity for a result, and when that
 * returns a welcome dialog about the first scan appears. Its OK button sends a broadcast unless
 * the "scanner-registered" preference is already true, and then finishes. Rejecting, by the button
 * or the back key, stores false and finishes at once, and other code can read the stored choice
 * through the static check without starting this activity.
 */
package com.altarel.RealPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/*
 * EULA Screen Presents the End User License Agreement Dialog, and moves on if
 * the user accepts it.
 * 
 */
public class EULAScreen extends Activity
{
   private final String TAG = "RP-" + "EULAScreen";

   /**
    * Request codes for starting activities for a result; of these, onActivityResult below only
    * checks REQUEST_RPSETTINGS.
    */
   public final static int REQUEST_EULA = 11;
   public final static int REQUEST_RPSETTINGS = 12;

   /**
    * Dialog ids passed to showDialog and matched in onCreateDialog; the two ids must differ, here
    * 1 and 2.
    */
   final int EULA_DIALOG = 1; // code for showing user agreement
   /**
    * Result codes handed to setResult; neither equals RESULT_OK (-1), so callers must compare
    * against these constants.
    */
   public final static int EULA_TERMS_ACCEPT = 1;
   public final static int EULA_TERMS_REJECT = 2;
   /**
    * References kept so the key and button listeners and onDestroy can reach the dialogs built in
    * onCreateDialog.
    */
   private Dialog mEulaDialog;
   private Dialog mFirstScanDialog;
   private final int FIRST_SCAN_DIALOG = 2; // code for showing the first scan dialog
   /**
    * Key shared by every writer in the dialog listeners and by the static check, so all of them
    * must use the same string.
    */
   private static final String PREF_EULA_TERMS = "pref_eula_terms";
   private final String ASSET_EULA = "rp_eula.txt";

   /*
    * onCreate definition
    */
   @Override
      public void onCreate(final Bundle savedInstanceState)
   {
      LogEngine.d(TAG, "onCreate");
      super.onCreate(savedInstanceState);
      setContentView(R.layout.splashscreen);

      // ask for EULA terms acceptance
      showDialog(EULA_DIALOG);

   }// end of onCreate definition

   @Override
      public void onDestroy() 
   {
      LogEngine.d(TAG, "onDestroy");
      super.onDestroy();

      //check if one of the dialog is being shown
      if(mEulaDialog != null && mEulaDialog.isShowing())
      {
         // Only logs; neither branch dismisses a dialog.
         LogEngine.d(TAG, "onDestroy:eula dialog showing, pending dismissing it");
      }
      else if(mFirstScanDialog != null && mFirstScanDialog.isShowing() )
      {
         LogEngine.d(TAG, "onDestroy:first scan dialog showing, pending dismissing it");
      }
   }// end of onDestroy() definition

   /*
    * onCreateDialog Dialog to present EULA.
    */
   @Override
      public Dialog onCreateDialog(final int dialogID)
   {
      switch (dialogID)
      {
         case EULA_DIALOG:// if dialog to show eula is requested

            final View eulaDialog = LayoutInflater.from(this).inflate(R.layout.eula_dialog, null);
            final TextView eulaText = (TextView) eulaDialog.findViewById(R.id.eulaText);
            // readEula yields empty text when the asset can't be read, so the dialog still
            // appears, just without its body.
            eulaText.setText(readEula(this));

            //get shared preferences to store EULA acceptance
            final SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(this);
            // One editor is captured by all three listeners; commit writes the value synchronously
            // before the activity finishes.
            final SharedPreferences.Editor ed = sh.edit();

            // Not cancelable, so back can't silently close it; back is handled explicitly in the
            // key listener below.
            mEulaDialog = new AlertDialog.Builder(this).setTitle(
                  getResources()
                  .getString(R.string.realPlayerEulaLicense))
               .setView(eulaDialog)
               .setCancelable(false)
               .setOnKeyListener(new DialogInterface.OnKeyListener()
                     {
                        @Override
                           public boolean onKey(
                                 DialogInterface dialog,
                                 int keyCode,
                                 KeyEvent keyEvent)
                     {
                        boolean processed = false;
                        // Only the key code is tested, not the action, so both the down and up
                        // events of a back press match here.
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK)
                        {
                           ed.putBoolean(PREF_EULA_TERMS, false);
                           ed.commit();
                           setResult(EULA_TERMS_REJECT);
                           mEulaDialog.dismiss();
                           finish();
                           processed = true;
                        }
                        // Returning false for other keys leaves them to the dialog's default
                        // handling.
                        return processed;
                     }
                     }).setPositiveButton("Accept",
                           new DialogInterface.OnClickListener() {
                           @Override
                              public void onClick(final DialogInterface dialog,
                                    final int which) { 
                                 // The activity doesn't finish on accept; it stays below the
                                 // settings screen so onActivityResult can show the next dialog,
                                 // and AlertDialog dismisses itself after a button click.
                                 ed.putBoolean(PREF_EULA_TERMS, true);
                                 ed.commit();
                                 setResult(EULA_TERMS_ACCEPT);
                                 final Intent intent = new Intent(EULAScreen.this, RPSettings.class);
                                 startActivityForResult(intent, REQUEST_RPSETTINGS);

                              }
                           }).setNegativeButton("Reject",
                              new DialogInterface.OnClickListener() {
                              @Override
                                 public void onClick(final DialogInterface dialog,
                                       final int which) {
                                 ed.putBoolean(PREF_EULA_TERMS, false);
                                 ed.commit();
                                 setResult(EULA_TERMS_REJECT);
                                 mEulaDialog.dismiss();
                                 finish();
                              }
                           }).create();

            return mEulaDialog;

         case FIRST_SCAN_DIALOG:// if dialog announcing the first scan is requested

            mFirstScanDialog = new AlertDialog.Builder(this).setTitle(
                  getResources()
                  .getString(R.string.welcomeToRealPlayer))
               .setMessage(getResources().getString(R.string.firstScanMessage))
               .setCancelable(false)
               .setPositiveButton("OK",
                     new DialogInterface.OnClickListener() {
                        @Override
                           public void onClick(final DialogInterface dialog,
                                 final int which) {
                              doFirstLaunchStuff();
                              // The result set on accept, EULA_TERMS_ACCEPT, is still the one
                              // returned when the activity finishes here.
                              finish();
                        }
                     }).create();

            return mFirstScanDialog;
      }
      // Any other id gets no dialog.
      return null;

   }// end of onCreateDialog() definition

   /*
    * Static method to check if the user has already accepted EULA terms
    */
   public static boolean checkForEULATermsAccepted(final Context context)
   {
      final SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
      // Defaults to false, so a fresh install with no stored key counts as not accepted.
      return sh.getBoolean(PREF_EULA_TERMS, false/* default */);
   }

   /*
    * Read the EULA from asset file
    */
   private CharSequence readEula(final Activity activity)
   {
      BufferedReader in = null;
      try
      {
         in = new BufferedReader(new InputStreamReader(activity.getAssets()
                  .open(ASSET_EULA)));
         String line;
         final StringBuilder buffer = new StringBuilder();

         while ((line = in.readLine()) != null)
         {
            // readLine strips line terminators and a newline is appended after each line, so a
            // file holding "a\r\nb" becomes "a\nb\n".
            buffer.append(line).append('\n');
         }
         // The builder is returned as-is, since StringBuilder is a CharSequence and setText
         // accepts it.
         return buffer;
      }
      catch (IOException e)
      {
         return "";
      }
      finally
      {
         // Runs on return and on failure alike; in is still null if opening the asset threw, and
         // closeStream skips null.
         closeStream(in);
      }
   }

   /*
    * Close a closeable resource, without throwing any exception.
    */
   private static void closeStream(final Closeable stream)
   {
      try
      {
         if (stream != null)
         {
            stream.close();
         }
      }
      catch (IOException e)
      {
         // Ignore
      }
   }

   @Override
      protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
   {
      // The result code and data are ignored, so leaving settings by any means, including back,
      // shows the first scan dialog.
      if (requestCode == REQUEST_RPSETTINGS)
      {
         showDialog(FIRST_SCAN_DIALOG);
      }
   }

   private void doFirstLaunchStuff()
   {
      //check if scanner has been registered
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
      // This class only reads the flag and never writes it.
      final boolean bScannerSetupDone = prefs.getBoolean(
            "scanner-registered", false);

      //if not, register it
      if (!bScannerSetupDone) {
         // A broadcast with this custom action goes out only while the flag is false or missing.
         sendBroadcast(new Intent("com.altarel.RealPlayer.appfirstlaunch"));
         LogEngine.v(TAG, "doFirstLaunchStuff: sending broadcast to register the scanner");
      }
      else
      {
         LogEngine.v(TAG, "doFirstLaunchStuff: scanner already registered, no need to send the broadcast");
      }
   }

   @Override
      public void onConfigurationChanged(final Configuration newConfig)
   {
      // Runs only for configuration changes the manifest declares as handled by the activity; for
      // other changes the activity is recreated.
      super.onConfigurationChanged(newConfig);
      LogEngine.d(TAG, "onConfigurationChanged");
   }

} // end of class EULAScreen
