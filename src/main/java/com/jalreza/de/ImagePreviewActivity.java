/*
 * Stamps a photo at a given path with a caption and a logo, shows it, overwrites the file with the
 * result and lets the user share or discard it. onCreate reads the path and a selfie type that
 * must be theory or practice. It then corrects EXIF orientation via applyExifRotation, sizes the
 * caption with fitTextToWidth, draws the logo, a shaded band and the text, and writes the file
 * back as JPEG. Sharing hands the file out through a FileProvider URI, and both cancel and back
 * delete the file through onBackPressed.
 */
package com.jalreza.de;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.jalreza.de.full.BuildConfig;
import com.jalreza.de.full.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ImagePreviewActivity extends Activity{
	
	/**
	 * Path from the ImagePreviewPath extra. The same file is overwritten with the stamped image
	 * and later deleted by onBackPressed.
	 */
	private String imagePath;
	private String selfieType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_preview);

		Button shareButton = (Button) findViewById(R.id.imagePreviewButtonShare);
		Button cancelButton = (Button) findViewById(R.id.imagePreviewButtonCancel);
		ImageView preview = (ImageView) findViewById(R.id.imagePreviewImage);
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			imagePath = extras.getString("ImagePreviewPath");
			selfieType = extras.getString("SelfieTypeKey");
			// Any type other than theory or practice aborts, and onBackPressed deletes the file at
			// imagePath on the way out.
			if(selfieType == null || (!"theory".equals(selfieType) && !"practice".equals(selfieType))){
				Log.e("ImagePreviewActivity", "selfie type key not valid: "+selfieType);
				onBackPressed();
				return;
			}
			int keyResource = "theory".equals(selfieType) ? R.string.cSETTINGS_SELFIE_THEORY : R.string.cSETTINGS_SELFIE_PRACTICE;
			String overlayText = getString(keyResource);

			Bitmap result = BitmapFactory.decodeFile(imagePath);
			// rotate image (if necessary)
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(imagePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(exif!=null){
				// UNDEFINED as the default falls into applyExifRotation's default branch, which
				// leaves the bitmap unchanged.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				result = applyExifRotation(result, orientation);
			}

			// Canvas can only draw into a mutable bitmap, so the decoded image is copied into a
			// mutable ARGB_8888 one first.
			Bitmap dest = result.copy(Bitmap.Config.ARGB_8888, true);

			Canvas c = new Canvas(dest);
			int width = dest.getWidth();
			int height = dest.getHeight();

			int x;
			int y;
			// Text starts a sixteenth of the width in, with its baseline at four fifths of the
			// height. For 1000x1500 that gives x=62 and y=1500/5*4=1200, using integer division.
			if(width<height){ //portrait format
				x = width/16;
				y = height/5*4;
			} else{
				x = width/16;
				y = height/5*4;
			}

			Paint p = new Paint();
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/kalamregular.ttf");
			
			p.setTypeface(tf);
			p.setColor(Color.WHITE);
			// Scales the caption to seven eighths of the width, for example 1000/8*7 = 875 pixels.
			fitTextToWidth(p, width/8*7, overlayText);
			p.setAntiAlias(true);
			
			Paint bandPaint = new Paint();
			// Black at alpha 128, so the band darkens the photo behind the caption at about half
			// strength.
			bandPaint.setColor(Color.argb(128, 0, 0, 0));

			if(selfieType.equals("theory")){
				Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.launcher_icon_selfie);

				int logoSize;
				if(c.getWidth()>c.getHeight()){ //landscape format
					// The square icon is sized from the shorter side. A 1500x1000 landscape gives
					// 1000/5-20 = 180 pixels, drawn 35 pixels from the top and right edges.
					logoSize = c.getHeight()/5-20;
				}else{ //portrait format
					logoSize = c.getWidth()/5-20;
				}

				int logoX = c.getWidth() - logoSize - 35;

				logo = Bitmap.createScaledBitmap(logo, logoSize, logoSize, false);

				c.drawBitmap(logo, logoX, 35, new Paint());	
			}
			else{ //practice selfie
				Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
				
				int logoWidth;
				int logoHeight;
				int logoX;
				// The logo's aspect ratio is kept, so only the target width is chosen and the
				// height follows from it.
				double ratio = (double) logo.getWidth()/logo.getHeight();
				if(c.getWidth()>c.getHeight()){ //landscape format
					logoWidth = c.getWidth()/3-20;
					logoHeight = (int)(logoWidth/ratio);
					// For a landscape width of 1500, the logo is 1500/3-20 = 480 wide at x=980 and
					// ends 40 pixels short of the right edge.
					logoX = (int)((double) c.getWidth()*2/3)-20;
				}else{ //portrait format
					logoWidth = c.getWidth()/2-20;
					logoHeight = (int)(logoWidth/ratio);
					// For a portrait width of 1000, the logo is 1000/2-20 = 480 wide at x=480 and
					// also ends 40 pixels short of the right edge.
					logoX = (int)((double) c.getWidth()*1/2)-20;
				}
				
				logo = Bitmap.createScaledBitmap(logo, logoWidth, logoHeight, false);
				
				c.drawBitmap(logo, logoX, 35, new Paint());	
				
			}
			
			// The band spans the full width, from 1.5 text sizes above the baseline to one text
			// size below it. It is drawn before the text so the caption sits on top.
			c.drawRect(0, y-1.5F*p.getTextSize(), width, y+p.getTextSize(), bandPaint);
			
			c.drawText(overlayText, x, y,p);
			
			preview.setImageBitmap(dest);
						
			// The stamped bitmap replaces the original on disk, so the file that gets shared
			// matches the preview.
			File imageFile = new File(imagePath);
			//create production picture
			if(imageFile.exists()){
				imageFile.delete();
			}
			FileOutputStream out;
			try{
				out = new FileOutputStream(imageFile);
				// Written as JPEG at quality 90. A write exception is only printed, and the
				// activity stays open either way.
				dest.compress(Bitmap.CompressFormat.JPEG, 90, out);	
				out.flush();
				out.close();
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}else{
			// Without extras nothing is drawn, and the caller receives RESULT_CANCELED.
			setResult(RESULT_CANCELED);
			finish();
		}

		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String authority;
				// The authority depends on the build flavor and has to match the FileProvider
				// declared for that flavor.
				if("lite".equals(BuildConfig.FLAVOR)){
					authority = "de.jalreza.lite.fileprovider";
				}
				else{
					authority = "de.jalreza.full.fileprovider";
				}
				File imageFile = new File(imagePath);
				Uri imageUri = FileProvider.getUriForFile(ImagePreviewActivity.this, authority, imageFile);
				//gift URIs to all services
				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				// Grants read access to every package with an activity that answers a bare
				// ACTION_SEND, since the chooser target is not known in advance.
				List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
		        for (ResolveInfo resolveInfo : resInfoList) {
		            String packageName = resolveInfo.activityInfo.packageName;
		            grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        }
				share.putExtra(Intent.EXTRA_STREAM, imageUri);
				share.setType("image/jpeg");
				startActivity(Intent.createChooser(share, getResources().getString(R.string.cSHARE_YOUR_PICTURE)));
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}
	
	/**
	 * Measures the string at size 100 and scales linearly. For example, text 1250 pixels wide at
	 * size 100 fitted to 875 pixels gives size 70.
	 */
	private static void fitTextToWidth(Paint paint, float width, String string) {
	    paint.setTextSize(100);
	    Rect r = new Rect();
	    paint.getTextBounds(string, 0, string.length(), r);

	    float textSize = 100f * width / r.width();
	    paint.setTextSize(textSize);
	}

	//required if photo is taken in portrait format
	private Bitmap applyExifRotation(Bitmap src, int orientation){
		// Builds a matrix for the EXIF orientation. Normal and unrecognised values return the
		// source unchanged.
		Matrix matrix = new Matrix();

		switch(orientation){
		case ExifInterface.ORIENTATION_NORMAL: //nothing to do
			return src;
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix.setScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			matrix.setRotate(180);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			matrix.setRotate(-90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.setRotate(-90);
			break;
		default:
			return src;
		}

		// On success the source is recycled, so callers must use only the returned bitmap. On
		// OutOfMemoryError the unrotated source is returned instead.
		Bitmap result = src;
		try{
			result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
			src.recycle();
		} 
		catch(OutOfMemoryError e){
			e.printStackTrace();
		}	
		return result;
	}
	
	@Override
	public void onBackPressed() {	
		// Runs for cancel, for back and for an invalid type in onCreate, so the image file is
		// removed in each of those cases.
		boolean deleted = new File(imagePath).delete();
		Log.d("ImagePreviewActivity", "was file deleted? "+(deleted ? "yes" : "no"));
		super.onBackPressed();
	}
}
