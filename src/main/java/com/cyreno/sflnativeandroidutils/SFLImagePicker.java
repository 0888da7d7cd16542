/*
 * Lets Unity pick an image from the device gallery and get back a size-limited PNG copy stored in
 * the app's private files. Show attaches a headless fragment to the current activity, and its
 * onCreate launches the chooser. onActivityResult decodes the chosen image on a background thread,
 * downscales it when either side exceeds maxSize, writes it under outputFileName and reports the
 * outcome to the GameManager object. The fragment removes itself as soon as a result arrives,
 * while the decode carries on without it.
 */
package com.cyreno.sflnativeandroidutils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SFLImagePicker extends Fragment {

	// Constants
	private static final int REQUEST_CODE = 1;
	private static final String TAG = "customimagepicker";

	// Instance info
	private String title;
	private int maxSize;
	private String outputFileName;
	
	// Methods: Show
	public static void Show(String title, int maxSize, String outputFileName)
	{
		// With no current activity there is nothing to host the fragment, so Unity gets the
		// failure callback straight away.
		if (SFLUtils.GetCurrActivity() == null)
		{
			SendImagePickedFailedMessage("Failed to open the picker");
			return;
		}

		SFLImagePicker result = new SFLImagePicker();
		result.title = title;
		result.maxSize = maxSize;
		result.outputFileName = outputFileName;

		Bundle args = new Bundle();
		args.putInt("maxSize", result.maxSize);
		args.putString("outputFileName", result.outputFileName);
		result.setArguments(args);

		FragmentTransaction tran = SFLUtils.GetCurrActivity().getFragmentManager().beginTransaction();
		tran.add(result, TAG);
		tran.commit();
	}

	// Callbacks
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			// Restores the size limit and file name after the fragment is recreated, keeping the
			// current values when a key is absent.
			this.maxSize = savedInstanceState.getInt("maxSize", this.maxSize);
			this.outputFileName = savedInstanceState.getString("outputFileName", this.outputFileName);
		}
		DoShowImagePicker();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		outState.putInt("maxSize", this.maxSize);
		outState.putString("outputFileName", this.outputFileName);
		super.onSaveInstanceState(outState);
	}

	// Internal Methods
	private void DoShowImagePicker()
	{
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, title), REQUEST_CODE);
	}

	/**
	 * Sends both paths in one string, the picked URI path first and then the local copy path,
	 * separated by ",-,".
	 */
	private void SendImagePickedSuccessMessage(String path, String cachePath)
	{
		// Notify Unity
		UnityPlayer.UnitySendMessage("GameManager", "OnImagePickerSucceeded", path + ",-," + cachePath);
	}

	private static void SendImagePickedFailedMessage(String error)
	{
		// Notify Unity
		UnityPlayer.UnitySendMessage("GameManager", "OnImagePickerFailed", error);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode != REQUEST_CODE)
		{
			DismissImagePicker();
			return;
		}

		// Only handle a successful pick
		if (resultCode == Activity.RESULT_OK && data != null)
		{
			final Uri uri = data.getData();
			// The application context is captured here because the fragment is removed right after
			// the task is queued, and after that getActivity() may no longer return its host.
			final Context context = getActivity().getApplicationContext();
			AsyncTask.execute(new Runnable() {

				@Override
				public void run() 
				{
					try 
					{
						// Get the size
						InputStream is = context.getContentResolver().openInputStream(uri);
						BitmapFactory.Options options = new BitmapFactory.Options();
						// A bounds-only decode fills outWidth and outHeight without allocating
						// pixels, so the size check costs no bitmap memory; the stream is then
						// reopened because this pass has consumed it.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(is, null, options);
						is.close();

						// Scale the input stream if necessary
						is = context.getContentResolver().openInputStream(uri);
						Bitmap scaledBitmap = null;
						// For example, with maxSize 1024 an 800x600 image is decoded at full size,
						// while a 4000x3000 image gets a sample size computed from its longer
						// side, 4000.
						if (options.outWidth <= maxSize && options.outHeight <= maxSize)
						{
							scaledBitmap = BitmapFactory.decodeStream(is);
						}
						else
						{
							options.inSampleSize = SFLUtils.GetResampleFactor(Math.max(options.outWidth, options.outHeight), maxSize);
							options.inJustDecodeBounds = false;
							scaledBitmap = BitmapFactory.decodeStream(is, null, options);
						}
						is.close();

						if (scaledBitmap == null)
						{
							SendImagePickedFailedMessage("Failed to find the image");
							return;
						}

						// Write the scaled bitmap to the output file
						FileOutputStream stream = context.openFileOutput(outputFileName, Context.MODE_PRIVATE);
						// PNG is lossless, so the quality argument of 100 has no effect on the
						// output.
						scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						stream.close();

						// Get the output file path
						File cacheFile = context.getFileStreamPath(outputFileName);
						SendImagePickedSuccessMessage(uri.getPath(), cacheFile.getPath());
					} 
					catch (FileNotFoundException e) 
					{
						Log.e("SFLImagePicker", "FileNotFoundException: ", e);
						SendImagePickedFailedMessage("Failed to find the image");
					} 
					catch (IOException e) 
					{
						Log.e("SFLImagePicker", "IOException: ", e);
						SendImagePickedFailedMessage("Failed to copy the image");
					} 
					catch (OutOfMemoryError error) 
					{
						Log.e("SFLImagePicker", "OutOfMemoryError: ", error);
						SendImagePickedFailedMessage("Image was too large!");
					}
				}
			});

			// Dismiss the picker fragment while the image is processed in the background
			DismissImagePicker();
		}
		else
		{
			SendImagePickedFailedMessage("Failed to pick the image");
			DismissImagePicker();
		}
	}

	private void DismissImagePicker()
	{
		FragmentTransaction tran = getActivity().getFragmentManager().beginTransaction();
		tran.remove(this);
		tran.commit();
	}
}
