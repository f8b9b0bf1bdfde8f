/*
 * Static helpers shared across the app. They write a bitmap to a timestamp-named file and can
 * register it in the media store. They build yes/no or OK dialogs whose buttons and cancel report
 * to a DialogCallback with the caller's id. They also delete a directory tree and open store
 * pages, showing a toast when nothing can handle the link. The methods share no state.
 */
package com.ixdano.stargraffiti;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class AppUtils {

	/**
	 * 絶対値を求める
	 */
	public static long abs(final long value){
		// Long.MIN_VALUE has no positive counterpart, so negating it returns the same negative
		// value.
		return value < 0 ? -value : value;
	}
	
	/**
	 * ファイルを保存する。ディレクトリがなければ作る。
	 * @param context エラー表示とギャラリー登録に使うコンテキスト
	 * @param addToGallery ギャラリーに登録するかどうか
	 * @return 保存したファイルのパス。失敗時はnull
	 */
    public static String saveBitmap(Bitmap source, String saveDirectory,
            Bitmap.CompressFormat format, int quality, Context context,
            boolean addToGallery){
    	String filePath = null;
    	
    	// A null bitmap or context returns null before the file system is touched.
    	if(source == null || context == null){
    		return filePath;
    	}

    	// mkdirs also creates missing parents, such as the app folder before the first gallery
    	// save.
    	File directory = new File(saveDirectory + "/");
		try { // ディレクトリが存在しなければ作成
			if (!directory.exists()) {
				directory.mkdirs();
			}
		} catch (SecurityException e) {
			return filePath;
		}
		
    	//拡張子
    	String extension = "";
		String mimeType = "";
		// Formats other than JPEG and PNG leave both the extension and the MIME type empty, so the
		// file gets a bare timestamp name.
		if (format == Bitmap.CompressFormat.JPEG) {
			extension = ".jpg";
			mimeType = "image/jpeg";
		}
		else if (format == Bitmap.CompressFormat.PNG) {
			extension = ".png";
			mimeType = "image/png";
		}
		//ファイル名をつける
		String filename = System.currentTimeMillis() + "";
		filePath = directory.getAbsolutePath() + "/" 
        		+ filename + extension;
		File file = new File(filePath);
		//ファイル名アップデート
		//ファイルがなくなるまで(ないはずなんだけど)
		while(file.exists()){
			// The name is taken from the clock again until no file has that path, so two saves in
			// the same millisecond do not overwrite each other.
			filename = System.currentTimeMillis() + "";
			filePath = directory.getAbsolutePath() + "/" 
	        		+ filename + extension;
			file = new File(filePath);
		}
		
		try {
			FileOutputStream output = new FileOutputStream(filePath);
			try {
				// flush and getFD().sync() push the encoded bytes to storage before close, so the
				// file is complete by the time its path is returned or registered.
				source.compress(format, quality, output);
				output.flush();
				output.getFD().sync();
			} finally {
				// The stream is closed even when compress or sync throws; that exception then
				// reaches the outer catch.
				output.close();
			}
			if(addToGallery){
				final ContentValues values = new ContentValues();
		        ContentResolver resolver = context.getContentResolver();
		        values.put(Images.Media.MIME_TYPE, mimeType);
		        values.put(Images.Media.TITLE, filename);
		        values.put(Images.Media.DATA, filePath);
		        //ファイルタイプ、名前、フルパスの三つの情報を持った
		        //ファイルの実体ではなくてファイル情報を登録しているよう
		        //その情報だけでギャラリーで見れるよう
		        resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			}
        }catch (Exception e) {
        	// Any failure while writing or registering shows a toast and makes the result null,
        	// even if the file was already written.
        	Toast.makeText(context , "Error occured", Toast.LENGTH_SHORT).show();
        	filePath = null;
        }
		return filePath;
	}
	
	/**
	 * デベロッパーページを開く
	 */
    public static void openDeveloperPage(Context context) {
        final Uri uri = Uri.parse("market://search?q=pub:example-publisher");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Can't jump to the GooglePlay!", Toast.LENGTH_LONG).show();
        }
    }
	
	/**
	 * 確認ダイアログを表示する
	 */
	public static void showConfirmDialog(
			String id , String title, String message, 
			Context context, DialogType type, DialogCallback callback){
		// YesNo gets both a yes and a no button and Ok gets one positive button. Any other type
		// gets no button and can only be cancelled, which still reaches the callback with the id.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		//ダイアログタイトル
		builder.setTitle(title);
		//ダイアログメッセージ
		builder.setMessage(message);
		//肯定ボタン
		if(type == DialogType.YesNo){
			builder.setPositiveButton(
					context.getString(R.string.yes), 
					new YesClickListener(callback, id));
		}
		
		if(type == DialogType.Ok){
			builder.setPositiveButton(
					context.getString(R.string.ok), 
					new OkClickListener(callback, id));
		}
		
		
		//否定ボタン
		if(type == DialogType.YesNo){
			builder.setNegativeButton(
					context.getString(R.string.no),
					new NoClickListener(callback, id));
		}
		
		//キャンセル時
		builder.setOnCancelListener(new CancelListener(callback, id));
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Children are deleted depth-first before their directory. The first child that fails stops
	 * the walk and returns false, leaving the remaining entries in place.
	 */
	public static boolean deleteRecursively(File target) {
    	if (target.isDirectory()) {
    		for (String file : target.list()) {
    			if (!deleteRecursively(new File(target, file))) {
    				return false;
    			}
    		}
    	}
    	return target.delete();
    }
	
	/**
	 * マーケットを開く
	 */
    public static void openStorePage(Context context) {
        // The link is built from the running package name, so it always points to this app's own
        // listing.
        final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Can't jump to the GooglePlay!", Toast.LENGTH_LONG).show();
        }
    }


}
