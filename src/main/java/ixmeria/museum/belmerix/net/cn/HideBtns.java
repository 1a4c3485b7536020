/*
 * Wires the bottom buttons for one place, identified by id: each tap either opens another activity
 * at once, or first downloads the files that activity needs from the server into the app cache
 * directory and opens it once they are on disk. A constructor stores the buttons, context,
 * database, preferences and place id, and setBtns or setBtns2 then attaches the listeners. The
 * handlers query the local SQLite tables by place id to decide what to fetch. Downloads run in
 * AsyncTask subclasses that share one progress dialog, the shared intent and several list fields
 * filled by the handler that started them. The server address and token come from the preferences
 * under "server" and "token".
 */
package ixmeria.museum.belmerix.net.cn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.net.belmerix.ar.EasyARActivity;
import cn.net.belmerix.museum.ixmeria.util.Bean_place;

import ixmeria.museum.belmerix.net.cn.https.MyHttpClient;
import ixmeria.museum.belmerix.net.cn.ui.ARGameTempActivity;
import ixmeria.museum.belmerix.net.cn.ui.CameraActivity;
import ixmeria.museum.belmerix.net.cn.ui.CompassActivity;
import ixmeria.museum.belmerix.net.cn.ui.LeaveMessageActivity;
import ixmeria.museum.belmerix.net.cn.ui.MapActivity;
import ixmeria.museum.belmerix.net.cn.ui.MicroscopeActivity;
import ixmeria.museum.belmerix.net.cn.ui.NavigationActivity;
import ixmeria.museum.belmerix.net.cn.ui.PanoramaActivity;
import ixmeria.museum.belmerix.net.cn.ui.PhoneMusicActivity;
import ixmeria.museum.belmerix.net.cn.ui.QuestionActivity;
import ixmeria.museum.belmerix.net.cn.ui.UIActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class HideBtns extends UIActivity {
	InitRoom initRoom = new InitRoom();
	String TAG = "HideBtns";
	private RelativeLayout fullBtn, phoneBtn, editBtn, shareBtn, panoramaBtn, questionBtn,
			treasureBtn, audioBtn, seeBtn, cameraBtn, photoBtn;
	private Context cxt;
	/**
	 * signString is set by the AR and camera taps just before BelmerixAsyncTaskPic runs, and is
	 * read in both its background and UI steps. imageid is filled by the panorama tap and becomes
	 * both the file name and part of the URL in BelmerixAsyncTask.
	 */
	private String image, title, text, signString = "", imageid, token, language, provider, urlServer = "";
	private boolean signAnim, sign = true;
	private SQLiteDatabase db;
	public int id;
	/**
	 * Written only by BelmerixAsyncTaskPic: countDown ends as the number of queued downloads, and
	 * resultDown counts finished ones but drops to -1 on a failure, so the two match only when no
	 * queued download threw. Example: three queued and the second fails gives resultDown 1, -1, 0;
	 * 0 is not 3, so the failure toast shows.
	 */
	private int countDown, resultDown;
	private String path;
	private File fPath;
	/**
	 * One Intent reused by most handlers, so extras put by one tap (imageid, title, id) stay on it
	 * for later taps until the question tap, PicAsyncTask or BelmerixAsyncTaskPic replace it with
	 * a new Intent.
	 */
	private Intent intent;
	private Handler handler;
	private Runnable updateThread;
	/**
	 * Every download decision goes through bmp.checkPicExist, called with the same file name that
	 * is later handed to DownloadDB.
	 */
	private BitmapCache bmp;
	private SharedPreferences pre;
	public int SH, SW;
	private SetSize setSize;
	/**
	 * One progress dialog shared by all four tasks. PicAsyncTask, BelmerixAsyncTask and
	 * FileAsyncTask only dismiss it and reuse the instance, while BelmerixAsyncTaskPic sets it to
	 * null after dismissing, so the next task creates a fresh one.
	 */
	private CustomProgressDialog prgBar;
	private String[] imagePath = new String[6];
	private String[] imageIndex = { "imageid_cubic1", "imageid_cubic2",
			"imageid_cubic3", "imageid_cubic4", "imageid_cubic5",
			"imageid_cubic6" };
	/**
	 * imageArray and nameArray are parallel by index (file id and caption of each image); arrFPath
	 * holds dialer file paths for FileAsyncTask; arrARImage holds the names written into the AR
	 * XML; arrDownIamge and arrSuffix form BelmerixAsyncTaskPic's queue.
	 */
	private ArrayList<String> imageArray = new ArrayList<String>(),
			nameArray = new ArrayList<String>(),
			arrFPath = new ArrayList<String>(),
			arrARImage = new ArrayList<String>(),
			arrDownIamge = new ArrayList<String>(),
			arrSuffix = new ArrayList<String>();
	private ProgressDialog dialog;
	RelativeLayout arBtn;

	public HideBtns() {
		super();
	}

	/**
	 * Leaves audioBtn, seeBtn, cameraBtn, treasureBtn and photoBtn null: for setBtns2, whose
	 * common() skips the null treasure and photo buttons and leaves the other three to other().
	 */
	public HideBtns(RelativeLayout fullBtn, RelativeLayout arBtn,
			RelativeLayout phoneBtn, RelativeLayout editBtn, RelativeLayout shareBtn,
			RelativeLayout panoramaBtn, RelativeLayout questionBtn, Context mContext,
			int screenHeight, int screenWidth, String image, String title,
			String text, boolean signAnim, int id, SQLiteDatabase db,
			String provider, BitmapCache bmp, String language,
			SharedPreferences pre) {
		this.fullBtn = fullBtn;
		this.arBtn = arBtn;
		this.phoneBtn = phoneBtn;
		this.editBtn = editBtn;
		this.shareBtn = shareBtn;
		this.panoramaBtn = panoramaBtn;
		this.questionBtn = questionBtn;
		this.cxt = mContext;
		this.SH = screenHeight;
		this.SW = screenWidth;
		this.image = image;
		this.title = title;
		this.text = text;
		this.signAnim = signAnim;
		this.id = id;
		this.db = db;
		this.provider = provider;
		this.bmp = bmp;
		this.language = language;
		this.pre = pre;
		intent = new Intent();
		// SetSize takes the width first, the opposite of this constructor's height-then-width
		// parameters.
		setSize = new SetSize(screenWidth, screenHeight);
	}

	/**
	 * Leaves audioBtn, seeBtn and cameraBtn null: for setBtns2, which does not run other(), where
	 * they are set.
	 */
	public HideBtns(RelativeLayout fullBtn, RelativeLayout arBtn,
			RelativeLayout phoneBtn, RelativeLayout editBtn, RelativeLayout shareBtn,
			RelativeLayout panoramaBtn, RelativeLayout questionBtn,
			RelativeLayout treasureBtn, RelativeLayout photoBtn,
			Context mContext, int screenHeight, int screenWidth, String image,
			String title, String text, boolean signAnim, int id,
			SQLiteDatabase db, String provider, BitmapCache bmp,
			String language, SharedPreferences pre) {
		this.fullBtn = fullBtn;
		this.arBtn = arBtn;
		this.phoneBtn = phoneBtn;
		this.editBtn = editBtn;
		this.shareBtn = shareBtn;
		this.panoramaBtn = panoramaBtn;
		this.questionBtn = questionBtn;
		this.treasureBtn = treasureBtn;
		this.photoBtn = photoBtn;
		this.cxt = mContext;
		this.SH = screenHeight;
		this.SW = screenWidth;
		this.image = image;
		this.title = title;
		this.text = text;
		this.signAnim = signAnim;
		this.id = id;
		this.db = db;
		this.provider = provider;
		this.bmp = bmp;
		this.language = language;
		this.pre = pre;
		intent = new Intent();
		setSize = new SetSize(screenWidth, screenHeight);
	}

	/**
	 * The only constructor that sets audioBtn, seeBtn, cameraBtn and the audio file name path, so
	 * it is the one to use before setBtns; handler and updateThread are only stored.
	 */
	public HideBtns(RelativeLayout fullBtn, RelativeLayout arBtn,
			RelativeLayout phoneBtn, RelativeLayout editBtn, RelativeLayout shareBtn,
			RelativeLayout panoramaBtn, RelativeLayout questionBtn, RelativeLayout audioBtn,
			RelativeLayout seeBtn, RelativeLayout cameraBtn,
			RelativeLayout treasureBtn, RelativeLayout photoBtn,
			Context mContext, int screenHeight, int screenWidth, String image,
			String title, String text, boolean signAnim, int id,
			SQLiteDatabase db, String provider, String path, File fPath,
			Handler handler, Runnable updateThread, BitmapCache bmp,
			String language, SharedPreferences pre) {
		this.fullBtn = fullBtn;
		this.arBtn = arBtn;
		this.phoneBtn = phoneBtn;
		this.editBtn = editBtn;
		this.shareBtn = shareBtn;
		this.panoramaBtn = panoramaBtn;
		this.questionBtn = questionBtn;
		this.audioBtn = audioBtn;
		this.seeBtn = seeBtn;
		this.cameraBtn = cameraBtn;
		this.treasureBtn = treasureBtn;
		this.photoBtn = photoBtn;
		this.cxt = mContext;
		this.SH = screenHeight;
		this.SW = screenWidth;
		this.image = image;
		this.title = title;
		this.text = text;
		this.signAnim = signAnim;
		this.id = id;
		this.db = db;
		this.provider = provider;
		this.path = path;
		this.fPath = fPath;
		this.handler = handler;
		this.updateThread = updateThread;
		this.bmp = bmp;
		this.language = language;
		this.pre = pre;
		intent = new Intent();
		setSize = new SetSize(screenWidth, screenHeight);
	}

	/**
	 * 底部按钮初始化
	 */
	public void setBtns() {
		// other() dereferences audioBtn, seeBtn and cameraBtn without null checks, so setBtns
		// needs the third constructor.
		common();
		other();
	}

	/**
	 * 底部按钮初始化
	 */
	public void setBtns2() {
		common();
	}

	private void common() {
		// Each touch listener returns false, so the view's own touch handling still runs; being
		// clickable makes the view claim the ACTION_DOWN gesture, which is what lets ACTION_UP
		// reach the listener at all.
		fullBtn.setClickable(true);
		arBtn.setClickable(true);
		phoneBtn.setClickable(true);
		editBtn.setClickable(true);
		shareBtn.setClickable(true);
		panoramaBtn.setClickable(true);
		questionBtn.setClickable(true);

		fullBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN only dims the background to alpha 100 of 255 as press feedback; the
				// work happens on ACTION_UP, and other actions do nothing.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下
					fullBtn.getBackground().setAlpha(100);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {// 放开
					fullBtn.getBackground().setAlpha(-1);// getBackground获取当前的背景图片，setAlpha改变图片的透明值

					// MapActivity reads the place's image id and title from these extras.
					intent.putExtra("imageid", image);
					intent.putExtra("title", title);
					intent.setClass(cxt, MapActivity.class);
					cxt.startActivity(intent);
					((Activity) cxt).overridePendingTransition(
							android.R.anim.fade_in, android.R.anim.fade_out);
				}
				return false;
			}

		});

		// ar
		arBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					arBtn.getBackground().setAlpha(100);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					arBtn.getBackground().setAlpha(-1);

					// Deleting before the exists() check means the XML is rebuilt from the current
					// ar rows on every tap, unless the delete fails and the old file stays.
					fPath = new File(
							"/data/data/ixmeria.museum.belmerix.net.cn/cache/"
									+ id + ".xml");
					fPath.delete();
					fPath = new File(
							"/data/data/ixmeria.museum.belmerix.net.cn/cache/"
									+ id + ".xml");
					arrARImage.clear();
					if (!fPath.exists()) {
						Cursor c = db
								.rawQuery(
										"select tagimageid1 from ar where hostplaceid = "
												+ id, null);
						// Each non-blank tagimageid1 becomes <name>.png in the list and blank ones
						// are dropped; the XML is written even when the list ends up empty.
						for (int i = 0; i < c.getCount(); i++) {
							c.moveToPosition(i);
							String image = c.getString(
									c.getColumnIndex("tagimageid1")).trim();

							if (!image.equals(""))
								arrARImage.add(image + ".png");
						}
						c.close();
						for (String s : arrARImage) {
							System.out.println(">>>" + s);
						}
						// 如果xml文件不存在，新建xml文件，用于存储需要从服务器下载的图片
						CreateXML xml = new CreateXML();
						xml.WriteFileData(id + ".xml",
								xml.WriteXmlStr(arrARImage));
					}
					// Any value other than "ar" makes BelmerixAsyncTaskPic use the compass table and
					// open CompassActivity.
					signString = "ar";
					// If writing the XML failed, the file is still missing and only the toast
					// shows; otherwise BelmerixAsyncTaskPic downloads the images and opens the AR
					// screen.
					if (fPath.exists()) {
						BelmerixAsyncTaskPic belmerixAsyncTaskPic = new BelmerixAsyncTaskPic();
						belmerixAsyncTaskPic.execute();
					} else {
						Toast.makeText(cxt, R.string.dialog_not_image,
								Toast.LENGTH_SHORT).show();
					}
				}
				return false;
			}
		});

		// call
		phoneBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					phoneBtn.getBackground().setAlpha(100);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					phoneBtn.getBackground().setAlpha(-1);

					// Every row of dialer is read, not just this place's; FileAsyncTask then
					// fetches each listed file missing from the cache and opens PhoneMusicActivity
					// when all are present.
					Cursor c = db
							.rawQuery("select file_path from dialer", null);
					int count = c.getCount();
					if (count > 0) {

						for (int i = 0; i < count; i++) {
							c.moveToPosition(i);
							arrFPath.add(c.getString(c
									.getColumnIndex("file_path")));
						}
					}
					c.close();

					// 下载文件
					FileAsyncTask fileAsyncTask = new FileAsyncTask();
					fileAsyncTask.execute();
				}
				return false;
			}
		});

		// message
		editBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					editBtn.getBackground().setAlpha(100);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					editBtn.getBackground().setAlpha(-1);

					// id goes as an int extra here, whereas the AR and compass screens receive it
					// as a String.
					intent.setClass(cxt, LeaveMessageActivity.class);
					intent.putExtra("id", id);
					cxt.startActivity(intent);
					((Activity) cxt).overridePendingTransition(
							android.R.anim.fade_in, android.R.anim.fade_out);

				}
				return false;
			}
		});

		// share
		shareBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					shareBtn.getBackground().setAlpha(100);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					shareBtn.getBackground().setAlpha(-1);

					// The local fPath shadows the field. The cached place image is copied to
					// <title>.png once, so the attachment carries the title as its file name:
					// image "a12" and title "Bell" give cache/Bell.png. When neither file exists,
					// the share goes out as text only.
					File fPath = new File(
							"/data/data/ixmeria.museum.belmerix.net.cn/cache/"
									+ image);
					File refPath = new File(
							"/data/data/ixmeria.museum.belmerix.net.cn/cache/"
									+ title + ".png");

					Intent shareIntent = new Intent(Intent.ACTION_SEND);

					if (fPath.exists() && !refPath.exists()) {
						CopySdcardFile(
								"/data/data/ixmeria.museum.belmerix.net.cn/cache/"
										+ image,
								"/data/data/ixmeria.museum.belmerix.net.cn/cache/"
										+ title + ".png");
						setUri(refPath, shareIntent);
					} else if (refPath.exists()) {
						setUri(refPath, shareIntent);
					}

					// The type stays text/plain even when a stream is attached, and the text is
					// sent both as sms_body and as EXTRA_TEXT.
					shareIntent.setType("text/plain");
					shareIntent.putExtra("sms_body", title + ": " + text);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT,
							cxt.getString(R.string.app_name));
					shareIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + text);
					((Activity) cxt).startActivity(Intent.createChooser(
							shareIntent, cxt.getString(R.string.dialog_share_mode)));
				}
				return false;
			}
		});

		// vr
		panoramaBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					panoramaBtn.getBackground().setAlpha(100);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					panoramaBtn.getBackground().setAlpha(-1);

					// The loop keeps only the last row's imageid_equirect; with no rows, imageid
					// keeps whatever an earlier tap left in it.
					Cursor c = db
							.rawQuery(
									"select imageid_equirect from panorama where placeid ="
											+ id, null);
					while (c.moveToNext()) {
						imageid = c.getString(c
								.getColumnIndex("imageid_equirect"));
					}
					c.close();

					// A cached panorama opens at once; otherwise BelmerixAsyncTask downloads it
					// using the imageid field and opens PanoramaActivity when it returns "0".
					if (bmp.checkPicExist(cxt, imageid)) {
						intent.putExtra("imageid", imageid);
						intent.setClass(cxt, PanoramaActivity.class);
						cxt.startActivity(intent);
					} else {
						BelmerixAsyncTask task = new BelmerixAsyncTask();
						task.execute();
					}

				}

				return false;
			}
		});

		// question
		questionBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					questionBtn.getBackground().setAlpha(100);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					questionBtn.getBackground().setAlpha(-1);

					intent.putExtra("place_id", id);
					// 记录题目界面是从哪一个小地点选项进入的。
					Bean_place.place_id = id;
					System.out.println("穿进去的ID是" + id);
					QuestionActivity answered = new QuestionActivity();
					// 从本地存储读取已答题的地点位置。
					Bean_place.question_answered_postion_placeid = pre.getInt(
							"question_answered_postion_placeid", 0);
					// The new Intent carries no extras, so QuestionActivity gets the place only
					// through the static Bean_place fields set above; it also becomes the shared
					// intent for later taps.
					intent = new Intent(cxt, QuestionActivity.class);
					cxt.startActivity(intent);
					((Activity) cxt).overridePendingTransition(
							android.R.anim.fade_in, android.R.anim.fade_out);
				}
				return false;
			}
		});

		// 寻宝游戏的按钮
		if (treasureBtn != null) treasureBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setOnsiteARGame();
			}
		});

		// 拍照的按钮
		if (photoBtn != null) photoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A local Intent, so the shared intent and its extras are left untouched.
				Intent intent = new Intent(cxt, CameraActivity.class);
				Log.i(TAG, "id:" + id);
				intent.putExtra("id", id);

				cxt.startActivity(intent);
				((Activity) cxt).overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

	}

	private void other() {
		audioBtn.setClickable(true);
		seeBtn.setClickable(true);
		cameraBtn.setClickable(true);

		// music
		audioBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					audioBtn.getBackground().setAlpha(100);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					audioBtn.getBackground().setAlpha(-1);

					// The audio file is looked up first in the app cache, then under
					// Conf.SDCARD_AUDIO; if neither has it, the tap does nothing.
					fPath = new File(
							"/data/data/ixmeria.museum.belmerix.net.cn/cache/"
									+ path);
					System.out.println("HideBtns:路径--" + fPath.getPath());
					if (!fPath.exists()) {
						fPath = new File(Conf.SDCARD_AUDIO + path);
					}
					if (fPath.exists()) {
						// Nothing plays while NavigationActivity.player is null; a new player is
						// created only in place of an existing one, after stopping it if it is
						// playing.
						if (NavigationActivity.player == null) {

						} else {
							if (NavigationActivity.player.isPlaying()) {
								try {
									NavigationActivity.player.stop();
								} catch (Exception e) {
									System.out.println("mp3错误");
								}
							}
							// player的初始化在这个地方哦。
							NavigationActivity.player = MediaPlayer
									.create(cxt.getApplicationContext(),
											Uri.fromFile(fPath));
							// MediaPlayer.create returns null when the file can't be prepared;
							// start() then throws, and this catch absorbs it.
							try {
								NavigationActivity.player.start();
								NavigationActivity.isPlaying = true;
								NavigationActivity.signPause = true;
							} catch (Exception e) {
								System.out.println("mp3无法读取");
							}
							NavigationActivity.btnMusic
									.setBackgroundResource(R.drawable.music_pause);
						}
					}
				}
				return false;
			}
		});

		// image
		seeBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					seeBtn.getBackground().setAlpha(100);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					seeBtn.getBackground().setAlpha(-1);

					imageArray.clear();
					nameArray.clear();
					// Captions come from the translation row joined on the file title:
					// GetSqlStr.getSqlName for "chn", the english column otherwise. Each caption
					// is added at the same index as its fileid.
					Cursor c = db
							.rawQuery(
									"select fileid, chinese, english from file join translation on original = title"
											+ " where file_type = 'image' and placeid = "
											+ id, null);
					while (c.moveToNext()) {
						imageArray.add(c.getString(c.getColumnIndex("fileid")));
						if (language.equals("chn")) {
							nameArray.add(GetSqlStr.getSqlName(c));
						} else {
							nameArray.add(GetSqlStr.getSqlNameEn(c, "english"));
						}
					}

					c.close();

					// A place with no images shows a dialog instead of starting a download.
					if (imageArray.size() == 0) {
						MyDialog.dialogSimple(
								cxt,
								cxt.getResources().getString(
										R.string.dialog_not_image),
								false, true, null).show();
					} else {
						PicAsyncTask picAsyncTask = new PicAsyncTask();
						picAsyncTask.execute();
					}
				}
				return false;
			}
		});

		// compass
		cameraBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					cameraBtn.getBackground().setAlpha(100);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					cameraBtn.getBackground().setAlpha(-1);

					// The compass branch downloads only showimageid files and has no XML step.
					signString = "camera";

					BelmerixAsyncTaskPic belmerixAsyncTaskPic = new BelmerixAsyncTaskPic();
					belmerixAsyncTaskPic.execute();
				}
				return false;
			}
		});
	}

	/**
	 * @param inStream
	 *            输入流
	 * @return byte[] 流中的全部数据
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		// Copies the stream in 1024-byte chunks until read returns -1, then closes both streams,
		// so the caller's stream is closed on return; an empty stream gives an empty array.
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outSteam.write(buffer, 0, len);
		}
		outSteam.close();
		inStream.close();
		return outSteam.toByteArray();
	}

	private void setUri(File refPath, Intent shareIntent) {
		// Files under the app's private data directory can't be opened by other apps, so the file
		// is exposed through CacheFileProvider's content URI, and the flag grants the receiver
		// read access.
		Uri uri = CacheFileProvider.uriFor(refPath);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	private void downImageFile(String path) throws Exception {
		// Saves the download under the current imageid in the cache directory; path here is the
		// full URL, not a file path.
		DownloadDB.downImageFile(path, imageid,
				"/data/data/ixmeria.museum.belmerix.net.cn/cache/", new MyHttpClient());
	}

	private void share(String title, Uri uri) {
		// An image share when a URI is given, plain text otherwise; the title goes into EXTRA_TEXT
		// in both cases, and no chooser is shown.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		if (uri != null) {
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.setType("image/*");
			shareIntent.putExtra("sms_body", title);
		} else {
			shareIntent.setType("text/plain");
		}
		shareIntent.putExtra(Intent.EXTRA_TEXT, title);
		cxt.startActivity(shareIntent);
	}

	public int CopySdcardFile(String fromFile, String toFile) {
		try {

			// Returns 0 after copying everything, or -1 if opening, reading or writing throws;
			// copying stops once read returns 0 or -1.
			InputStream fosfrom = new FileInputStream(fromFile);
			OutputStream fosto = new FileOutputStream(toFile);
			byte bt[] = new byte[1024];
			int c;
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}
			fosfrom.close();
			fosto.close();
			return 0;

		} catch (Exception ex) {
			return -1;
		}
	}

	public void setOnsiteARGame() {
		System.out.println("点击寻宝游戏");
		bmCache = BitmapCache.getInstance();
		// 获取图片id
		Cursor c = db
				.rawQuery(
						"select tagimageid1, success, upload_success from ar where treasure = 1",
						null);
		// The query covers treasure rows of every place, not only this one; k counts rows whose
		// success column is "1".
		int count = c.getCount(), k = 0;
		ArrayList<String> arrImage = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			c.moveToPosition(i);
			String image = c.getString(c.getColumnIndex("tagimageid1"));
			arrImage.add(image);
			if (c.getString(c.getColumnIndex("success")).equals("1")) {
				k++;
			}
		}
		c.close();

		Log.i(TAG, "arrImage size in setOnsiteARGame：" + arrImage);

		// Example: six treasure rows with four images on disk give sum 4, so ARAsyncTaskPic
		// fetches the rest; with all six on disk, ARGameTempActivity opens directly; no rows shows
		// dialog_not_info.
		if (arrImage.size() > 0) {
			int sum = 0;
			// Images are kept in ARPath as <tagimageid1>.png; sum equals the list size only when all of
			// them are on disk.
			for (int i = 0, size = arrImage.size(); i < size; i++) {
				if (bmCache.checkARPicExist(cxt, arrImage.get(i) + ".png"))
					sum++;
			}
			// 判断图片是否下载完毕
			if (sum != arrImage.size()) {
				if (k == 6) {// 完成6道任务游戏
					intent.setClass(cxt, ARGameTempActivity.class);
				} else {
					intent.setClass(cxt, ARGameTempActivity.class);
				}

				// Not every image is on disk, so the prepared intent is passed to ARAsyncTaskPic
				// with the download path.
				ARAsyncTaskPic asyncTaskPic = new ARAsyncTaskPic();
				asyncTaskPic.setParams(cxt, pre, null, bmCache, arrImage, true,
						intent, "/tess/api/ips.php?getimagefile=");
				asyncTaskPic.execute();
			} else {
				intent.setClass(cxt, ARGameTempActivity.class);
				cxt.startActivity(intent);
				((Activity) cxt).overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);
			}

		} else
			MyDialog.dialogSimple(cxt,
					cxt.getString(R.string.dialog_not_info), false, true, null)
					.show();
	}

	/**
	 * 下载地点图片后打开图片浏览界面
	 */
	private final class PicAsyncTask extends AsyncTask<Object, Object, Object> {

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);

			// Success is judged again from the disk, not from doInBackground's result, so an image
			// saved before a failure still counts.
			boolean bool = true;
			for (int i = 0; i < imageArray.size(); i++) {
				if (!bmp.checkPicExist(cxt, imageArray.get(i))) {
					bool = false;
				}
			}

			// Called directly only to dismiss the progress dialog; the task has already finished.
			onCancelled();

			if (bool) {
				// Both lists go as ArrayList<String> extras, and nameArray's entry at each index
				// is the caption of imageArray's entry there.
				intent = new Intent(cxt, MicroscopeActivity.class);
				intent.putExtra("imageArray", imageArray);
				intent.putExtra("nameArray", nameArray);
				cxt.startActivity(intent);
				((Activity) cxt).overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);
				// The lists are also cleared before each tap's query, so a failed download's rows
				// are not listed twice.
				imageArray.clear();
				nameArray.clear();
			} else {
				Toast.makeText(cxt, R.string.toast_down_fail, Toast.LENGTH_SHORT)
						.show();
			}

		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (prgBar == null) {
				prgBar = CustomProgressDialog.createDialog(cxt);
				prgBar.show();
			} else {
				prgBar.show();
			}
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			if (prgBar != null) {
				if (prgBar.isShowing()) {
					prgBar.dismiss();
				}
			}
		}

		@Override
		public void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyHttpClient httpClient = new MyHttpClient();
			// Downloads only uncached images and stops at the first failure, returning false.
			// Unlike the other image downloads, which use getimagefile, the URL uses getfile, e.g.
			// <server>/tess/api/ips.php?getfile=12&token=<token>.
			for (int i = 0; i < imageArray.size(); i++) {
				if (!bmp.checkPicExist(cxt, imageArray.get(i))) {

					String url = pre.getString("server", "")
							+ "/tess/api/ips.php?getfile=" + imageArray.get(i)
							+ "&token=";

					// 输出时不包含token
					System.out.println("pic:" + url);
					url += pre.getString("token", "");
					try {
						DownloadDB.downImageFile(url, imageArray.get(i),
								"/data/data/ixmeria.museum.belmerix.net.cn/cache/",
								httpClient);
						publishProgress(i);
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
			}

			return true;
		}

	}

	/**
	 * 全景图片下载服务器调用
	 */
	private final class BelmerixAsyncTask extends
			AsyncTask<Object, Object, Object> {

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			// result is the String "0" or "-1" from doInBackground; only "0" opens the panorama.
			if (result.equals("0")) {
				intent.putExtra("imageid", imageid);
				intent.setClass(cxt, PanoramaActivity.class);
				cxt.startActivity(intent);
			} else {
				Toast.makeText(cxt, R.string.toast_down_fail, Toast.LENGTH_SHORT)
						.show();
			}

			onCancelled();
		}

		@Override
		public void onPreExecute() {

			startProgressDialog();
			super.onPreExecute();
		}

		@Override
		public void onCancelled() {
			stopProgressDialog();
			super.onCancelled();
		}

		private void startProgressDialog() {

			if (prgBar == null) {
				prgBar = CustomProgressDialog.createDialog(cxt);
				prgBar.show();
			} else {
				prgBar.show();
			}
		}

		private void stopProgressDialog() {

			if (prgBar != null) {
				if (prgBar.isShowing()) {
					prgBar.dismiss();
				}
			}
		}

		@Override
		protected Object doInBackground(Object... params) {

			// A string flag rather than a boolean: "0" on success, "-1" if downImageFile throws.
			Object result = "0";

			String url = pre.getString("server", "")
					+ "/tess/api/ips.php?getimagefile=" + imageid + "&token="
					+ pre.getString("token", "");
			try {
				downImageFile(url);
			} catch (Exception e) {
				e.printStackTrace();
				result = "-1";
			}

			return result;
		}

	}

	/**
	 * 下载AR或指南针所需的图片，完成后打开对应界面
	 */
	private class BelmerixAsyncTaskPic extends
			AsyncTask<Object, Object, Object> {

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);

			// 当前下载的文件序号
			int state = Integer.valueOf(values[0].toString());

		}

		/**
		 * Unlike the other tasks, it creates the dialog only if needed, always shows it, and drops
		 * the reference after dismissing.
		 */
		private void startProgressDialog() {

			if (prgBar == null) {
				prgBar = CustomProgressDialog.createDialog(cxt);
			}
			prgBar.show();
		}

		private void stopProgressDialog() {

			if (prgBar != null) {
				prgBar.dismiss();
				prgBar = null;
			}

		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);

			// The returned value is ignored here; the fields countDown and resultDown decide
			// success.
			if (countDown == resultDown) {

				if (signString.equals("ar")) {
					fPath = new File(
							"/data/data/ixmeria.museum.belmerix.net.cn/cache/"
									+ id + ".xml");
					System.out
							.println("path:/data/data/ixmeria.museum.belmerix.net.cn/cache/"
									+ id + ".xml");
					// The XML is checked again because its path is handed to EasyARActivity.
					if (fPath.exists()) {
						// Stores the provider under "ar" and this id under "arId" before
						// EasyARActivity starts; commit writes synchronously on the main thread.
						pre.edit().putString("ar", provider).commit();
						// arId是createXML的文件标识符。
						pre.edit().putString("arId", "" + id).commit();
						System.out.println("HideBtns路径："
								+ fPath.toString());
						intent = new Intent(cxt, EasyARActivity.class);
						intent.putExtra("HideBtns", "HideBtns");
						intent.putExtra("path", fPath.toString());
						intent.putExtra("hostplaceid", "" + id);
						cxt.startActivity(intent);
						((Activity) cxt).overridePendingTransition(
								android.R.anim.fade_in,
								android.R.anim.fade_out);
					} else {
						MyDialog.dialogSimple(cxt,
								cxt.getResources().getString(
										R.string.dialog_not_image), false,
								true, null).show();
					}

				} else {
					// The compass screen receives id as a String.
					intent = new Intent(cxt, CompassActivity.class);
					intent.putExtra("id", "" + id);
					cxt.startActivity(intent);
					((Activity) cxt).overridePendingTransition(
							android.R.anim.fade_in, android.R.anim.fade_out);
				}

			} else {
				Toast.makeText(cxt, cxt.getString(R.string.toast_down_fail),
						Toast.LENGTH_SHORT).show();
			}
			stopProgressDialog();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			startProgressDialog();
		}

		@Override
		protected Object doInBackground(Object... params) {

			// The lists and resultDown are reset each run; countDown first takes the row count and
			// is overwritten with the queue size below.
			resultDown = 0;
			arrDownIamge.clear();
			arrSuffix.clear();
			String str;
			if (signString.equals("ar")) {
				str = "select tagimageid1, showimageid from ar where hostplaceid = "
						+ id;
				Log.i("danvy", "" + id);
			} else {
				str = "select showimageid from compass where hostplaceid = "
						+ id;
			}
			// id is an int, so the concatenated query can only hold a number.
			Cursor c = db.rawQuery(str, null);
			if (c.getCount() > 0) {
				countDown = c.getCount();

				for (int i = 0; i < countDown; i++) {
					c.moveToPosition(i);

					String show = c.getString(c.getColumnIndex("showimageid"))
							.trim();
					Log.i("danvy", show);
					// A showimageid that is blank or already cached is not queued.
					if (!show.equals("") && !bmp.checkPicExist(cxt, show)) {

						// arrDownIamge and arrSuffix are parallel lists. "" keeps the id as the
						// file name, while "png" saves and checks it as id + ".png"; the URL
						// always uses the bare id. Both lists are emptied at the start of each run,
						// and entries already on disk are skipped below but still counted.
						arrDownIamge.add(show);
						arrSuffix.add("");
					}

					// tagimageid1 is read only for AR, since the compass query doesn't select it.
					if (signString.equals("ar")) {
						String image = c.getString(
								c.getColumnIndex("tagimageid1")).trim();
						if (!image.equals("")
								&& !bmp.checkPicExist(cxt, image + ".png")) {
							arrDownIamge.add(image);
							arrSuffix.add("png");
						}

					}

				}

				// Count of queued names, which becomes the target for resultDown in onPostExecute.
				countDown = arrDownIamge.size();

				// Example: one ar row with uncached showimageid "s1" and tagimageid1 "t1" queues
				// [s1, t1] with suffixes ["", "png"]. The URLs end getimagefile=s1 and
				// getimagefile=t1, the files are saved as s1 and t1.png, and resultDown reaches 2,
				// matching countDown.
				for (int i = 0; i < countDown; i++) {

					String url = pre.getString("server", "")
							+ "/tess/api/ips.php?getimagefile="
							+ arrDownIamge.get(i) + "&token=";

					// 输出时不包含token
					System.out.println(url);
					url += pre.getString("token", "");

					// A thrown download sets resultDown to -1, and the loop carries on with the
					// next entry.
					try {
						if (arrSuffix.get(i).equals("")) {
							if (!bmp.checkPicExist(cxt, arrDownIamge.get(i))) {
								downImageFile(url, arrDownIamge.get(i));
							}
						} else {
							if (!bmp.checkPicExist(cxt,
									arrDownIamge.get(i) + ".png")) {
								downImageFile(url, arrDownIamge.get(i) + ".png");
							}
						}
						publishProgress(i);
						resultDown++;
					} catch (Exception e) {
						e.printStackTrace();
						resultDown = -1;
					}

				}

			}
			c.close();
			// Returns the count boxed as an Integer.
			return resultDown;
		}

		private void downImageFile(String path, String image) throws Exception {
			// Unlike the outer downImageFile, the file name is passed in, so one run can save
			// several files; each call makes a new MyHttpClient.
			DownloadDB.downImageFile(path, image,
					"/data/data/ixmeria.museum.belmerix.net.cn/cache/", new MyHttpClient());
		}

	}

	// 录音下载异步实现
	private final class FileAsyncTask extends AsyncTask<Object, Object, Object> {

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);

			// Success is rechecked on disk, and blank paths are ignored, so an empty dialer table
			// or all-blank paths still opens PhoneMusicActivity.
			boolean bool = true;
			for (int i = 0; i < arrFPath.size(); i++) {
				fPath = new File(
						"/data/data/ixmeria.museum.belmerix.net.cn/cache/"
								+ arrFPath.get(i));
				if (!fPath.exists() && !arrFPath.get(i).equals("")) {
					bool = false;
				}
			}

			onCancelled();

			if (bool) {
				// Uses the shared intent, so extras left by earlier taps go along.
				intent.setClass(cxt, PhoneMusicActivity.class);
				cxt.startActivity(intent);
				((Activity) cxt).overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);

			} else {
				Toast.makeText(cxt, R.string.toast_down_fail, Toast.LENGTH_SHORT)
						.show();
			}

		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (prgBar == null) {
				prgBar = CustomProgressDialog.createDialog(cxt);
				prgBar.show();
			} else {
				prgBar.show();
			}
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			if (prgBar != null) {
				if (prgBar.isShowing()) {
					prgBar.dismiss();
				}
			}
		}

		@Override
		public void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Object doInBackground(Object... params) {

			MyHttpClient httpClient = new MyHttpClient();

			for (int i = 0; i < arrFPath.size(); i++) {
				fPath = new File(
						"/data/data/ixmeria.museum.belmerix.net.cn/cache/"
								+ arrFPath.get(i));
				if (!fPath.exists() && !arrFPath.get(i).equals("")) {
					// Recordings come from <server>/tess/upload/<file_path> with no token, and
					// file_path is also the name passed to DownloadDB, the same name the exists()
					// checks use.
					String url = pre.getString("server", "") + "/tess/upload/"
							+ arrFPath.get(i);

					System.out.println("dialer:" + url);
					try {
						DownloadDB.downImageFile(url, arrFPath.get(i),
								"/data/data/ixmeria.museum.belmerix.net.cn/cache/",
								httpClient);
						publishProgress(i);
					} catch (Exception e) {
						e.printStackTrace();
						// The first failure stops the loop; files fetched before it stay in the
						// cache.
						return false;
					}
				}
			}

			return true;
		}

	}

}
